// Stand-in for Minecraft: a chat text that can be appended to and styled, written from this project's calls; not the real API.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent withStyle(ChatFormatting... formatting) {
        formats.addAll(List.of(formatting));
        return this;
    }

    public List<ChatFormatting> formats() {
        return formats;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : key);
        siblings.forEach(s -> out.append(s.getString()));
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.formats.addAll(formats);
        copy.color = color;
        return copy;
    }

    @Override
    public String toString() {
        return getString();
    }


    @Override
    public ComponentContents getContents() {
        return key != null ? new net.minecraft.network.chat.contents.TranslatableContents(key, null, args)
                : net.minecraft.network.chat.contents.PlainTextContents.create(text);
    }

    @Override
    public Style getStyle() {
        Style style = Style.EMPTY.applyFormats(formats.toArray(new ChatFormatting[0]));
        return color >= 0 ? style.withColor(color) : style;
    }

    public MutableComponent withStyle(Style style) {
        formats.addAll(style.formats());
        return this;
    }

    /** Replaces this text's style by the operator's answer for the current one. */
    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> update) {
        return setStyle(update.apply(getStyle()));
    }

    /** Own text in its own style (or the given one when it has none), then each sibling. */
    @Override
    public <T> java.util.Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        Style own = getStyle().isEmpty() ? style : getStyle();
        java.util.Optional<T> result = consumer.accept(own, text != null ? text : key);
        for (Component sibling : siblings) {
            if (result.isPresent()) {
                return result;
            }
            result = sibling.visit(consumer, own);
        }
        return result;
    }

    /** Replaces this text's own style. */
    public MutableComponent setStyle(Style style) {
        formats.clear();
        formats.addAll(style.formats());
        color = style.colorValue() == null ? -1 : style.colorValue();
        return this;
    }

    /** The same contents, without style or siblings. */
    public MutableComponent plainCopy() {
        return new MutableComponent(text, key, args);
    }

    public List<Component> getSiblings() {
        return siblings;
    }

    private int color = -1;

    /** Colours the text (0xRRGGBB); the stand-in keeps the colour and draws nothing. */
    public MutableComponent withColor(int color) {
        this.color = color & 0xFFFFFF;
        return this;
    }

    /** The colour given by withColor, or -1. */
    public int color() {
        return color;
    }
}
