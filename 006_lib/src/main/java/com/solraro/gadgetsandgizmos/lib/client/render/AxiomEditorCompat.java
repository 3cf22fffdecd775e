/*
 * Reports whether the EditorUI class says it is enabled, without needing that class at compile
 * time. isActive reads a supplier built once, lazily, when the holder class Probe initializes and
 * calls resolve. resolve loads the class by name without initializing it and passes it to probe,
 * which checks for a public static boolean isEnabled. Any lookup failure yields a supplier fixed
 * at false.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Optional Axiom editor ownership detector. The editor API is looked up
/// reflectively once, so the game runs without Axiom installed.
final class AxiomEditorCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger(AxiomEditorCompat.class);

    private AxiomEditorCompat() {
    }

    static boolean isActive() {
        return Probe.ACTIVE.getAsBoolean();
    }

    private static BooleanSupplier resolve() {
        try {
            return probe(Class.forName(
                    "com.moulberry.axiom.editor.EditorUI",
                    false,
                    AxiomEditorCompat.class.getClassLoader()));
        } catch (final ClassNotFoundException ignored) {
            // If the class is absent, the result is a constant false with nothing logged.
            return () -> false;
        } catch (final LinkageError e) {
            LOGGER.warn("Unable to query Axiom editor ownership", e);
            return () -> false;
        }
    }

    static BooleanSupplier probe(final Class<?> type) {
        try {
            final var enabled = type.getMethod("isEnabled");
            // getMethod finds only public methods, so this also rejects an instance method or a
            // non-boolean return, and the throw leads to the same fallback as a missing method.
            if (enabled.getReturnType() != boolean.class
                    || !Modifier.isStatic(enabled.getModifiers())) {
                throw new NoSuchMethodException(
                        "Expected public static boolean isEnabled()");
            }

            return new BooleanSupplier() {

                private boolean failed;

                @Override
                public boolean getAsBoolean() {
                    // After one failed call this flag latches, so the warning is logged once and
                    // reflection is never tried again.
                    if (failed) {
                        return false;
                    }

                    try {
                        return Boolean.TRUE.equals(enabled.invoke(null));
                    } catch (final ReflectiveOperationException | LinkageError e) {
                        failed = true;
                        LOGGER.warn("Unable to query Axiom editor ownership", e);
                        return false;
                    }
                }
            };
        } catch (final ReflectiveOperationException | LinkageError e) {
            LOGGER.warn("Axiom editor ownership API is unavailable", e);
            return () -> false;
        }
    }

    private static final class Probe {

        private static final BooleanSupplier ACTIVE = resolve();

        private Probe() {
        }
    }
}
