/*
 * Overrides the anchor block entity's per-peer beam and rail colour getters using colours stored
 * in its persistent data. Each injection resolves a tag for the peer through resolveTagForPeer. It
 * then returns the stored colour's low 24 bits and cancels the original only if that tag has a
 * matching key. Unlike the curve visual's resolver, this one falls back to the root tag whenever
 * no connection key matches.
 */
package top.weldetix.coasterssimulatedextratypes.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity", remap = false)
public class CoasterAnchorPointBlockEntityMixin {

    /**
     * If the local position's asLong is L and the peer's is P, it tries "L_P", then "P_L", then
     * "P" alone, and finally returns the root tag. A null block entity or null persistent data
     * gives null. A null local position skips straight to the "P" key.
     */
    private CompoundTag resolveTagForPeer(BlockEntity be, BlockPos peerEndpoint) {

        if (be == null) {
            return null;
        } else {
            CompoundTag rootTag = be.getPersistentData();

            if (rootTag == null) {
                return null;
            } else {

                if (rootTag.contains("CoasterConnections")) {

                    CompoundTag connectionsMap = rootTag.getCompound("CoasterConnections");

                    if (peerEndpoint != null) {

                        BlockPos localPos = be.getBlockPos();

                        if (localPos != null) {

                            String keyA = localPos.asLong() + "_" + peerEndpoint.asLong();

                            if (connectionsMap.contains(keyA)) {
                                return connectionsMap.getCompound(keyA);
                            } else {

                                String keyB = peerEndpoint.asLong() + "_" + localPos.asLong();

                                if (connectionsMap.contains(keyB)) {
                                    return connectionsMap.getCompound(keyB);
                                }
                            }
                        }

                        String targetKey = "" + peerEndpoint.asLong();

                        if (connectionsMap.contains(targetKey)) {
                            return connectionsMap.getCompound(targetKey);
                        }
                    }
                }

                return rootTag;
            }
        }
    }

    /**
     * Runs at the head of the getter and may cancel it. BeamColor is preferred over
     * CoasterBeamColor.
     */
    @Inject(method = "getPeerCurveBeamDiffuseRgb", at = @At("HEAD"), cancellable = true, remap = false)
    private void overrideBeamDiffuseRgb(BlockPos peerEndpoint, CallbackInfoReturnable<Integer> cir) {

        BlockEntity be = (BlockEntity) (Object) this;

        CompoundTag tag = resolveTagForPeer(be, peerEndpoint);

        // When a resolved tag has a beam-colour key, the original getter is skipped. Without one
        // the original getter still runs.
        if (tag != null && (tag.contains("BeamColor") || tag.contains("CoasterBeamColor"))) {

            int customColor = 0;

            if (tag.contains("BeamColor")) customColor = tag.getInt("BeamColor");
            else if (tag.contains("CoasterBeamColor")) customColor = tag.getInt("CoasterBeamColor");

            // The mask drops the alpha byte; for example, 0x80FF0000 becomes 0x00FF0000.
            int rgb = customColor & 0x00FFFFFF;
            cir.setReturnValue(rgb);

        }

    }

    /**
     * Same flow as the beam override, reading RailColor before CoasterRailColor.
     */
    @Inject(method = "getPeerCurveRailDiffuseRgb", at = @At("HEAD"), cancellable = true, remap = false)
    private void overrideRailDiffuseRgb(BlockPos peerEndpoint, CallbackInfoReturnable<Integer> cir) {

        BlockEntity be = (BlockEntity) (Object) this;

        CompoundTag tag = resolveTagForPeer(be, peerEndpoint);

        if (tag != null) {
            // Like the beam getter, the original rail getter still runs unless a rail-colour key
            // exists.
            if (tag.contains("RailColor") || tag.contains("CoasterRailColor")) {
                int customColor = 0;
                if (tag.contains("RailColor")) customColor = tag.getInt("RailColor");
                else if (tag.contains("CoasterRailColor")) customColor = tag.getInt("CoasterRailColor");
                // The mask keeps only the RGB bytes, as for the beam colour.
                int rgb = customColor & 0x00FFFFFF;
                cir.setReturnValue(rgb);

            }
        }
    }
}
