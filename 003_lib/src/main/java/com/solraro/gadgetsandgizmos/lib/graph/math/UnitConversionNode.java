/*
 * Builds and runs a graph node that converts a number between two units of one selected category,
 * and keeps the editor metadata and a node's saved NBT consistent with that choice. execute reads
 * the unit type, the input and output units and the value, and checks that they agree. It then
 * sends power conversions to ElectricalUnitConversions with voltage and duration, and sends every
 * other category to UnitConversions; an IllegalArgumentException becomes Value 0 and Valid false.
 * The overloads without a power flag ask PowerGridUnits and delegate to versions that take
 * availability and the FE ratio explicitly. synchronize rewrites the Defaults, InputOptions and
 * label compounds of a node's CompoundTag, where each stored default is a compound holding Type
 * and Payload.Value.
 */
package com.solraro.gadgetsandgizmos.lib.graph.math;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solraro.gadgetsandgizmos.lib.control.math.ElectricalUnitConversions;
import com.solraro.gadgetsandgizmos.lib.control.math.UnitConversions;
import com.solraro.gadgetsandgizmos.lib.graph.GraphNodeDefinition;
import com.solraro.gadgetsandgizmos.lib.graph.GraphPortOrder;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.power.powergrid.PowerGridUnits;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public final class UnitConversionNode {

    /**
     * These keys serve as input port names, as keys of the execute input map and as NBT keys under
     * Defaults, InputOptions and the label compounds, so renaming one changes all three.
     */
    public static final String UNIT_TYPE = "unit_type";
    public static final String INPUT_UNIT = "input_unit";
    public static final String OUTPUT_UNIT = "output_unit";
    public static final String VOLTAGE = "voltage";
    public static final String DURATION = "duration";

    private UnitConversionNode() {
    }

    public static MathGraphNodes.Node node(final String namespace) {
        // The namespace must be non-null and use only lowercase letters, digits, underscore, dot
        // or hyphen; for example "gadgets" yields the node id "gadgets:convert_unit".
        if (namespace == null || !namespace.matches("[a-z0-9_.-]+")) {
            throw new IllegalArgumentException("A mod namespace is required");
        }
        // The definition declares the POWER port set, so the voltage and duration ports always
        // exist on it; the defaults select time, converting ticks to seconds, and the executor
        // ignores the context.
        return new MathGraphNodes.Node(new GraphNodeDefinition(
                namespace + ":convert_unit",
                "math",
                inputs(UnitConversions.Category.POWER),
                GraphPortOrder.entries(Map.entry("value", "number"), Map.entry("valid", "boolean")),
                false
        ), (context, inputs) -> execute(inputs), Map.of(
                UNIT_TYPE, GraphValue.string("time"),
                INPUT_UNIT, GraphValue.string("ticks"),
                OUTPUT_UNIT, GraphValue.string("seconds"),
                "value", GraphValue.number(0.0D),
                VOLTAGE, GraphValue.number(1.0D),
                DURATION, GraphValue.number(1.0D)
        ), "Convert Unit", "Convert Time, Distance, Speed, Weight or Fluid Volume using independent input and output unit selectors. Ticks use 20 ticks per second; blocks are 1 meter. Knots are speed, nautical miles are distance. Weight units measure mass. One bucket is 1000 mB or 1 liter; US and Imperial fluid units are separate. Power is available with PowerGrid. FE uses its configured bridge ratio; electrical conversions use Voltage (V) and Duration (s), both defaulting to 1. Invalid or incompatible units return Value = 0 and Valid = false.");
    }

    public static Map<String, GraphValue> execute(final Map<String, GraphValue> inputs) {
        // fePerWatt is fetched only when PowerGrid is present and unit_type is "power"; otherwise
        // NaN is passed, which the non-power branch below never reads.
        final boolean power = PowerGridUnits.available();
        final boolean electrical = "power".equals(
                inputs.getOrDefault(UNIT_TYPE, GraphValue.string("time")).asString()
        );
        return execute(
                inputs,
                power,
                power && electrical ? PowerGridUnits.fePerWatt() : Double.NaN
        );
    }

    public static Map<String, GraphValue> execute(
            final Map<String, GraphValue> inputs,
            final boolean powerAvailable,
            final double fePerWatt
    ) {
        try {
            // A missing unit_type falls back to time, matching the node defaults.
            final UnitConversions.Category category = UnitConversions.Category.fromId(
                    inputs.getOrDefault(UNIT_TYPE, GraphValue.string("time")).asString()
            );
            // Missing unit selectors fall back to the category defaults, so supplying only
            // unit_type and value still converts.
            final String inputId = inputs.getOrDefault(INPUT_UNIT, GraphValue.string(defaultInput(category))).asString();
            final String outputId = inputs.getOrDefault(OUTPUT_UNIT, GraphValue.string(defaultOutput(category))).asString();
            final UnitConversions.Unit input = UnitConversions.unit(inputId);
            final UnitConversions.Unit output = UnitConversions.unit(outputId);
            final GraphValue value = inputs.getOrDefault("value", GraphValue.number(0.0D));
            // Both units must belong to the selected category and the value must be a number; for
            // example a distance unit left under unit type time is rejected here.
            if (input.category() != category || output.category() != category || !"number".equals(value.type())) {
                throw new IllegalArgumentException("Unit inputs must match the selected category");
            }
            // A power conversion is refused whenever PowerGrid is absent, even with matching
            // units, so a saved power graph reports Valid false instead of converting.
            if (category == UnitConversions.Category.POWER && !powerAvailable) {
                throw new IllegalArgumentException("PowerGrid is unavailable");
            }
            // Power conversions use the raw unit ids together with fePerWatt, voltage and
            // duration; number() gives 1 for a missing port and NaN for a non-number value.
            final double result = category == UnitConversions.Category.POWER
                    ? ElectricalUnitConversions.convert(
                    value.asNumber(),
                    inputId,
                    outputId,
                    fePerWatt,
                    number(inputs, VOLTAGE),
                    number(inputs, DURATION)
            )
                    : UnitConversions.convert(
                    value.asNumber(),
                    input,
                    output
            );
            return Map.of(
                    "value", GraphValue.number(result),
                    "valid", GraphValue.bool(true)
            );
        } catch (final IllegalArgumentException error) {
            // Only IllegalArgumentException is mapped to the invalid result; other exception types
            // pass to the caller.
            return Map.of("value", GraphValue.number(0.0D), "valid", GraphValue.bool(false));
        }
    }

    public static String defaultInput(final UnitConversions.Category category) {
        // The category must have at least one option, because the first option id becomes the
        // default input unit.
        return UnitConversions.optionIds(category).getFirst();
    }

    public static String defaultOutput(final UnitConversions.Category category) {
        // Power defaults to watts as output, while other categories take their second option, so
        // each non-power category needs at least two options.
        return category == UnitConversions.Category.POWER
                ? "watts"
                : UnitConversions.optionIds(category).get(1);
    }

    public static List<UnitConversions.Category> categories(final boolean powerAvailable) {
        // Categories keep enum order, and POWER is omitted unless power is available.
        return Arrays.stream(UnitConversions.Category.values())
                .filter(category -> category != UnitConversions.Category.POWER || powerAvailable)
                .toList();
    }

    public static Map<String, String> inputs(final CompoundTag data) {
        // Power ports appear only when the saved type is power and PowerGrid is loaded; otherwise
        // the time port set is used, which is the same for every non-power category.
        return inputs(category(data) == UnitConversions.Category.POWER && PowerGridUnits.available()
                ? UnitConversions.Category.POWER
                : UnitConversions.Category.TIME);
    }

    public static Map<String, String> inputs(final UnitConversions.Category category) {
        // A LinkedHashMap keeps the declared port order, voltage and duration are appended after
        // value only for POWER, and the result is read-only.
        final Map<String, String> ports = new LinkedHashMap<>(GraphPortOrder.entries(
                Map.entry(UNIT_TYPE, "string"),
                Map.entry(INPUT_UNIT, "string"),
                Map.entry(OUTPUT_UNIT, "string"),
                Map.entry("value", "number")
        ));
        if (category == UnitConversions.Category.POWER) {
            ports.put(VOLTAGE, "number");
            ports.put(DURATION, "number");
        }
        return Collections.unmodifiableMap(ports);
    }

    public static void addWebMetadata(final JsonObject node) {
        final boolean power = PowerGridUnits.available();
        addWebMetadata(
                node,
                power,
                power ? PowerGridUnits.fePerWatt() : Double.NaN
        );
    }

    public static void addWebMetadata(
            final JsonObject node,
            final boolean powerAvailable,
            final double fePerWatt
    ) {
        // Three objects are filled: option lists per category for both unit selectors, default
        // selections per category, and per-unit conversion metadata keyed by unit id.
        final JsonObject options = new JsonObject();
        final JsonObject defaults = new JsonObject();
        final JsonObject units = new JsonObject();
        for (final UnitConversions.Category category : categories(powerAvailable)) {
            final JsonArray values = new JsonArray();
            UnitConversions.optionIds(category).forEach(values::add);
            final JsonObject dependent = new JsonObject();
            dependent.add(INPUT_UNIT, values);
            // A deep copy gives the output selector its own array rather than the same JsonArray
            // instance twice in the tree.
            dependent.add(OUTPUT_UNIT, values.deepCopy());
            options.add(category.id(), dependent);
            final JsonObject categoryDefaults = new JsonObject();
            categoryDefaults.addProperty(INPUT_UNIT, defaultInput(category));
            categoryDefaults.addProperty(OUTPUT_UNIT, defaultOutput(category));
            defaults.add(category.id(), categoryDefaults);
            for (final UnitConversions.Unit unit : UnitConversions.units(category)) {
                final JsonObject metadata = new JsonObject();
                metadata.addProperty("category", category.id());
                // For power units this factor is overwritten below by the electrical factor
                // computed with fePerWatt; a unit whose factor throws IllegalArgumentException is
                // reported with factor 0.
                metadata.addProperty("factor", unit.factor());
                if (category == UnitConversions.Category.POWER) {
                    double factor;
                    try {
                        factor = ElectricalUnitConversions.factor(unit.id(), fePerWatt);
                    } catch (IllegalArgumentException ignored) {
                        factor = 0.0D;
                    }
                    metadata.addProperty("factor", factor);
                    final ElectricalUnitConversions.Dimension dimension =
                            ElectricalUnitConversions.dimension(unit.id());
                    // The exponents tell the client how voltage and duration enter the conversion
                    // for this unit.
                    metadata.addProperty("voltageExponent", dimension.voltageExponent());
                    metadata.addProperty("durationExponent", dimension.durationExponent());
                }
                units.add(unit.id(), metadata);
            }
        }
        // The JSON produced has the shape dependentInputOptions.unit_type.<category>.{input_unit,
        // output_unit}, dependentInputDefaults.unit_type.<category> and unitConversions.<unit id>.
        final JsonObject dependent = new JsonObject();
        dependent.add(UNIT_TYPE, options);
        node.add("dependentInputOptions", dependent);
        final JsonObject fallbackDefaults = new JsonObject();
        fallbackDefaults.add(UNIT_TYPE, defaults);
        node.add("dependentInputDefaults", fallbackDefaults);
        node.add("unitConversions", units);
    }

    public static List<String> inputOptions(
            final CompoundTag data,
            final String key
    ) {
        return inputOptions(data, key, PowerGridUnits.available());
    }

    public static List<String> inputOptions(
            final CompoundTag data,
            final String key,
            final boolean powerAvailable
    ) {
        // unit_type lists the available categories and the two unit selectors list the stored
        // category's units; every other key gets an empty list, as do the selectors for power
        // without PowerGrid.
        if (UNIT_TYPE.equals(key)) {
            return categories(powerAvailable).stream().map(UnitConversions.Category::id).toList();
        }
        if (!INPUT_UNIT.equals(key) && !OUTPUT_UNIT.equals(key)) return List.of();
        if (category(data) == UnitConversions.Category.POWER && !powerAvailable) return List.of();
        return UnitConversions.optionIds(category(data));
    }

    public static void synchronize(final CompoundTag data) {
        synchronize(data, PowerGridUnits.available());
    }

    public static void synchronize(final CompoundTag data, final boolean powerAvailable) {
        final UnitConversions.Category category = category(data);
        // The compound is written back afterwards, because getCompound returns a new detached
        // compound when the key is missing.
        final CompoundTag defaults = data.getCompound("Defaults");
        // The stored type is rewritten with the resolved category's id, so an unreadable type is
        // replaced by time.
        defaults.put(UNIT_TYPE, text(category.id()));
        final List<String> options = UnitConversions.optionIds(category);
        // A stored unit is kept only if it belongs to the current category; for example a time
        // unit left over after switching to distance is reset to the distance default.
        if (!options.contains(selected(defaults, INPUT_UNIT))) {
            defaults.put(INPUT_UNIT, text(defaultInput(category)));
        }
        if (!options.contains(selected(defaults, OUTPUT_UNIT))) {
            defaults.put(OUTPUT_UNIT, text(defaultOutput(category)));
        }
        // Voltage and duration defaults of number 1 are added for every category, but only when
        // absent, so values the user entered survive.
        for (final String port : List.of(VOLTAGE, DURATION)) {
            if (!defaults.contains(port)) {
                final CompoundTag input = new CompoundTag();
                final CompoundTag value = new CompoundTag();
                input.putString("Type", "number");
                value.putDouble("Value", 1.0D);
                input.put("Payload", value);
                defaults.put(port, input);
            }
        }
        data.put("Defaults", defaults);
        final CompoundTag available = data.getCompound("InputOptions");
        available.put(UNIT_TYPE, strings(inputOptions(data, UNIT_TYPE, powerAvailable)));
        // Without PowerGrid a power node offers no unit choices, although its Defaults above were
        // still filled from the power option list.
        final List<String> activeOptions = category == UnitConversions.Category.POWER && !powerAvailable
                ? List.of()
                : options;
        available.put(INPUT_UNIT, strings(activeOptions));
        available.put(OUTPUT_UNIT, strings(activeOptions));
        data.put("InputOptions", available);
        final CompoundTag labels = data.getCompound("InputOptionLabels");
        final CompoundTag categoryLabels = new CompoundTag();
        final CompoundTag unitLabels = new CompoundTag();
        // Labels are written for every category and every unit, whether or not each is available.
        UnitConversions.Category.optionIds()
                .forEach(id -> categoryLabels.putString(id, UnitConversions.label(id)));
        for (final UnitConversions.Category unitCategory : UnitConversions.Category.values()) {
            UnitConversions.units(unitCategory)
                    .forEach(unit -> unitLabels.putString(unit.id(), unit.label()));
        }
        labels.put(UNIT_TYPE, categoryLabels);
        labels.put(INPUT_UNIT, unitLabels);
        // The copy keeps the two selector label compounds as separate tags.
        labels.put(OUTPUT_UNIT, unitLabels.copy());
        data.put("InputOptionLabels", labels);
        final CompoundTag inputLabels = data.getCompound("InputLabels");
        inputLabels.putString(UNIT_TYPE, "Unit Type");
        inputLabels.putString(INPUT_UNIT, "Input Unit");
        inputLabels.putString(OUTPUT_UNIT, "Output Unit");
        inputLabels.putString("value", "Value");
        inputLabels.putString(VOLTAGE, "Voltage (V)");
        inputLabels.putString(DURATION, "Duration (s)");
        data.put("InputLabels", inputLabels);
        final CompoundTag outputLabels = data.getCompound("OutputLabels");
        outputLabels.putString("value", "Result");
        data.put("OutputLabels", outputLabels);
    }

    private static UnitConversions.Category category(final CompoundTag data) {
        // A missing or unrecognised stored type resolves to TIME rather than failing.
        try {
            return UnitConversions.Category.fromId(selected(data.getCompound("Defaults"), UNIT_TYPE));
        } catch (final IllegalArgumentException ignored) {
            return UnitConversions.Category.TIME;
        }
    }

    private static double number(
            final Map<String, GraphValue> inputs,
            final String key
    ) {
        // A missing port counts as 1 and a non-number value becomes NaN, which passes on to the
        // electrical conversion.
        final GraphValue value = inputs.getOrDefault(key, GraphValue.number(1.0D));
        return "number".equals(value.type()) ? value.asNumber() : Double.NaN;
    }

    private static String selected(final CompoundTag defaults, final String key) {
        // This reads the Payload.Value layout that text() writes.
        return defaults.getCompound(key).getCompound("Payload").getString("Value");
    }

    private static CompoundTag text(final String value) {
        // Builds the stored default layout {Type: "string", Payload: {Value: value}}.
        final CompoundTag input = new CompoundTag();
        final CompoundTag payload = new CompoundTag();
        input.putString("Type", "string");
        payload.putString("Value", value);
        input.put("Payload", payload);
        return input;
    }

    private static ListTag strings(final List<String> values) {
        // Each string is wrapped as a StringTag and keeps list order.
        final ListTag list = new ListTag();
        values.forEach(value -> list.add(StringTag.valueOf(value)));
        return list;
    }
}
