// Stand-in for Minecraft: text with styles that can be walked piece by piece, written from this project's calls; not the real API.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
