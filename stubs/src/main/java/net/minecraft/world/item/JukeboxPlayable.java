// Stand-in for Minecraft: the jukebox song component of a record item, written from this project's calls; not the real API.
package net.minecraft.world.item;

public record JukeboxPlayable(EitherHolder<JukeboxSong> song, boolean showInTooltip) {
}
