/*
 * Graph node that outputs clock time from the host's time service, either as world day time or as
 * real time in a chosen zone. inputs reads the stored mode default to decide whether the timezone
 * port is shown, and presentation supplies the editor's choices. initializeTimezone seeds a
 * default zone into node data. execute turns the current time into text plus hour, minute and
 * second numbers, with a valid flag.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.time.ClockTime;
import com.solraro.gadgetsandgizmos.lib.time.TimeSource;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Clock time producer for world or real time. */
public final class TimeGraphNode {

    public static final Set<String> RETIRED_INPUTS = Set.of("offset");
    private static final Map<String, String> INPUTS = GraphPortOrder.ports("mode", "string", "timezone", "string");
    /**
     * Built once when the class loads and shared as the timezone option list.
     */
    private static final List<String> ZONES = zones();

    private TimeGraphNode() {
    }

    public static GraphNodeDefinition definition(String namespace) {
        return new GraphNodeDefinition(ResourceLocation.fromNamespaceAndPath(namespace, "time").toString(), "core",
                INPUTS,
                GraphPortOrder.ports("time", "string", "hour", "number", "minute", "number",
                        "second", "number", "valid", "boolean"), false);
    }

    public static Map<String, String> inputs(CompoundTag data) {
        String mode = data.getCompound("Defaults").getCompound("mode").getCompound("Payload").getString("Value");
        // The timezone input appears only when the stored mode default is "Real", in any letter
        // case; a missing default reads as an empty string and leaves only mode.
        return "Real".equalsIgnoreCase(mode) ? INPUTS : GraphPortOrder.ports("mode", "string");
    }

    public static GraphNodePresentationRegistry.Presentation presentation() {
        return new GraphNodePresentationRegistry.Presentation(
                Map.of("mode", GraphValue.string("World"), "timezone", GraphValue.string("")),
                List.of(new GraphNodePresentationRegistry.Section("time", "Time",
                        List.of("mode", "timezone"))),
                Map.of("mode", List.of("World", "Real"), "timezone", ZONES));
    }

    public static void initializeTimezone(CompoundTag data, String timezone) {
        // Called for its check: an unknown zone id throws DateTimeException before any data is
        // written.
        ZoneId.of(timezone);
        CompoundTag defaults = data.getCompound("Defaults");
        CompoundTag val = new CompoundTag();
        // Stored in the same Type/Payload/Value shape that inputs reads for the mode default.
        val.putString("Type", "string");
        CompoundTag payload = new CompoundTag();
        payload.putString("Value", timezone);
        val.put("Payload", payload);
        defaults.put("timezone", val);
        data.put("Defaults", defaults);

        CompoundTag options = data.getCompound("InputOptions");
        ListTag zones = options.getList("timezone", Tag.TAG_STRING);
        // The zone is put at the front of the stored options only when it is not already listed,
        // so repeated calls add no duplicates.
        if (zones.stream().noneMatch(zone -> timezone.equals(zone.getAsString())))
            zones.addFirst(StringTag.valueOf(timezone));
        options.put("timezone", zones);
        data.put("InputOptions", options);
    }

    public static Map<String, GraphValue> execute(GraphExecutionContext ctx, Map<String, GraphValue> inputs) {
        TimeSource source = ctx.service(GraphHostServices.TIME).orElse(null);
        // Without a time service every output falls back to the invalid result.
        if (source == null)
            return unavailable();
        String mode = inputs.getOrDefault("mode", GraphValue.string("World")).asString();
        try {
            ClockTime time;
            if ("World".equalsIgnoreCase(mode)) {
                time = ClockTime.world(source.dayTime().getAsLong());
            } else if ("Real".equalsIgnoreCase(mode)) {
                String zone = inputs.getOrDefault("timezone", GraphValue.string("")).asString().strip();
                // A blank timezone uses the service clock's own zone.
                if (zone.isEmpty())
                    zone = source.clock().getZone().getId();
                time = ClockTime.real(source.clock().instant(), zone);
            } else {
                // Modes other than World or Real, compared ignoring case, produce the invalid
                // result.
                return unavailable();
            }
            return Map.of("time", GraphValue.string(time.text()), "hour", GraphValue.number(time.hour()),
                    "minute", GraphValue.number(time.minute()), "second", GraphValue.number(time.second()),
                    "valid", GraphValue.bool(true));
        } catch (DateTimeException | IllegalArgumentException err) {
            return unavailable();
        }
    }

    private static Map<String, GraphValue> unavailable() {
        // Zeros and an empty string with valid set to false, so consumers must check valid to tell
        // a real 00:00:00 from no reading.
        return Map.of("time", GraphValue.string(""), "hour", GraphValue.number(0.0),
                "minute", GraphValue.number(0.0), "second", GraphValue.number(0.0), "valid", GraphValue.bool(false));
    }

    private static List<String> zones() {
        ArrayList<String> zones = new ArrayList<>();
        zones.add("UTC");
        zones.add("GMT");
        // UTC and GMT lead, followed by all other zone ids in sorted order, without repeating
        // those two.
        ZoneId.getAvailableZoneIds().stream().sorted().filter(zone -> !zones.contains(zone)).forEach(zones::add);
        return List.copyOf(zones);
    }
}
