// Stand-in for Minecraft: the reader of NBT's text form (SNBT), written from this project's calls; not the real API.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

/** Reads what the tags' toString writes: {k:v,...}, [v,...], [I;..], [B;..], [L;..], quoted strings, suffixed numbers. */
public class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        parser.skip();
        if (parser.peek() != '{') {
            throw parser.error("Expected '{'");
        }
        CompoundTag tag = parser.compound();
        parser.skip();
        if (parser.pos != text.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at: " + pos);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        char c = peek();
        if (c == '{') {
            return compound();
        }
        if (c == '[') {
            return list();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(quoted());
        }
        return primitive(word());
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skip();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            skip();
            String key = peek() == '"' || peek() == '\'' ? quoted() : word();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            expect(':');
            tag.put(key, value());
            skip();
            if (peek() == ',') {
                pos++;
            } else {
                expect('}');
                return tag;
            }
        }
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        // Elements are narrowed from any number type, where Minecraft rejects elements of another
        // type; a non-numeric element throws ClassCastException here instead of a syntax error.
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "IBL".indexOf(peek()) >= 0) {
            char type = peek();
            pos += 2;
            List<Tag> values = elements();
            switch (type) {
                case 'I' -> {
                    int[] data = new int[values.size()];
                    for (int i = 0; i < data.length; i++) data[i] = ((NumericTag) values.get(i)).getAsInt();
                    return new IntArrayTag(data);
                }
                case 'B' -> {
                    byte[] data = new byte[values.size()];
                    for (int i = 0; i < data.length; i++) data[i] = ((NumericTag) values.get(i)).getAsByte();
                    return new ByteArrayTag(data);
                }
                default -> {
                    long[] data = new long[values.size()];
                    for (int i = 0; i < data.length; i++) data[i] = ((NumericTag) values.get(i)).getAsLong();
                    return new LongArrayTag(data);
                }
            }
        }
        ListTag list = new ListTag();
        list.addAll(elements());
        return list;
    }

    private List<Tag> elements() throws CommandSyntaxException {
        List<Tag> values = new ArrayList<>();
        skip();
        if (peek() == ']') {
            pos++;
            return values;
        }
        while (true) {
            values.add(value());
            skip();
            if (peek() == ',') {
                pos++;
            } else {
                expect(']');
                return values;
            }
        }
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            // Any character after a backslash is kept as is, where Minecraft's reader rejects
            // escapes it does not know.
            if (c == '\\' && pos < text.length()) {
                out.append(text.charAt(pos++));
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String word() {
        int start = pos;
        // Character.isLetterOrDigit also admits non-ASCII letters and digits, which Minecraft's
        // unquoted strings do not.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._+-".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private Tag primitive(String word) throws CommandSyntaxException {
        if (word.isEmpty()) {
            throw error("Expected value");
        }
        if (word.equals("true") || word.equals("false")) {
            return ByteTag.valueOf(word.equals("true"));
        }
        // Java's parse methods accept words such as NaNd or Infinityf as numbers, where
        // Minecraft's number patterns leave them as strings.
        try {
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String number = word.substring(0, word.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(number));
                case 's': return ShortTag.valueOf(Short.parseShort(number));
                case 'l': return LongTag.valueOf(Long.parseLong(number));
                case 'f': return FloatTag.valueOf(Float.parseFloat(number));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(number));
                default:
                    return word.contains(".") ? DoubleTag.valueOf(Double.parseDouble(word)) : IntTag.valueOf(Integer.parseInt(word));
            }
        } catch (NumberFormatException notNumber) {
            return StringTag.valueOf(word);
        }
    }
}
