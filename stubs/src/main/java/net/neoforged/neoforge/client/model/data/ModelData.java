// Stand-in for NeoForge: the per-block data a baked model is given (property to value), written from this project's calls; not the real API.
package net.neoforged.neoforge.client.model.data;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Collections.emptyMap());
    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) {
        this.values = values;
    }

    public boolean has(ModelProperty<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) values.get(property);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder that starts with this data's values. */
    public Builder derive() {
        Builder builder = new Builder();
        builder.values.putAll(values);
        return builder;
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values = new IdentityHashMap<>();

        private Builder() {
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(Collections.unmodifiableMap(new IdentityHashMap<>(values)));
        }
    }
}
