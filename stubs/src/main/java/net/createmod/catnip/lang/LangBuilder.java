// Stand-in for Catnip: a chat line built from a mod's lang keys, written from this project's calls; not the real API.
package net.createmod.catnip.lang;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

public class LangBuilder {
    private final String namespace;
    private MutableComponent component;

    public LangBuilder(String namespace) {
        this.namespace = namespace;
    }

    private LangBuilder add(MutableComponent part) {
        component = component == null ? part : component.append(part);
        return this;
    }

    /** Adds the translation of namespace.key. */
    public LangBuilder translate(String key, Object... args) {
        return add(Component.translatable(namespace + "." + key, args));
    }

    public LangBuilder text(String text) {
        return add(Component.literal(text));
    }

    public LangBuilder style(ChatFormatting format) {
        component = component().withStyle(format);
        return this;
    }

    public MutableComponent component() {
        return component == null ? Component.literal("") : component;
    }

    public String string() {
        return component().getString();
    }

    /** Shows the line above the player's hotbar. */
    public void sendStatus(Player player) {
        player.displayClientMessage(component(), true);
    }

    public LangBuilder add(net.minecraft.network.chat.Component part) {
        return add(part.copy());
    }

    public LangBuilder add(LangBuilder other) {
        return add(other.component().copy());
    }

    /** Adds the line to a goggle tooltip. */
    public void forGoggles(java.util.List<? super MutableComponent> tooltip) {
        forGoggles(tooltip, 0);
    }

    /** Adds the line to a goggle tooltip, indented by the given steps. */
    public void forGoggles(java.util.List<? super MutableComponent> tooltip, int indents) {
        tooltip.add(Component.literal(" ".repeat(4 + indents)).append(component()));
    }
    /** Appends the built line to a tooltip. */
    public void addTo(java.util.List<? super MutableComponent> tooltip) {
        tooltip.add(component());
    }
}
