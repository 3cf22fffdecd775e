// Stand-in for NeoForge: rewrites a baked quad, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.model;

@FunctionalInterface
public interface IQuadTransformer {
    net.minecraft.client.renderer.block.model.BakedQuad process(net.minecraft.client.renderer.block.model.BakedQuad quad);
}
