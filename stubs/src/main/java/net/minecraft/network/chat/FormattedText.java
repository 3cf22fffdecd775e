// Stand-in for Minecraft: text with styles that can be walked piece by piece, written from this project's calls; not the real API.
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = () -> "";

    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }

    /** Receives each styled piece of text; a present result stops the walk. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        java.util.Optional<T> accept(Style style, String text);
    }

    /** Walks the pieces of text with their styles (plain text is one piece in the given style). */
    default <T> java.util.Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, getString());
    }
}
