// Stand-in for NeoForge: a model made of several child models drawn one after another, written from this project's calls; not the real API.
package net.neoforged.neoforge.client.model;

import java.util.List;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class CompositeModel {
    /** The baked composite: its render passes are its children. */
    public static class Baked implements BakedModel {
        private final List<BakedModel> children;

        public Baked(List<BakedModel> children) {
            this.children = List.copyOf(children);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
            return children.stream().flatMap(child -> child.getQuads(state, side, rand).stream()).toList();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }

        @Override
        public boolean isGui3d() {
            return true;
        }

        @Override
        public boolean usesBlockLight() {
            return true;
        }

        @Override
        public boolean isCustomRenderer() {
            return false;
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            return children;
        }
    }
}
