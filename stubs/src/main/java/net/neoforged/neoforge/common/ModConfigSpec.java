// Stand-in for NeoForge: a config specification built from typed values with defaults, ranges and comments, written from this project's calls; not the real API.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Config values;
    private final List<ConfigValue<?>> all;
    private boolean loaded;

    private ModConfigSpec(Config values, List<ConfigValue<?>> all) {
        this.values = values;
        this.all = all;
        for (ConfigValue<?> value : all) {
            value.owner = this;
        }
    }

    /** The tree of {@link ValueSpec}s, shaped like {@link #getValues()}. */
    public UnmodifiableConfig getSpec() {
        Config specs = Config.inMemory();
        for (ConfigValue<?> value : all) {
            specs.set(value.path, value.spec);
        }
        return specs.unmodifiable();
    }

    /** The tree of {@link ConfigValue}s, one section per push. */
    public UnmodifiableConfig getValues() {
        return values.unmodifiable();
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * In this stub, loading reads no file: it sets every value back to its default. NeoForge takes
     * the values from the mod's config file.
     */
    @Override
    public void load() {
        for (ConfigValue<?> value : all) {
            value.reset();
        }
        loaded = true;
    }

    public static class Builder {
        private final Config values = Config.inMemory();
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private String comment;
        private String translation;
        private boolean worldRestart;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder worldRestart() {
            worldRestart = true;
            return this;
        }

        public Builder push(String name) {
            return push(List.of(name.split("\\.")));
        }

        public Builder push(List<String> names) {
            path.addAll(names);
            if (!values.contains(path)) {
                values.set(new ArrayList<>(path), values.createSubConfig());
            }
            comment = null;
            translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + path);
            }
            for (int i = 0; i < count; i++) {
                path.remove(path.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, Class<?> clazz, Predicate<Object> validator, V value) {
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(name.split("\\.")));
            value.path = List.copyOf(full);
            value.spec = new ValueSpec(comment, translation, clazz, validator, worldRestart);
            value.spec.defaultSupplier = value::getDefault;
            values.set(full, value);
            all.add(value);
            comment = null;
            translation = null;
            worldRestart = false;
            return value;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, defaultValue, v -> v != null && defaultValue.getClass().isInstance(v));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(name, defaultValue.getClass(), validator, new ConfigValue<>(() -> defaultValue));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(name, Boolean.class, v -> v instanceof Boolean, new BooleanValue(() -> defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, Integer.class, v -> v instanceof Integer i && i >= min && i <= max, new IntValue(() -> defaultValue));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(name, Long.class, v -> v instanceof Long l && l >= min && l <= max, new LongValue(() -> defaultValue));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, Double.class, v -> v instanceof Double d && d >= min && d <= max, new DoubleValue(() -> defaultValue));
        }

        /**
         * This stub's validator takes only constants of the enum. NeoForge's also accepts a
         * constant's name as it is written in the config file.
         */
        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(name, defaultValue.getDeclaringClass(), v -> defaultValue.getDeclaringClass().isInstance(v), new EnumValue<>(() -> defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(name, List.class, v -> v instanceof List<?> list && list.stream().allMatch(elementValidator),
                new ConfigValue<List<? extends T>>(() -> defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, List.copyOf(all));
        }
    }

    /** What a value accepts and says of itself. */
    public static class ValueSpec {
        private final String comment;
        private final String translationKey;
        private final Class<?> clazz;
        private final Predicate<Object> validator;
        private final boolean worldRestart;
        Supplier<?> defaultSupplier;

        ValueSpec(String comment, String translationKey, Class<?> clazz, Predicate<Object> validator, boolean worldRestart) {
            this.comment = comment;
            this.translationKey = translationKey;
            this.clazz = clazz;
            this.validator = validator;
            this.worldRestart = worldRestart;
        }

        public Object getDefault() {
            return defaultSupplier == null ? null : defaultSupplier.get();
        }

        public String getComment() {
            return comment;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public boolean test(Object value) {
            return validator.test(value);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        ModConfigSpec owner;
        List<String> path;
        ValueSpec spec;
        private T value;

        ConfigValue(Supplier<T> defaultSupplier) {
            this.defaultSupplier = defaultSupplier;
        }

        void reset() {
            value = defaultSupplier.get();
        }

        public List<String> getPath() {
            return path;
        }

        public ValueSpec getSpec() {
            return spec;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        /** The loaded value; a config that is not loaded yet has none. */
        @Override
        public T get() {
            if (owner == null || !owner.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        /** Sets the value; one the spec refuses is put back to the default, as a load corrects it. */
        public void set(T newValue) {
            if (owner == null || !owner.isLoaded()) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            value = spec.test(newValue) ? newValue : defaultSupplier.get();
        }

        /** Writes the value to its file; there is no file behind this stand-in. */
        public void save() {
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(Supplier<Boolean> defaultSupplier) {
            super(defaultSupplier);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(Supplier<Integer> defaultSupplier) {
            super(defaultSupplier);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> implements LongSupplier {
        LongValue(Supplier<Long> defaultSupplier) {
            super(defaultSupplier);
        }

        @Override
        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(Supplier<Double> defaultSupplier) {
            super(defaultSupplier);
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(Supplier<E> defaultSupplier) {
            super(defaultSupplier);
        }
    }

    /** Writes the spec's values to its config file; the stand-in keeps the spec's values in memory only. */
    public void save() {
    }
}
