/*
 * Reads a screen's instance fields by reflection and exposes simple GUI state as text values under
 * dotted paths such as "panel.tab". inspect builds a fresh map on every call, and matches compares
 * one path's value as a string. collect walks the screen's own class chain, turning booleans,
 * enums, numbers and selected strings into Property entries and descending into nested components.
 */
package com.solraro.gadgetsandgizmos.lib.client.tutorial;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** Private, inspectable projections of client-owned GUI state used by guided actions. */
public final class TutorialScreenProperties {
    /** A state path, its current value and the values offered for it. */
    public record Property(String path, String value, List<String> options) {
        /**
         * The options list is copied into an immutable list, so later changes to the caller's list
         * do not affect the Property.
         */
        public Property { options = List.copyOf(options); }
    }

    private TutorialScreenProperties() {}

    public static Map<String, Property> inspect(Screen screen) {
        if (screen == null) return Map.of();
        var result = new LinkedHashMap<String, Property>();
        // The visited set compares by identity, so distinct objects whose equals says they are
        // equal are still both walked, and reference cycles end.
        collect(screen, screen.getClass(), "", 0, Collections.newSetFromMap(new IdentityHashMap<>()), result);
        return Collections.unmodifiableMap(result);
    }

    /**
     * The screen is inspected again on every call. Matching is exact, so enums match by constant
     * name and booleans match "true" or "false".
     */
    public static boolean matches(Screen screen, String path, String value) {
        Property property = inspect(screen).get(path);
        return property != null && property.value().equals(value);
    }

    private static void collect(Object object, Class<?> owner, String prefix, int depth,
            Set<Object> visited, Map<String, Property> result) {
        // Collection stops past depth 3, after 64 visited objects, or at 256 properties. Because
        // an object is only visited once, a component reachable by two paths appears under
        // whichever path is reached first.
        if (object == null || depth > 3 || visited.size() >= 64 || result.size() >= 256 || !visited.add(object)) return;
        // Fields are read from the runtime class upward, stopping before Object, Screen or any
        // net.minecraft. class, so fields declared in game classes are never read.
        for (Class<?> type = object.getClass(); type != null && type != Object.class
                && type != Screen.class && !type.getName().startsWith("net.minecraft."); type = type.getSuperclass()) {
            Field[] fields;
            try {
                // Classes whose fields cannot be listed are skipped rather than ending the walk.
                fields = type.getDeclaredFields();
            } catch (LinkageError | RuntimeException ignored) {
                continue;
            }
            for (Field field : fields) {
                // Static and synthetic fields are skipped, so only per-instance state declared in
                // source is reported.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                try {
                    if (!field.trySetAccessible()) continue;
                    Object value = field.get(object);
                    if (value == null) continue;
                    String path = prefix + field.getName();
                    var options = new ArrayList<String>();
                    String text = null;
                    // Booleans offer both values, and enums offer every constant. Numbers and
                    // strings offer only their current value, and strings count only if the field
                    // name contains a keyword such as tab or mode, the text is at most 128
                    // characters, and TutorialTargets does not treat it as transient.
                    if (value instanceof Boolean bool) {
                        text = bool.toString();
                        options.addAll(List.of("true", "false"));
                    } else if (value instanceof Enum<?> enumeration) {
                        text = enumeration.name();
                        for (Enum<?> constant : enumeration.getDeclaringClass().getEnumConstants()) options.add(constant.name());
                    } else if (value instanceof Number number) {
                        text = number.toString();
                        options.add(text);
                    } else if (value instanceof String string && field.getName()
                            .matches("(?i).*(tab|view|mode|state|page|panel|screen|modal).*")
                            && string.length() <= 128 && !TutorialTargets.transientId(string)) {
                        text = string;
                        options.add(text);
                    }
                    if (text != null) result.put(path, new Property(path, text, options));
                    else if (component(value.getClass(), owner)) collect(value, owner, path + ".", depth + 1, visited, result);
                    // Stopping here keeps the 256-entry cap from being exceeded inside a single
                    // class's field loop.
                    if (result.size() >= 256) return;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                }
            }
        }
    }

    /** Whether a field value is a nested panel or widget whose state is collected as well. */
    private static boolean component(Class<?> type, Class<?> owner) {
        if (Screen.class.isAssignableFrom(type)) return false;
        // A type nested inside the owning screen or one of its superclasses counts as a component,
        // such as an inner panel class. Otherwise, only event listener types count.
        for (Class<?> enclosing = type.getEnclosingClass(); enclosing != null; enclosing = enclosing.getEnclosingClass()) {
            if (enclosing.isAssignableFrom(owner) && Screen.class.isAssignableFrom(enclosing)) return true;
        }
        return GuiEventListener.class.isAssignableFrom(type);
    }
}
