// Stand-in for Sable: a named group of forces on a body (thrust, lift, drag), written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.resources.ResourceLocation;

public record ForceGroup(ResourceLocation id) {
    /** The group's display name (its translation key "force_group.NS.PATH"). */
    public net.minecraft.network.chat.Component name() {
        return net.minecraft.network.chat.Component.translatable("force_group." + id.getNamespace() + "." + id.getPath());
    }

    /** The colour force arrows of the group are drawn in (0xRRGGBB, taken from the id). */
    public int color() {
        return id.hashCode() & 0xFFFFFF;
    }
}
