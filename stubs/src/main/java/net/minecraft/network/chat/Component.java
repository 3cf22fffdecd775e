// Stand-in for Minecraft: a chat text, written from this project's calls; not the real API.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message, FormattedText {
    /** The plain text: literal text as is, a translatable one as its key (no language is loaded). */
    @Override
    String getString();

    MutableComponent copy();

    /** The text as a styled character sequence for drawing. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle());
    }

    default Style getStyle() {
        return Style.EMPTY;
    }

    /** The same contents, without style or siblings. */
    default MutableComponent plainCopy() {
        return copy();
    }

    default java.util.List<Component> getSiblings() {
        return java.util.List.of();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** What this text holds: its translation key, or its literal text. */
    default ComponentContents getContents() {
        return net.minecraft.network.chat.contents.PlainTextContents.create(getString());
    }

    /** Text components as JSON. */
    final class Serializer {
        private Serializer() {
        }

        /**
         * Reads a JSON text component: a string, an array (the first element with the rest appended),
         * or an object with "text" or "translate" (+ "with"), "extra", the style flags and a "#RRGGBB"
         * "color". JSON null gives null; malformed JSON throws com.google.gson.JsonParseException.
         */
        public static MutableComponent fromJson(String json, net.minecraft.core.HolderLookup.Provider registries) {
            return json == null ? null : read(com.google.gson.JsonParser.parseString(json));
        }

        private static MutableComponent read(com.google.gson.JsonElement element) {
            if (element == null || element.isJsonNull()) return null;
            if (element.isJsonPrimitive()) return Component.literal(element.getAsString());
            if (element.isJsonArray()) {
                MutableComponent first = null;
                for (com.google.gson.JsonElement entry : element.getAsJsonArray()) {
                    MutableComponent part = read(entry);
                    if (part == null) continue;
                    if (first == null) first = part;
                    else first.append(part);
                }
                if (first == null) throw new com.google.gson.JsonParseException("Empty component array");
                return first;
            }
            com.google.gson.JsonObject object = element.getAsJsonObject();
            MutableComponent text;
            if (object.has("text")) {
                text = Component.literal(object.get("text").getAsString());
            } else if (object.has("translate")) {
                java.util.List<Object> args = new java.util.ArrayList<>();
                if (object.has("with")) object.getAsJsonArray("with").forEach(arg -> args.add(read(arg)));
                text = Component.translatable(object.get("translate").getAsString(), args.toArray());
            } else {
                throw new com.google.gson.JsonParseException("Component has no text");
            }
            Style style = Style.EMPTY;
            if (object.has("bold")) style = style.withBold(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.withItalic(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.withUnderlined(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough")) style = style.withStrikethrough(object.get("strikethrough").getAsBoolean());
            if (object.has("obfuscated")) style = style.withObfuscated(object.get("obfuscated").getAsBoolean());
            if (object.has("color") && object.get("color").getAsString().startsWith("#")) {
                style = style.withColor(Integer.parseInt(object.get("color").getAsString().substring(1), 16));
            }
            text.setStyle(style);
            if (object.has("extra")) object.getAsJsonArray("extra").forEach(extra -> {
                MutableComponent part = read(extra);
                if (part != null) text.append(part);
            });
            return text;
        }
    }
}
