/*
 * Exposes a control panel block entity's components and readout lines as named data ports,
 * reaching the panel classes only through reflection. The constructor resolves the target type and
 * API methods once and throws IllegalStateException if any is missing. Every query rebuilds the
 * bindings from the current element list, so port names and schemaRevision follow layout changes.
 * The ports, read and write methods all use the same names: console_line_N for readout lines, and
 * console_<name> with an optional console_<name>_text for each transmitter or receiver.
 */
package com.solraro.gadgetsandgizmos.lib.compat.controlling;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataAdapter;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataPort;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Create: Controlling panel data ports, accessed through reflection. */
public final class ControlPanelDataAdapter implements BlockEntityDataAdapter<BlockEntity> {
    private final Class<BlockEntity> targetType;
    private final Method components;
    private final Method signal;
    private final Method setSignal;
    private final Method displayLine;
    private final Method setDisplayLine;
    private final Method syncDisplayLines;

    public ControlPanelDataAdapter() {
        try {
            ClassLoader loader = ControlPanelDataAdapter.class.getClassLoader();
            // Passing false loads the classes without running their static initializers.
            targetType = (Class<BlockEntity>) Class.forName(
                    "dev.mccastle91.createcontrolling.panel.PanelBlockEntity", false, loader);
            Class<?> api = Class.forName("dev.mccastle91.createcontrolling.api.ConsoleApi", false, loader);
            Class<?> element = Class.forName("dev.mccastle91.createcontrolling.panel.element.PanelElement", false, loader);
            components = api.getMethod("components", targetType);
            signal = api.getMethod("signal", element);
            setSignal = api.getMethod("setSignal", targetType, element, int.class);
            displayLine = targetType.getMethod("displayLine", int.class);
            setDisplayLine = targetType.getMethod("setDisplayLine", int.class, Component.class);
            syncDisplayLines = targetType.getMethod("syncDisplayLines");
        } catch (ReflectiveOperationException err) {
            throw new IllegalStateException("Create Controlling console API is unavailable", err);
        }
    }

    @Override
    public Class<BlockEntity> targetType() {
        return targetType;
    }

    @Override
    public List<BlockEntityDataPort> ports(BlockEntity target) {
        List<BlockEntityDataPort> ports = new ArrayList<>();
        ports.add(BlockEntityDataPort.readable("components", "list"));
        // Readout ports come first, in ascending line order, then one number port per binding.
        // Receivers get read-write ports and transmitters get read-only ones.
        for (int line : lines(target)) {
            ports.add(BlockEntityDataPort.readWrite("console_line_" + line, "string"));
        }
        for (Binding component : bindings(target)) {
            ports.add(component.output ? BlockEntityDataPort.readWrite(component.port, "number")
                    : BlockEntityDataPort.readable(component.port, "number"));
            if (component.text) {
                ports.add(component.output ? BlockEntityDataPort.readWrite(component.port + "_text", "string")
                        : BlockEntityDataPort.readable(component.port + "_text", "string"));
            }
        }
        return List.copyOf(ports);
    }

    @Override
    public long schemaRevision(BlockEntity target) {
        // Folds each binding's port name and flags into a 31-based hash, then the readout line
        // list. Renaming, adding or removing a component, changing its direction or text support,
        // or changing readout lines therefore changes the revision. Output adds 1 and text adds 2,
        // so the four flag combinations give distinct addends from 0 to 3.
        long revision = 1L;
        for (Binding component : bindings(target)) {
            revision = 31L * revision + component.port.hashCode();
            revision = 31L * revision + (component.output ? 1 : 0)
                    + (component.text ? 2 : 0);
        }
        return 31L * revision + lines(target).hashCode();
    }

    @Override
    public GraphValue read(BlockEntity target, String port) {
        // Readout lines are matched before bindings, and base renames any component called line_N,
        // so a component port never shadows a readout port.
        for (int line : lines(target)) {
            if (("console_line_" + line).equals(port)) {
                return GraphValue.string(((Component) invoke(displayLine, target, line)).getString());
            }
        }

        List<Binding> bindings = bindings(target);
        // Returns one ordered map per binding with the element's id, name, port, type id,
        // direction and current signal. Display text is included only for elements that have a
        // text port.
        if ("components".equals(port)) {
            List<Map<String, Object>> values = new ArrayList<>();
            for (Binding component : bindings) {
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("id", call(component.element, "id").toString());
                value.put("name", call(component.element, "name"));
                value.put("port", component.port);
                value.put("type", call(call(component.element, "type"), "id").toString());
                value.put("direction", component.output ? "output" : "input");
                value.put("value", invoke(signal, null, component.element));
                if (component.text) value.put("text", call(component.element, "displayText"));
                values.add(value);
            }
            return GraphValue.list(values);
        }
        for (Binding component : bindings) {
            if (component.port.equals(port)) {
                return GraphValue.number(((Number)invoke(signal, null, component.element)).doubleValue());
            }
            if (component.text && (component.port + "_text").equals(port)) {
                return GraphValue.string((String)call(component.element, "displayText"));
            }
        }
        // Unknown ports read as null, and so does a _text port on an element without text support.
        return null;
    }

