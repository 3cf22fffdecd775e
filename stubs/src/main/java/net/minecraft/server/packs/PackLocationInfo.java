// Stand-in for Minecraft: where a pack comes from, written from this project's calls; not the real API.
package net.minecraft.server.packs;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackSource;

public record PackLocationInfo(String id, Component title, PackSource source, Optional<Object> knownPackInfo) {
}
