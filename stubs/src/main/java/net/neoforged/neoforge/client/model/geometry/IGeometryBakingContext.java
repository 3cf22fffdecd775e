// Stand-in for NeoForge: what a custom geometry is baked with (root transform, item transforms), written from this project's calls; not the real API.
package net.neoforged.neoforge.client.model.geometry;

import com.mojang.math.Transformation;
import net.minecraft.client.renderer.block.model.ItemTransforms;

public interface IGeometryBakingContext {
    Transformation getRootTransform();

    ItemTransforms getTransforms();
}
