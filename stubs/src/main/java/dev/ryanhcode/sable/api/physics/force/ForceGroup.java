// Stand-in for Sable: a named group of forces on a body (thrust, lift, drag), written from this project's calls; not the real API.
package dev.ryanhcode.sable.api.physics.force;

import net.minecraft.resources.ResourceLocation;

public record ForceGroup(ResourceLocation id) {
}
