// Stand-in for Minecraft: how a structure is placed (mirror, rotation, ignored entities); plain here, written from this project's calls; not the real API.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
