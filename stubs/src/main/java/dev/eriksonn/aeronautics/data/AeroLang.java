// Stand-in for Aeronautics: the mod's lang helpers (unit texts), written from this project's calls; not the real API.
package dev.eriksonn.aeronautics.data;

import net.createmod.catnip.lang.LangBuilder;

public final class AeroLang {
    private AeroLang() {
    }

    /** A force in the mod's pixel-newton unit. */
    public static LangBuilder pixelNewton(double value) {
        return new LangBuilder("aeronautics").translate("unit.pixel_newton", String.format(java.util.Locale.ROOT, "%.1f", value));
    }

    /** A mass in the mod's kilopixel-gram unit. */
    public static LangBuilder kilopixelGram(double value) {
        return new LangBuilder("aeronautics").translate("unit.kilopixel_gram", String.format(java.util.Locale.ROOT, "%.1f", value));
    }
}
