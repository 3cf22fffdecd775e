// Stand-in for NeoForge: an enum whose constants have display names (config screens show them), written from this project's calls; not the real API.
package net.neoforged.neoforge.common;

import net.minecraft.network.chat.Component;

public interface TranslatableEnum {
    Component getTranslatedName();
}
