// Stand-in for Create: its server settings the project reads, written from this project's calls; not the real API.
package com.simibubi.create.infrastructure.config;


/**
 * These settings hold fixed defaults in memory that only set changes, unlike Create, whose server
 * settings are read from its config file.
 */
public final class AllConfigs {
    private static final CServer SERVER = new CServer();

    private AllConfigs() {
    }

    public static CServer server() {
        return SERVER;
    }

    public static final class CServer {
        public final CKinetics kinetics = new CKinetics();
        public final CTrains trains = new CTrains();
        public final CLogistics logistics = new CLogistics();
    }

    public static final class CKinetics {
        public final Value<Boolean> noDropWhenContraptionReplaceBlocks = new Value<>(false);
        public final Value<Integer> fanPushDistance = new Value<>(20);
    }

    public static final class CTrains {
        public final Value<Integer> maxAssemblyLength = new Value<>(128);
    }

    public static final class CLogistics {
        public final Value<Integer> linkRange = new Value<>(256);
    }

    /** A setting at its default. */
    public static final class Value<T> implements java.util.function.Supplier<T> {
        private T value;

        Value(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }
    }
}
