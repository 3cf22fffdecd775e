// Stand-in for Minecraft: the pages of a book and quill, written from this project's calls; not the real API.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
}
