/*
 * Exposes block entities whose class names start with PREFIX as named, typed data ports, reading
 * and writing them purely through reflection. ports builds the schema by looking for behaviour
 * objects held in fields, electric wire fields, zero-argument reader methods and known entity
 * class names, and keeps the first-insertion order. read dispatches on the port id to getters or
 * raw fields and turns any missing object, method or failing call into zero, false or a default
 * string. write checks the port against a freshly built schema before calling setters or setting
 * fields, then marks the entity changed. The only shared state is the per-class field cache
 * FIELDS.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.util.ReflectionMethods;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class PowerGridDataAdapter implements BlockEntityDataAdapter<BlockEntity> {
    /**
     * Every class check in supports and isClass matches against this package prefix, so classes
     * outside it are never treated as adapted parts.
     */
    private static final String PREFIX = "org.patryk3211.powergrid.";
    /**
     * Maps each port id to the zero-argument method read on the entity itself; a port appears only
     * when the entity's class actually has that method.
     */
    private static final Map<String, String> READERS = Map.ofEntries(
            Map.entry("energy","getEnergy"), Map.entry("capacity","getCapacity"), Map.entry("charge","getCharge"),
            Map.entry("generated_speed","getGeneratedSpeed"), Map.entry("torque","torque"),
            Map.entry("field_strength","getFieldStrength"), Map.entry("ratio","getRatio"), Map.entry("signal","getSignal"),
            Map.entry("redstone_output","getRedstoneOutput"), Map.entry("load","getLoad"),
            Map.entry("coil_count","getCoilCount"), Map.entry("winding_current","windingCurrent"), Map.entry("emf_voltage","emfVoltage"),
            Map.entry("volume","getVolume"), Map.entry("pitch","getPitch"), Map.entry("power_level","getPowerLevel"),
            Map.entry("pulses","pulses"), Map.entry("sparking","isSparking"), Map.entry("closed","isClosed"),
            Map.entry("primary_connected","hasPrimary"), Map.entry("secondary_connected","hasSecondary"),
            Map.entry("coupling_factor","couplingFactor"), Map.entry("core_al","coreAl"),
            Map.entry("current","getCurrent"), Map.entry("power","getPower"),
            Map.entry("output_voltage","outputVoltage"), Map.entry("output_resistance","outputResistance"),
            Map.entry("input_throttle","inputThrottling"), Map.entry("stored_fe","storedEnergy"),
            Map.entry("speed","getSpeed"), Map.entry("angular_speed","getAngularSpeed"),
            Map.entry("temperature","temperature"));
    /**
     * Caches each class's instance fields, including inherited ones, that could be made
     * accessible. Fields that cannot be opened are left out and therefore invisible to every
     * lookup.
     */
    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
        @Override protected List<Field> computeValue(Class<?> type) {
            List<Field> out = new ArrayList<>();
            // Walks from the class up to, but not including, Object, so subclass fields are
            // collected before superclass fields.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields()) if (!Modifier.isStatic(f.getModifiers()) && f.trySetAccessible()) out.add(f);
            // The sort is stable, so when a subclass and a superclass declare the same name, the
            // subclass field stays first and wins in field, setField and part.
            out.sort(Comparator.comparing(Field::getName));
            return List.copyOf(out);
        }
    };
    @Override public Class<BlockEntity> targetType() { return BlockEntity.class; }
    @Override public boolean isSupplemental() { return true; }
    /**
     * Matches on the runtime class name only, so any subclass in the prefixed packages qualifies
     * even if it exposes none of the ports.
     */
    @Override public boolean supports(BlockEntity target) { return target != null && target.getClass().getName().startsWith(PREFIX); }
    /**
     * The revision changes whenever the port list changes. For example, switching a creative
     * source to current mode drops its three AC ports, and a change in the number of terminals
     * adds or removes terminal ports.
     */
    @Override public long schemaRevision(BlockEntity target) { return ports(target).hashCode(); }
    /**
     * The schema is rebuilt on each call from the live object, because several ports depend on
     * current state such as terminal count, wire fields and current-source mode.
     */
    @Override public List<BlockEntityDataPort> ports(BlockEntity target) {
        Map<String, BlockEntityDataPort> out = new LinkedHashMap<>();
        Object electric = part(target, "ElectricBehaviour");
        if (electric != null) {
            add(out,"terminal_count","number",false); add(out,"terminals","list",false); add(out,"voltage","number",false); add(out,"network_paused","boolean",false);
            List<?> nodes = list(invoke(electric,"getExternalNodes"));
            // Terminal ports are numbered from 1. With two external nodes this adds
            // terminal_1_voltage, terminal_1_current, terminal_2_voltage and terminal_2_current.
            for (int i = 0; i < nodes.size(); i++) { add(out,"terminal_" + (i+1) + "_voltage","number",false); add(out,"terminal_" + (i+1) + "_current","number",false); }
        }
        if (part(target, "ThermalBehaviour") != null) { add(out,"temperature","number",false); add(out,"overheated","boolean",false); }
        wires(target).forEach((name,wire) -> { for (String f : List.of("voltage","current","power","internal_power","resistance")) add(out,"wire_" + name + "_" + f,"number",false); });
        // Keys are sorted so the port order does not depend on the map's iteration order. Only a
        // primitive boolean return type yields a boolean port; every other type is reported as a
        // number.
        READERS.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> { Method method = ReflectionMethods.find(target.getClass(), entry.getValue(), 0); if (method != null) add(out,entry.getKey(), method.getReturnType() == boolean.class ? "boolean" : "number", false); });
        if (part(target, "RotorBehaviour") != null) for (String id : List.of("rotor_speed","rotor_angle","rotor_inertia")) add(out,id,"number",false);
        if (part(target, "CustomDisplayBehaviour") != null) { add(out,"display_equation","string",true); add(out,"display_unit","string",true); add(out,"display_prefixes","boolean",true); }
        if (type(target, "RedstoneConverterBlockEntity")) { add(out,"signal_override","number",true); add(out,"signal_override_enabled","boolean",true); }
        if (type(target, "GaugeBlockEntity")) { add(out,"reading","number",false); add(out,"range","number",false); }
        if (type(target, "ResistorBlockEntity")) add(out,"resistance","number",true);
        if (type(target, "CreativeSourceBlockEntity")) {
            add(out,"source_value","number",true); add(out,"current_source","boolean",false);
            // The AC amplitude, frequency and offset ports are offered only while the source is
            // not in current-source mode.
            if (!Boolean.TRUE.equals(invoke(target, "isCurrentSource"))) for (String id : List.of("ac_amplitude","ac_frequency","dc_offset")) add(out,id,"number",true);
        }
        if (type(target, "SwitchBlockEntity")) { add(out,"switch_state","boolean",true); add(out,"normally_closed","boolean",true); }
        if (type(target, "EnergyMeterBlockEntity")) add(out,"precise","boolean",true);
        if (type(target, "CarbonPileCoilBlockEntity")) add(out,"trim","number",true);
        // Colour ports carry the list of all dye colour names as their allowed values; writeSlot
        // later matches against the same names.
        if (type(target, "ModularDisplayBlockEntity")) for (int i=1;i<=4;i++){ add(out,"slot_"+i+"_index","number",true); add(out,"slot_"+i+"_half_click","boolean",true); out.put("slot_"+i+"_color", new BlockEntityDataPort("slot_"+i+"_color","string", BlockEntityDataPort.Access.READ_WRITE, Arrays.stream(DyeColor.values()).map(DyeColor::getName).toList())); }
        return List.copyOf(out.values());
    }
    /**
     * The order of the checks matters: exact ids such as terminal_count and temperature are tested
     * before the terminal_ prefix and the READERS fallback that could also match them.
     */
    @Override public GraphValue read(BlockEntity target, String port) {
        Object electric = part(target, "ElectricBehaviour");
        // With no electric behaviour, invoke yields null and list turns that into an empty list,
        // so the terminal ports read as 0 instead of failing.
        List<?> nodes = list(invoke(electric,"getExternalNodes"));
        if ("terminal_count".equals(port)) return GraphValue.number(nodes.size());
        if ("terminals".equals(port)) return GraphValue.list(nodes.stream().map(node -> Map.<String, Object>of("voltage", number(invoke(node,"getVoltage")), "current", number(invoke(node,"getCurrent")))).toList());
        // This is the difference between the first two terminals. With voltages 12 and 5 it gives
        // 7; with a single terminal at 12 it gives 12; with none it gives 0.
        if ("voltage".equals(port)) return GraphValue.number(nodes.isEmpty() ? 0 : number(invoke(nodes.getFirst(),"getVoltage")) - (nodes.size() > 1 ? number(invoke(nodes.get(1),"getVoltage")) : 0));
        // Any rotor_ id other than rotor_speed or rotor_angle reads the inertia.
        if (port.startsWith("rotor_")) return GraphValue.number(number(invoke(part(target,"RotorBehaviour"), switch (port) { case "rotor_speed" -> "getAngularVelocity"; case "rotor_angle" -> "getAngle"; default -> "getInertia"; })));
        if ("display_equation".equals(port)) return GraphValue.string(String.valueOf(field(part(target,"CustomDisplayBehaviour"), "equationStr")));
        if ("display_prefixes".equals(port)) return GraphValue.bool(Boolean.TRUE.equals(field(part(target,"CustomDisplayBehaviour"), "prefixes")));
        // An enum unit is reported by its lower-cased constant name; otherwise the free-text
        // unitStr is returned, as "null" when that is also missing.
        if ("display_unit".equals(port)) { Object display = part(target,"CustomDisplayBehaviour"); Object unit = field(display,"unit"); return GraphValue.string(unit instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(field(display,"unitStr"))); }
        if ("signal_override".equals(port)) return GraphValue.number(number(field(target,"signalOverride")));
        // The override counts as enabled exactly when the field holds a non-null value, matching
        // how write clears it to null.
        if ("signal_override_enabled".equals(port)) return GraphValue.bool(field(target,"signalOverride") != null);
        if ("network_paused".equals(port)) return GraphValue.bool(Boolean.TRUE.equals(invoke(electric,"isPaused")));
        // Only ids with three underscore-separated parts are handled here; a third part of current
        // reads current and anything else reads voltage. An index outside the node list gives 0,
        // and a non-numeric middle part falls through to the later checks.
        if (port.startsWith("terminal_")) { String[] parts = port.split("_"); if (parts.length == 3) try { int index = Integer.parseInt(parts[1]) - 1; return GraphValue.number(index >= 0 && index < nodes.size() ? number(invoke(nodes.get(index), "current".equals(parts[2]) ? "getCurrent" : "getVoltage")) : 0); } catch (NumberFormatException ignored) {} }
        // Prefers the thermal behaviour's temperature and falls back to the entity's own
        // temperature method. That fallback also covers the READERS entry of the same name, which
        // is never reached for this id.
        if ("temperature".equals(port)) { Object thermal = part(target,"ThermalBehaviour"); return GraphValue.number(number(thermal == null ? invoke(target,"temperature") : invoke(thermal,"getTemperature"))); }
        if ("overheated".equals(port)) return GraphValue.bool(Boolean.TRUE.equals(invoke(part(target,"ThermalBehaviour"), "isOverheated")));
        // Wires without getResistance expose only their conductance, so the resistance is derived from it.
        for (Map.Entry<String, Object> wire : wires(target).entrySet()) { String prefix = "wire_" + wire.getKey() + "_"; if (!port.startsWith(prefix)) continue; String method = switch (port.substring(prefix.length())) { case "voltage" -> "potentialDifference"; case "current" -> "current"; case "power" -> "power"; case "internal_power" -> "internalPower"; case "resistance" -> "getResistance"; default -> ""; }; if ("getResistance".equals(method) && ReflectionMethods.find(wire.getValue().getClass(), method, 0) == null) { double conductance = number(invoke(wire.getValue(), "conductance")); return GraphValue.number(conductance > 0 ? 1 / conductance : 0); } if (!method.isEmpty()) return GraphValue.number(number(invoke(wire.getValue(), method))); }
        // A Boolean result becomes a boolean value; any other result goes through number, so null
        // or non-numeric values read as 0.
        String reader = READERS.get(port); if (reader != null) { Object value = invoke(target, reader); return value instanceof Boolean b ? GraphValue.bool(b) : GraphValue.number(number(value)); }
        // Ids that match nothing here end in slotValue, which returns null for anything that is
        // not a slot port.
        return switch (port) { case "reading", "source_value", "resistance" -> GraphValue.number(number(invoke(target,"getValue"))); case "range" -> GraphValue.number(number(invoke(target,"getMaxValue"))); case "current_source" -> GraphValue.bool(Boolean.TRUE.equals(invoke(target,"isCurrentSource"))); case "switch_state" -> GraphValue.bool(Boolean.TRUE.equals(field(target,"switchState"))); case "normally_closed" -> GraphValue.bool(Boolean.TRUE.equals(invoke(target,"isNormallyClosed"))); case "precise" -> GraphValue.bool(Boolean.TRUE.equals(field(target,"measurementPrecision"))); case "trim" -> GraphValue.number(number(invoke(target,"getTrim"))); case "ac_amplitude" -> GraphValue.number(number(field(target,"amplitude"))); case "ac_frequency" -> GraphValue.number(number(field(target,"frequency"))); case "dc_offset" -> GraphValue.number(number(field(target,"dc"))); default -> slotValue(target, port); };
    }
    @Override public boolean write(BlockEntity target, String port, GraphValue value) {
        // Writes are refused on removed entities, when there is no level, and on the client side.
        if (!supports(target) || target.isRemoved() || target.getLevel() == null || target.getLevel().isClientSide || value == null) return false;
        // Read-only and unknown ids are rejected by checking them against the live schema, so a
        // port that is currently hidden, such as ac_amplitude in current-source mode, cannot be
        // written.
        BlockEntityDataPort schema = ports(target).stream().filter(p -> p.id().equals(port) && p.access().canWrite()).findFirst().orElse(null);
        if (schema == null) return false;
        // Numeric ports must fit in a float because every numeric setter below takes float. NaN,
        // infinities and values beyond Float.MAX_VALUE are refused.
        double number = value.asNumber(); if ("number".equals(schema.type()) && (!Double.isFinite(number) || Math.abs(number) > Float.MAX_VALUE)) return false;
        // signal_override is clamped to 0..1 and trim to 0.5..1.5. Enabling the override keeps its
        // current value, or 0 when it was null, while disabling sets it to null. An AC write
        // passes all three values to setValue, taking the two untouched ones from their fields and
        // flooring amplitude and frequency at 0. A resistance write is converted to the nearest
        // scroll step by setResistance.
        boolean changed = switch (port) { case "signal_override" -> setField(target, "signalOverride", (float) Math.clamp(number, 0, 1)); case "signal_override_enabled" -> setField(target, "signalOverride", value.asBoolean() ? (float) number(field(target,"signalOverride")) : null); case "display_equation", "display_unit", "display_prefixes" -> writeFormat(target, port, value); case "resistance" -> setResistance(target, number); case "source_value" -> call(target, "setValue", new Class<?>[]{float.class}, (float) Math.clamp(number, -Float.MAX_VALUE, Float.MAX_VALUE)); case "ac_amplitude","ac_frequency","dc_offset" -> call(target, "setValue", new Class<?>[]{float.class, float.class, float.class}, (float) ("ac_amplitude".equals(port) ? Math.max(0, number) : number(field(target,"amplitude"))), (float) ("ac_frequency".equals(port) ? Math.max(0, number) : number(field(target,"frequency"))), (float) ("dc_offset".equals(port) ? number : number(field(target,"dc")))); case "switch_state" -> call(target, "setState", new Class<?>[]{boolean.class}, value.asBoolean()); case "normally_closed" -> setNormallyClosed(target, value.asBoolean()); case "precise" -> call(target, "setPrecise", new Class<?>[]{boolean.class}, value.asBoolean()); case "trim" -> call(target, "setTrim", new Class<?>[]{float.class}, (float) Math.clamp(number, 0.5, 1.5)); default -> writeSlot(target, port, value); };
        // The entity is marked changed only when a setter or field write actually reported
        // success.
        if (changed) { target.setChanged(); if (target instanceof SmartBlockEntity smart) smart.notifyUpdate(); }
        return changed;
    }
    // The source value goes first and the override toggle last, so the toggle sees the other writes.
    @Override public boolean writeAll(BlockEntity target, Map<String, GraphValue> values) {
        // The combined result is true if any single write succeeded; each write still makes its
        // own schema and value checks, so ids that cannot be written just contribute false.
        boolean changed = false;
        if (values.containsKey("source_value")) changed |= write(target, "source_value", values.get("source_value"));
        for (Map.Entry<String, GraphValue> entry : values.entrySet()) if (!"source_value".equals(entry.getKey()) && !"signal_override_enabled".equals(entry.getKey())) changed |= write(target, entry.getKey(), entry.getValue());
        if (values.containsKey("signal_override_enabled")) changed |= write(target, "signal_override_enabled", values.get("signal_override_enabled"));
        return changed;
    }

    /**
     * The display setter takes all four settings together, so the current ones are read first and
     * only the one for the written port is replaced before the call.
     */
    private static boolean writeFormat(BlockEntity target, String port, GraphValue value) {
        Object display = part(target,"CustomDisplayBehaviour"); if (display == null) return false;
        Method set = ReflectionMethods.find(display.getClass(), "set", 4); if (set == null) return false;
        Object unit = field(display, "unit"); Object unitStr = field(display, "unitStr"); String equation = String.valueOf(field(display,"equationStr")); boolean prefixes = Boolean.TRUE.equals(field(display,"prefixes"));
        // The 256-character limit applies to whichever equation is about to be stored, including
        // the existing one when another setting is being written.
        if ("display_equation".equals(port)) equation = value.asString(); if (equation.length() > 256) return false;
        if ("display_prefixes".equals(port)) prefixes = value.asBoolean();
        // A unit that names a constant of the setter's second parameter type, ignoring case, is
        // stored as that enum with unitStr cleared. Any other text becomes a custom unit string
        // with the enum cleared.
        if ("display_unit".equals(port)) { unitStr = value.asString(); unit = null; if (value.asString().length() > 64) return false; for (Object candidate : set.getParameterTypes()[1].getEnumConstants()) if (((Enum<?>) candidate).name().equalsIgnoreCase(value.asString())) { unit = candidate; unitStr = null; break; } }
        // Nothing is written unless the equation parses, that is, unless tryParse returns a
        // non-empty Optional; any reflective or runtime failure also returns false.
        try { Class<?> expr = Class.forName("org.patryk3211.powergrid.electricity.info.customdisplay.Expression", false, display.getClass().getClassLoader()); Method parse = ReflectionMethods.find(expr, "tryParse", new Class<?>[]{String.class}); if (parse == null || !(parse.invoke(null, equation) instanceof Optional<?> parsed) || parsed.isEmpty()) return false; set.invoke(display, equation, unit, unitStr, prefixes); return true; } catch (ReflectiveOperationException | RuntimeException ignored) { return false; }
    }
    /**
     * Sets the first accessible field with that name. A value of the wrong type, such as null for
     * a primitive, is reported as false instead of throwing.
     */
    private static boolean setField(Object target, String name, Object value) { for (Field field : FIELDS.get(target.getClass())) { if (!field.getName().equals(name)) continue; try { field.set(target, value); return true; } catch (IllegalAccessException | IllegalArgumentException ignored) { return false; } } return false; }
    /**
     * The switch state is captured before the normally-closed flag changes and then applied again,
     * so the switch keeps its state. Both calls must succeed for a true result.
     */
    private static boolean setNormallyClosed(BlockEntity target, boolean value) { boolean state = Boolean.TRUE.equals(field(target,"switchState")); return call(target,"setNormallyClosed", new Class<?>[]{boolean.class}, value) && call(target,"setState", new Class<?>[]{boolean.class}, state); }
    // Picks the scroll step whose mantissa/decade resistance is closest to the requested value on a log scale.
    private static boolean setResistance(BlockEntity target, double value) { ScrollValueBehaviour behaviour = (ScrollValueBehaviour) ScrollValueDataAdapter.fieldBehaviours(target).get("value"); if (behaviour == null || !Double.isFinite(value) || value <= 0) return false; int min = (int) number(field(behaviour,"min")), max = (int) number(field(behaviour,"max")); if ((long) max - min > 10_000) return false; int offset = (int) number(field(behaviour,"minOffset")), best = min; double distance = Double.POSITIVE_INFINITY; for (int i = min; i <= max; i++) { double resistance = (i % 9 + 1) * Math.pow(10, i / 9 - offset), next = Math.abs(Math.log(value / resistance)); if (next < distance) { best = i; distance = next; } } behaviour.setValue(best); return true; }
    /**
     * The character at index 5 is the slot digit right after "slot_", so slot_3_color addresses
     * slot index 2. A colour that is not a DyeColor reads as white.
     */
    private static GraphValue slotValue(BlockEntity target, String port) { if (!port.matches("slot_[1-4]_(index|half_click|color)")) return null; Object slot = invoke(target,"getSlot", new Class<?>[]{int.class}, port.charAt(5) - '1'); if (port.endsWith("index")) return GraphValue.number(number(invoke(slot,"getIndex"))); if (port.endsWith("half_click")) return GraphValue.bool(Boolean.TRUE.equals(invoke(slot,"getHalfClick"))); Object color = invoke(invoke(slot,"getModule"),"getColor"); return GraphValue.string(color instanceof DyeColor dye ? dye.getName() : "white"); }
    /**
     * The index is rounded and clamped to the module's character count. With 10 characters, 12.4
     * becomes 9, and a count of 0 refuses the write. A colour is matched to a dye name ignoring
     * case, and an unknown name returns false.
     */
    private static boolean writeSlot(BlockEntity target, String port, GraphValue value) { if (!port.matches("slot_[1-4]_(index|half_click|color)")) return false; int index = port.charAt(5) - '1'; if (port.endsWith("index")) { Object slot = invoke(target,"getSlot", new Class<?>[]{int.class}, index), module = invoke(slot,"getModule"); int count = (int) number(invoke(module,"getDisplayTextureCharacterCount")); return count > 0 && call(target,"setIndex", new Class<?>[]{int.class,int.class}, index, Math.clamp(Math.round(value.asNumber()), 0, count - 1)); } if (port.endsWith("half_click")) return call(target,"setHalfClick", new Class<?>[]{int.class,boolean.class}, index, value.asBoolean()); for (DyeColor color : DyeColor.values()) if (color.getName().equalsIgnoreCase(value.asString())) return call(target,"setColor", new Class<?>[]{int.class,DyeColor.class}, index, color); return false; }
    /**
     * Returns the value of the first non-null field, in name order, whose declared type or one of
     * its superclasses has the given simple name inside the prefixed packages.
     */
    private static Object part(BlockEntity target, String simpleName) { for (Field f : FIELDS.get(target.getClass())) if (isClass(f.getType(), simpleName)) { Object value = get(f,target); if (value != null) return value; } return null; }
    /**
     * Wire names are snake-cased field names, and array elements get a 1-based suffix. A field
     * coilWires holding two wires gives coil_wires_1 and coil_wires_2, and a null element is
     * skipped without renumbering the rest.
     */
    private static Map<String, Object> wires(BlockEntity target) { Map<String, Object> out = new LinkedHashMap<>(); for (Field f : FIELDS.get(target.getClass())) { Class<?> type = f.getType(); if (isClass(type, "AbstractElectricWire")) { Object value = get(f, target); if (value != null) out.put(snake(f.getName()), value); } else if (type.isArray() && isClass(type.getComponentType(), "AbstractElectricWire")) { Object array = get(f, target); if (array == null) continue; for (int i = 0; i < Array.getLength(array); i++) { Object value = Array.get(array,i); if (value != null) out.put(snake(f.getName()) + "_" + (i + 1), value); } } } return out; }
    /**
     * Inserts an underscore before each upper-case letter that follows a lower-case letter or
     * digit, so primaryWire becomes primary_wire.
     */
    private static String snake(String value) { return value.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT); }
    private static boolean type(Object value, String simpleName) { return value != null && isClass(value.getClass(), simpleName); }
    /**
     * Only the superclass chain is searched, so an interface with the simple name never counts.
     */
    private static boolean isClass(Class<?> type, String simpleName) { for (Class<?> c = type; c != null; c = c.getSuperclass()) if (c.getName().startsWith(PREFIX) && c.getSimpleName().equals(simpleName)) return true; return false; }
    /**
     * Null, Boolean and other non-numeric values, as well as NaN and infinities, all become 0.
     */
    private static List<?> list(Object value) { return value instanceof List<?> list ? list : List.of(); } private static double number(Object value) { return value instanceof Number number && Double.isFinite(number.doubleValue()) ? number.doubleValue() : 0; }
    /**
     * Putting an id that already exists replaces its port but keeps its first position in the
     * LinkedHashMap, so a duplicate such as temperature appears once.
     */
    private static void add(Map<String, BlockEntityDataPort> out, String id, String type, boolean writable) { out.put(id, writable ? BlockEntityDataPort.readWrite(id,type) : BlockEntityDataPort.readable(id,type)); }
    /**
     * Returns null both for a missing field and for a field holding null; callers treat the two
     * cases the same way.
     */
    private static Object field(Object target, String name) { if (target == null) return null; for (Field f : FIELDS.get(target.getClass())) if (f.getName().equals(name)) return get(f,target); return null; }
    private static Object get(Field field, Object target) { try { return field.get(target); } catch (IllegalAccessException ignored) { return null; } }
    private static Object invoke(Object target, String method) { return invoke(target, method, new Class<?>[0]); }
    /**
     * A missing method or any exception thrown by the call yields null, which the number, bool and
     * list helpers map to defaults.
     */
    private static Object invoke(Object target, String method, Class<?>[] types, Object... args) { if (target == null) return null; Method resolved = ReflectionMethods.find(target.getClass(), method, types); try { return resolved == null ? null : resolved.invoke(target, args); } catch (ReflectiveOperationException | RuntimeException ignored) { return null; } }
    /**
     * Unlike invoke, this reports success or failure and discards the method's return value; a
     * missing method gives false.
     */
    private static boolean call(Object target, String method, Class<?>[] types, Object... args) { Method resolved = ReflectionMethods.find(target.getClass(), method, types); if (resolved == null) return false; try { resolved.invoke(target, args); return true; } catch (ReflectiveOperationException | RuntimeException ignored) { return false; } }
}
