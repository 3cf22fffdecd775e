// Stand-in for NeoForge: the extra per-face data of a model element (colour, light, ambient occlusion), written from this project's calls; not the real API.
package net.neoforged.neoforge.client.model;

public record ExtraFaceData(int color, int blockLight, int skyLight, boolean ambientOcclusion) {
    public static final ExtraFaceData DEFAULT = new ExtraFaceData(0xFFFFFFFF, 0, 0, true);
}