    @Override
    public boolean write(BlockEntity target, String port, GraphValue value) {
        // Writes are refused when there is no value, when the block entity has no level, or on the
        // client side, so only the server changes panel state.
        if (value == null || target.getLevel() == null || target.getLevel().isClientSide) return false;
        for (int line : lines(target)) {
            if (("console_line_" + line).equals(port)) {
                if (!"string".equals(value.type())) return false;
                String text = value.asString();
                if (text.length() > 512) text = text.substring(0, 512);
                // The block entity is marked changed and its lines resynced only when
                // setDisplayLine returns TRUE. Any string written to a matching line still returns
                // true, and text is first cut to 512 characters.
                if (Boolean.TRUE.equals(invoke(setDisplayLine, target, line, Component.literal(text)))) {
                    target.setChanged();
                    invoke(syncDisplayLines, target);
                }
                return true;
            }
        }
        for (Binding component : bindings(target)) {
            // Only receivers, stored as output, accept writes. A transmitter whose port matches is
            // skipped, so the method ends returning false.
            if (!component.output) continue;
            if (component.port.equals(port)) {
                if (!"number".equals(value.type()) || !Double.isFinite(value.asNumber())) return false;
                // The number is rounded and clamped to the 0 to 15 signal range, so 7.6 becomes 8,
                // 20 becomes 15 and -3 becomes 0. Non-finite numbers are refused above. The result
                // is true only when setSignal returns TRUE.
                return Boolean.TRUE.equals(invoke(setSignal, null, target, component.element,
                        Math.clamp(Math.round(value.asNumber()), 0, 15)));
            }
            if (component.text && (component.port + "_text").equals(port)) {
                if (!"string".equals(value.type())) return false;
                String text = value.asString();
                if (text.length() > 512) text = text.substring(0, 512);
                // After applying the text, the panel's syncRuntime is called and the panel is
                // marked changed. The write returns true whatever applyDisplayText returns.
                invoke(METHODS.get(component.element.getClass()).get("applyDisplayText"), component.element, text);
                call(target, "syncRuntime");
                target.setChanged();
                return true;
            }
        }
        return false;
    }

    private List<Binding> bindings(BlockEntity target) {
        // Counting base names first lets the second pass spot duplicates. For example, two
        // elements both named Lamp each get their id appended with hyphens removed, and so does
        // any element with a blank name.
        List<?> elements = (List<?>)invoke(components, null, target);
        Map<String, Integer> names = new HashMap<>();
        for (Object element : elements) names.merge(base(element), 1, Integer::sum);

        List<Binding> result = new ArrayList<>();
        for (Object element : elements) {
            boolean transmitter = Boolean.TRUE.equals(call(element, "isTransmitter"));
            boolean receiver = Boolean.TRUE.equals(call(element, "isReceiver"));
            if (!transmitter && !receiver) continue;

            String name = base(element);
            if (names.get(name) > 1 || ((String)call(element, "name")).isBlank()) {
                name += "_" + call(element, "id").toString().replace("-", "");
            }
            // Text ports exist only when the element overrides the base element's display text methods.
            boolean text = METHODS.get(element.getClass()).get("displayText").getDeclaringClass() != signal.getParameterTypes()[0]
                    && METHODS.get(element.getClass()).get("applyDisplayText").getDeclaringClass() != signal.getParameterTypes()[0];
            // The receiver flag becomes the binding's output flag, which is what makes its ports
            // writable in ports and write.
            result.add(new Binding(element, "console_" + name, receiver, text));
        }
        return result;
    }

    private static String base(Object element) {
        String name = ((String)call(element, "name")).strip();
        if (name.isEmpty()) name = call(call(element, "type"), "id").toString();
        name = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        return name.matches("line_[0-9]+") ? "component_" + name : name;
    }

    /**
     * Keeps only the positive numeric entries of the layout's readoutLines set, sorts them and
     * caps the result at 128. This keeps ports and revisions independent of the set's iteration
     * order.
     */
    private static List<Integer> lines(BlockEntity target) {
        Object layout = call(target, "getLayout");
        return ((Set<?>)call(layout, "readoutLines")).stream()
                .filter(Number.class::isInstance)
                .map(value -> ((Number)value).intValue())
                .filter(value -> value > 0)
                .sorted()
                .limit(128)
                .toList();
    }

    /**
     * Caches by name, for each runtime class, its public zero-argument methods and
     * applyDisplayText(String). The call helper and the text-support check use this cache instead
     * of repeating reflection lookups.
     */
    private static final ClassValue<Map<String, Method>> METHODS = new ClassValue<>() {
        @Override protected Map<String, Method> computeValue(Class<?> type) {
            Map<String, Method> methods = new HashMap<>();
            for (Method method : type.getMethods()) {
                if (method.getParameterCount() == 0
                        || method.getName().equals("applyDisplayText")
                        && Arrays.equals(method.getParameterTypes(), new Class[] { String.class })) {
                    methods.put(method.getName(), method);
                }
            }
            return methods;
        }
    };

    private static Object call(Object target, String name) {
        return invoke(METHODS.get(target.getClass()).get(name), target);
    }

    /**
     * Checked reflection failures, including exceptions thrown inside the invoked method, are
     * rethrown as IllegalStateException.
     */
    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException err) {
            throw new IllegalStateException("Unable to access console API", err);
        }
    }

    private record Binding(Object element, String port, boolean output, boolean text) { }
}
