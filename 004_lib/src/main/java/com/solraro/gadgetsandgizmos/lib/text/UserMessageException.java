/*
 * Carries a display component through an IllegalArgumentException so LocalizedText.message can
 * recover it; the plain message is the translation key when present.
 */
package com.solraro.gadgetsandgizmos.lib.text;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Carries Minecraft display text through normal Java failure paths.
 */
public final class UserMessageException extends IllegalArgumentException {
    private final Component message;

    public UserMessageException(Component message) {
        super(message.getContents() instanceof TranslatableContents contents
            ? contents.getKey()
            : message.toString());
        // Copies on entry and on each read keep the stored text unchanged by holders.
        this.message = message.copy();
    }

    public Component component() {
        return message.copy();
    }
}
