package com.solraro.gadgetsandgizmos.lib.probe;

import java.util.List;
import java.util.Objects;

/**
 * One data port a block entity exposes to graphs and scripts: its id, its value type ("number",
 * "string", "boolean", "list" ...), whether it can be read and written, and, for a value chosen
 * from a set, the allowed options (empty when any value of the type goes).
 */
public record BlockEntityDataPort(String id, String type, Access access, List<String> options) {
    public BlockEntityDataPort {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(access, "access");
        options = options == null ? List.of() : List.copyOf(options);
    }

    public static BlockEntityDataPort readable(String id, String type) {
        return new BlockEntityDataPort(id, type, Access.READ, List.of());
    }

    public static BlockEntityDataPort readWrite(String id, String type) {
        return new BlockEntityDataPort(id, type, Access.READ_WRITE, List.of());
    }

    public enum Access {
        READ,
        READ_WRITE;

        public boolean canWrite() {
            return this == READ_WRITE;
        }
    }
}
