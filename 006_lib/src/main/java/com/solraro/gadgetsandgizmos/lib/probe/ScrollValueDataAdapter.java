/*
 * Exposes a block entity's scroll-value behaviours as read-write graph ports, found by id through
 * a function the caller supplies. Option behaviours become string ports whose values are lowercase
 * enum constant names; all other behaviours become number ports. fieldBehaviours can serve as that
 * function: it finds non-static ScrollValueBehaviour fields by reflection, cached per class, and
 * names each port after its field. A write goes through only on a live, non-client block entity,
 * and is converted to the int that setValue takes.
 */
package com.solraro.gadgetsandgizmos.lib.probe;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class ScrollValueDataAdapter<T extends BlockEntity> implements BlockEntityDataAdapter<T> {

    private final Class<T> type;
    private final Function<T, Map<String, ScrollValueBehaviour>> behaviours;
    /**
     * The reflective scan runs once per concrete class and is reused for every instance of that
     * class.
     */
    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            // Walks from the class up its superclass chain, so behaviours declared in parents are
            // included; fields that cannot be made accessible are left out.
            for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
                for (var field : current.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())
                            && ScrollValueBehaviour.class.isAssignableFrom(field.getType())
                            && field.trySetAccessible()) {
                        fields.add(field);
                    }
                }
            }
            // Sorting by name makes port order independent of reflection order; the sort is
            // stable, so a subclass field stays ahead of a same-named parent field.
            fields.sort(Comparator.comparing(Field::getName));
            return List.copyOf(fields);
        }
    };

    public ScrollValueDataAdapter(Class<T> type, Function<T, Map<String, ScrollValueBehaviour>> behaviours) {
        this.type = Objects.requireNonNull(type);
        this.behaviours = Objects.requireNonNull(behaviours);
    }

    @Override
    public Class<T> targetType() {
        return type;
    }

    @Override
    public boolean isSupplemental() {
        return true;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public List<BlockEntityDataPort> ports(T target) {
        List<BlockEntityDataPort> ports = new ArrayList<>();
        behaviours.apply(target).forEach((id, behaviour) -> {
            // Entries with a blank id or null behaviour yield no port rather than failing.
            if (id == null || id.isBlank() || behaviour == null) {
                return;
            }
            List<String> options = options(behaviour);
            String type = behaviour instanceof ScrollOptionBehaviour ? "string" : "number";
            // Ids that the access policy classes as item-content mutations get no port; write
            // checks the same policy again.
            if (!BlockEntityDataAccessPolicy.isItemContentMutation(id, type)) {
                ports.add(new BlockEntityDataPort(id, type, BlockEntityDataPort.Access.READ_WRITE, options));
            }
        });
        return List.copyOf(ports);
    }

    @Override
    public GraphValue read(T target, String port) {
        var behaviour = behaviours.apply(target).get(port);
        if (behaviour == null) {
            return null;
        }
        // An option reads as its enum name in lowercase, for example a constant named RIGHT reads
        // as "right".
        if (behaviour instanceof ScrollOptionBehaviour<?> option) {
            return GraphValue.string(option.get().name().toLowerCase(Locale.ROOT));
        }
        return GraphValue.number(behaviour.getValue());
    }

    @Override
    public boolean write(T target, String port, GraphValue value) {
        // Writes are refused on removed, levelless or client-side block entities, and on null
        // values.
        if (target == null || target.isRemoved() || target.getLevel() == null || target.getLevel().isClientSide
                || value == null || BlockEntityDataAccessPolicy.isItemContentMutation(port)) {
            return false;
        }
        var behaviour = behaviours.apply(target).get(port);
        if (behaviour == null) {
            return false;
        }
        int next;
        if (behaviour instanceof ScrollOptionBehaviour) {
            List<String> options = options(behaviour);
            // Input is trimmed, spaces become underscores and case is dropped, so " Left Side "
            // matches "left_side".
            String requested = value.asString().strip().replace(' ', '_').toLowerCase(Locale.ROOT);
            // Options are listed in enum declaration order, so the index found here is the
            // constant's ordinal, which is passed to setValue.
            next = options.indexOf(requested);
            if (next < 0) {
                return false;
            }
        } else if (value.value() instanceof Number number && Double.isFinite(number.doubleValue())) {
            // Rounds and then clamps to the int range: 2.6 becomes 3, 1e12 becomes
            // Integer.MAX_VALUE. NaN and infinities were rejected just above.
            next = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(number.doubleValue())));
        } else {
            return false;
        }
        behaviour.setValue(next);
        return true;
    }

    /**
     * Port ids come from field names, for example "maxRPM" becomes "max_rpm" and "movementMode"
     * becomes "movement_mode".
     */
    public static Map<String, ScrollValueBehaviour> fieldBehaviours(BlockEntity target) {
        if (target == null) {
            return Map.of();
        }
        Map<String, ScrollValueBehaviour> result = new LinkedHashMap<>();
        for (var field : FIELDS.get(target.getClass())) {
            try {
                // Option behaviours whose enum has only one constant are skipped, since there is
                // nothing to choose between.
                if (field.get(target) instanceof ScrollValueBehaviour behaviour
                        && (!(behaviour instanceof ScrollOptionBehaviour) || options(behaviour).size() > 1)) {
                    // camelCase field name to snake_case port id
                    String id = field.getName()
                            .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                            .toLowerCase(Locale.ROOT);
                    // When two fields map to the same id, the first one in sorted order keeps it:
                    // "fooBar" sorts before "foo_bar", and a subclass field comes before a parent
                    // field with the same name.
                    result.putIfAbsent(id, behaviour);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return result;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static List<String> options(ScrollValueBehaviour behaviour) {
        if (behaviour instanceof ScrollOptionBehaviour<?> option) {
            Enum<?> selected = option.get();
            List<String> options = new ArrayList<>();
            for (Enum<?> value : selected.getDeclaringClass().getEnumConstants()) {
                options.add(value.name().toLowerCase(Locale.ROOT));
            }
            return List.copyOf(options);
        }
        return List.of();
    }
}
