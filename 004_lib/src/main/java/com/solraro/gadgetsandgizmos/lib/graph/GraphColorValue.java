/*
 * Moves gradient color ramps between graph values and element NBT. gradient(GraphValue) parses a
 * list, or a map keyed "0", "1" and onward, into a ColorRamp of 1 to 256 rounded numeric colors.
 * bindGradient stores that as an int array under the ColorGradients compound, or removes it when
 * parsing fails. The tag-reading gradient and gradients read the arrays back, the latter for each
 * name in PROPERTIES.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import com.solraro.gadgetsandgizmos.lib.color.ColorRamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Convention for gradients carried by visual element properties. */
public final class GraphColorValue {
    public static final String GRADIENTS = "ColorGradients";
    /**
     * gradients only looks up these property names; other entries under ColorGradients are never
     * read by it.
     */
    public static final List<String> PROPERTIES =
            List.of(
                    "Color",
                    "BackgroundColor",
                    "AccentColor",
                    "GradientColor",
                    "TrackColor",
                    "BorderColor");

    private GraphColorValue() {}

    /** Parses a graph array or object as a color-stop array. */
    public static Optional<ColorRamp> gradient(GraphValue current) {
        if (current == null) return Optional.empty();
        List<GraphValue> values;
        if ("list".equals(current.type())) {
            values = current.entries();
        } else if ("map".equals(current.type())
                && current.value() instanceof Map<?, ?> map) {
            // The keys must be exactly "0" to "size - 1": a map with only "0" and "2" fails at
            // index 1, and more than 256 entries is rejected outright.
            if (map.isEmpty() || map.size() > 256) return Optional.empty();
            values = new ArrayList<>();
            for (var index = 0; index < map.size(); index++) {
                var value = map.get(Integer.toString(index));
                if (value == null) return Optional.empty();
                values.add(GraphValue.of(value));
            }
        } else {
            return Optional.empty();
        }
        // Lists face the same bound of 1 to 256 entries.
        if (values.isEmpty() || values.size() > 256) return Optional.empty();
        var colors = new ArrayList<Integer>();
        for (var value : values) {
            if (!"number".equals(value.type()) || !Double.isFinite(value.asNumber())) {
                return Optional.empty();
            }
            // Any entry that is not a finite number rejects the whole gradient; valid entries are
            // rounded, so 16711680.4 becomes 16711680.
            colors.add((int) Math.round(value.asNumber()));
        }
        return Optional.of(new ColorRamp(colors));
    }

    public static Map<String, ColorRamp> gradients(CompoundTag element) {
        var result = new LinkedHashMap<String, ColorRamp>();
        for (var property : PROPERTIES) {
            gradient(element, property).ifPresent(value -> result.put(property, value));
        }
        return Map.copyOf(result);
    }

    public static void bindGradient(
            CompoundTag element, String property, GraphValue current) {
        // The compound is changed and then put back, or removed entirely once empty, so the
        // element never keeps an empty ColorGradients tag.
        var gradients = element.getCompound(GRADIENTS);
        var parsed = gradient(current);
        if (parsed.isPresent()) {
            gradients.putIntArray(property, parsed.get().colors());
        } else {
            gradients.remove(property);
        }
        if (gradients.isEmpty()) {
            element.remove(GRADIENTS);
        } else {
            element.put(GRADIENTS, gradients);
        }
    }

    public static Optional<ColorRamp> gradient(CompoundTag element, String property) {
        var gradients = element.getCompound(GRADIENTS);
        // Only int-array tags count, and the length is held to the same 1 to 256 bound used when
        // parsing.
        if (!gradients.contains(property, Tag.TAG_INT_ARRAY)) return Optional.empty();
        var colors = gradients.getIntArray(property);
        return colors.length == 0 || colors.length > 256
                ? Optional.empty()
                : Optional.of(new ColorRamp(Arrays.stream(colors).boxed().toList()));
    }
}
