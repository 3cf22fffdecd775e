// Stand-in for Minecraft: receives styled code points one at a time, written from this project's calls; not the real API.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Returns false to stop. */
    boolean accept(int index, Style style, int codePoint);
}
