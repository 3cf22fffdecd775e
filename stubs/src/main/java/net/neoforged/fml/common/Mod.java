// Stand-in for NeoForge FML: the mod entry annotation, written from this project's calls; not the real API.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** The physical sides on which the host constructs this class. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
