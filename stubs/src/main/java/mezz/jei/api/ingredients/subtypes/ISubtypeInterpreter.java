// Stand-in for JEI: tells ingredient variants of one item apart, written from this project's calls; not the real API.
package mezz.jei.api.ingredients.subtypes;

import org.jetbrains.annotations.Nullable;

public interface ISubtypeInterpreter<T> {
    /** Data that differs between variants (null: no subtype). */
    @Nullable
    Object getSubtypeData(T ingredient, UidContext context);

    String getLegacyStringSubtypeInfo(T ingredient, UidContext context);
}
