/*
 * Changes how a track curve between two coaster anchors is drawn, using style and colour settings
 * kept in the anchor block entity's persistent data. While the nested curve visual is being built,
 * redirectFlatChunk swaps each flat-chunk model for the style's replacement. After the constructor
 * finishes, onInitComplete deletes, recolours, skips or flips the instances the constructor
 * created. Both methods reach the block entity and the connection through reflection, and both use
 * resolveStyleTagForConnection to pick a per-connection tag or the root tag. Any thrown error is
 * swallowed, so the curve keeps its unmodified models or whatever changes were already applied.
 */
package top.weldetix.coasterssimulatedextratypes.mixin;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.foundation.render.SpecialModels;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.silvergold.simulatedcoasters.client.track.AnchorPeerTrackCurveVisual;
import dev.silvergold.simulatedcoasters.client.track.bent.BentRailInstance;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targets the nested BezierTrackVisual by its binary name. remap = false keeps the target and
 * member names as written instead of mapping them.
 */
@Mixin(targets = "dev.silvergold.simulatedcoasters.client.track.AnchorPeerTrackCurveVisual$BezierTrackVisual", remap = false)
public class AnchorPeerTrackCurveVisualMixin {

        /**
         * Shadowed instance fields of the target. onInitComplete runs at the constructor's tail,
         * so these hold the instances the constructor built, or null where it built none.
         */
        @Shadow private TransformedInstance[] ties;
        @Shadow private BentRailInstance[] bentCenterBeam;

        /**
         * Junction plates and girders. When girders are hidden, all four are deleted and set to
         * null. A custom girder style deletes only the two plates.
         */
        @Shadow private TransformedInstance junctionPlate0;
        @Shadow private TransformedInstance junctionPlate1;
        @Shadow private TransformedInstance[] junctionGirder0;
        @Shadow private TransformedInstance[] junctionGirder1;

        /**
         * Left and right bent rails. Only bentRight is recoloured here, with the second rail
         * colour.
         */
        @Shadow private BentRailInstance[] bentLeft;
        @Shadow private BentRailInstance[] bentRight;

        /**
         * Finds the tag that holds this connection's style, trying keys in CoasterConnections
         * before the root tag. With endpoint positions whose asLong values are A and B, it tries
         * "A_B", then "B_A", then "B" alone, then "A" alone, and the first key present wins. If
         * none matches or there is no map, the root tag is returned only when it has Style,
         * CoasterStyle, BeamColor or CoasterBeamColor, and otherwise null. A null block entity,
         * null data or any thrown error also gives null.
         */
        private CompoundTag resolveStyleTagForConnection(BlockEntity be, BezierConnection bc) {

                if (be == null) return null;
                try {

                        CompoundTag rootTag = be.getPersistentData();
                        if (rootTag == null) return null;

                        if (rootTag.contains("CoasterConnections")) {

                                CompoundTag connectionsMap = rootTag.getCompound("CoasterConnections");

                                // A null connection or null bePositions skips the map and goes
                                // straight to the root-tag check.
                                if (bc != null && bc.bePositions != null) {

                                        BlockPos posA = bc.bePositions.getFirst();
                                        BlockPos posB = bc.bePositions.getSecond();
                                        if (posA != null && posB != null) {

                                                String keyA = posA.asLong() + "_" + posB.asLong();

                                                if (connectionsMap.contains(keyA)) {
                                                        return connectionsMap.getCompound(keyA);
                                                } else {

                                                        String keyB = posB.asLong() + "_" + posA.asLong();

                                                        if (connectionsMap.contains(keyB)) {
                                                                return connectionsMap.getCompound(keyB);
                                                        } else {

                                                                String singleB = "" + posB.asLong();

                                                                if (connectionsMap.contains(singleB)) {
                                                                        return connectionsMap.getCompound(singleB);
                                                                } else {

                                                                        String singleA = "" + posA.asLong();

                                                                        if (connectionsMap.contains(singleA)) {
                                                                                return connectionsMap.getCompound(singleA);
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }

                        if (rootTag.contains("Style") || rootTag.contains("CoasterStyle") || rootTag.contains("BeamColor") || rootTag.contains("CoasterBeamColor")) {

                                return rootTag;

                        } else {
                                return null;
                        }

                } catch (Throwable e) {
                        return null;
                }
        }

        /**
         * Reads the declared field named connection from this instance's runtime class by
         * reflection. Returns null if the field is missing, unreadable or not a BezierConnection.
         */
        private BezierConnection getBezierConnection() {

                try {
                        java.lang.reflect.Field connField = this.getClass().getDeclaredField("connection");
                        connField.setAccessible(true);
                        Object obj = connField.get(this);

                        if (obj instanceof BezierConnection bc) {
                                return bc;
                        } else {
                                return null;
                        }
                } catch (Throwable e) {
                }
                return null;
        }

        /**
         * Replaces each SpecialModels.flatChunk call inside the visual's constructor; require = 0
         * lets the mixin apply even if no such call is found. The result is a flat chunk of the
         * style's replacement model when one applies, and otherwise of the model the constructor
         * asked for, so the call behaves as before when no style is set.
         */
        @Redirect(method = "<init>", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/foundation/render/SpecialModels;flatChunk(Ldev/engine_room/flywheel/lib/model/baked/PartialModel;)Ldev/engine_room/flywheel/api/model/Model;"), require = 0)
        private Model redirectFlatChunk(PartialModel partialModel) {

                try {

                        // this$0 holds the enclosing AnchorPeerTrackCurveVisual of this
                        // inner-class instance. Its private blockEntity field gives the anchor
                        // whose data is read.
                        java.lang.reflect.Field outerField = this.getClass().getDeclaredField("this$0");
                        outerField.setAccessible(true);
                        Object outerObj = outerField.get(this);

                        if (outerObj instanceof AnchorPeerTrackCurveVisual outerVisual) {

                                java.lang.reflect.Field beField = AnchorPeerTrackCurveVisual.class.getDeclaredField("blockEntity");
                                beField.setAccessible(true);
                                Object beObj = beField.get(outerVisual);

                                if (beObj instanceof BlockEntity be) {

                                        // If the connection cannot be read, bc is null and only
                                        // the root-tag fallback in resolveStyleTagForConnection
                                        // can supply a style.
                                        BezierConnection bc = getBezierConnection();

                                        CompoundTag tag = resolveStyleTagForConnection(be, bc);

                                        if (tag != null) {

                                                // Style is preferred over CoasterStyle. A missing
                                                // key reads as an empty string, which keeps the
                                                // original model.
                                                String style = tag.contains("Style") ? tag.getString("Style") : tag.getString("CoasterStyle");

                                                if (!style.isEmpty()) {

                                                        // MyTrackModels decides per style and original
                                                        // model. A null answer means this model has no
                                                        // replacement, and the call falls through to the
                                                        // original.
                                                        PartialModel replacement = top.weldetix.coasterssimulatedextratypes.MyTrackModels.getReplacementModel(style, partialModel);
                                                        if (replacement != null) {
                                                                return SpecialModels.flatChunk(replacement);
                                                        }
                                                }
                                        }
                                }

                        }
                } catch (Throwable e) {
                }
                return SpecialModels.flatChunk(partialModel);
        }

        /**
         * Runs at the constructor's tail, after the instances exist, so it can delete or recolour
         * them. It receives the constructor's arguments; bc is used directly, and the reflective
         * lookup is only a fallback when bc is null.
         */
        @Inject(method = "<init>", at = @At("TAIL"))
        private void onInitComplete(AnchorPeerTrackCurveVisual outer, BlockPos peerKey, BezierConnection bc, CallbackInfo ci) {

                try {

                        java.lang.reflect.Field beField = AnchorPeerTrackCurveVisual.class.getDeclaredField("blockEntity");
                        beField.setAccessible(true);
                        Object beObj = beField.get(outer);

                        if (beObj instanceof BlockEntity be) {
                                BezierConnection targetBc = (bc != null) ? bc : getBezierConnection();
                                CompoundTag tag = resolveStyleTagForConnection(be, targetBc);

                                // Girder colour, style and visibility below are read from this
                                // root data through MyTrackModels, not from the resolved
                                // connection tag. All connections resolved on this block entity
                                // therefore share them.
                                CompoundTag rootTag = be.getPersistentData();

                                if (rootTag != null) {

                                        // Colours are ints in ARGB order, and 0 means unset. With
                                        // no tag, all of them stay 0.
                                        int baseColorArgb = 0;
                                        int railColorArgb = 0;
                                        if (tag != null) {

                                                // Base and rail colours prefer the plain key over
                                                // the Coaster-prefixed one.
                                                baseColorArgb = tag.contains("BeamColor") ? tag.getInt("BeamColor")
                                                                : (tag.contains("CoasterBeamColor") ? tag.getInt("CoasterBeamColor") : 0);

                                                railColorArgb = tag.contains("RailColor") ? tag.getInt("RailColor")
                                                                : (tag.contains("CoasterRailColor") ? tag.getInt("CoasterRailColor") : 0);
                                        }

                                        int tieColorArgb = 0;
                                        int rail2ColorArgb = 0;

                                        if (tag != null) {
                                                // Tie and second-rail colours default to the base
                                                // and rail colours. For example, a tag with only
                                                // BeamColor leaves tieColorArgb equal to it, so tie
                                                // recolouring below is skipped.
                                                tieColorArgb = tag.contains("TieColor") ? tag.getInt("TieColor") : baseColorArgb;

                                                rail2ColorArgb = tag.contains("Rail2Color") ? tag.getInt("Rail2Color") : railColorArgb;
                                        }

                                        boolean useTieSkip = false;
                                        boolean useReverseTieDir = false;

                                        if (tag != null) {

                                                // Missing flags read as false.
                                                useTieSkip = tag.contains("UseTieSkip") ? tag.getBoolean("UseTieSkip") : false;

                                                useReverseTieDir = tag.contains("UseReverseTieDir") ? tag.getBoolean("UseReverseTieDir") : false;
                                        }

                                        int girderColorArgb = top.weldetix.coasterssimulatedextratypes.MyTrackModels.getGirderColorFromTag(rootTag);

                                        // style defaults to an empty string when no tag is found
                                        String style = "";
                                        if (tag != null) {
                                                style = tag.contains("Style") ? tag.getString("Style") : (tag.contains("CoasterStyle") ? tag.getString("CoasterStyle") : "");
                                        }

                                        String girderStyle = top.weldetix.coasterssimulatedextratypes.MyTrackModels.getGirderStyleFromTag(rootTag);

                                        boolean hideGirder = top.weldetix.coasterssimulatedextratypes.MyTrackModels.getGirderInvisibleFromTag(rootTag);

                                        // Any style whose name starts with support hides the
                                        // girders, whatever the stored girder visibility says.
                                        if (style.startsWith("support")) {
                                                hideGirder = true;
                                        }

                                        // These two styles always skip every other tie, even when
                                        // UseTieSkip is false.
                                        if ((style.equals("schwarzkopf_loop_truss") || style.equals("rmc_steel_lifthill"))) useTieSkip = true;

                                        boolean hasCustomGirderModel = false;

                                        // Any non-empty girder style other than default (in any
                                        // case) counts as a custom girder model. This makes the
                                        // plates below be removed instead of coloured.
                                        if (!girderStyle.isEmpty() && !girderStyle.equalsIgnoreCase("default")) hasCustomGirderModel = true;

                                        // Deletes girders and plates and clears the fields, so no
                                        // field still refers to a deleted instance.
                                        if (hideGirder) {

                                                if (junctionGirder0 != null) {
                                                        for (var i : junctionGirder0) if (i != null) i.delete();
                                                        junctionGirder0 = null;
                                                }

                                                if (junctionGirder1 != null) {

                                                        for (var i : junctionGirder1) if (i != null) i.delete();
                                                        junctionGirder1 = null;
                                                }

                                                if (junctionPlate0 != null) {
                                                        junctionPlate0.delete();
                                                        junctionPlate0 = null;
                                                }

                                                if (junctionPlate1 != null) {
                                                        junctionPlate1.delete();
                                                        junctionPlate1 = null;
                                                }

                                        } else {

                                                if (hasCustomGirderModel) {

                                                        if (junctionPlate0 != null) {
                                                                junctionPlate0.delete();
                                                                junctionPlate0 = null;
                                                        }

                                                        if (junctionPlate1 != null) {
                                                                junctionPlate1.delete();
                                                                junctionPlate1 = null;
                                                        }

                                                } else {

                                                        // Plates are coloured only when both exist and a
                                                        // girder colour is set. A zero girder colour leaves
                                                        // them as built.
                                                        if (junctionPlate0 != null && junctionPlate1 != null && girderColorArgb != 0) {

                                                                // An alpha byte of 0 is read as fully opaque. So an
                                                                // RGB-only value like 0x00FF8000 becomes alpha 255,
                                                                // red 0xFF, green 0x80 and blue 0x00.
                                                                byte gA = (byte)(((girderColorArgb >> 24) & 0xFF) == 0 ? 255 : ((girderColorArgb >> 24) & 0xFF));
                                                                byte gR = (byte)((girderColorArgb >> 16) & 0xFF);
                                                                byte gG = (byte)((girderColorArgb >> 8) & 0xFF);
                                                                byte gB = (byte)(girderColorArgb & 0xFF);
                                                                junctionPlate0.color(gR, gG, gB, gA).setChanged();
                                                                junctionPlate1.color(gR, gG, gB, gA).setChanged();

                                                        }
                                                }

                                                // Girder instances are coloured whenever a girder
                                                // style is set, whatever the colour. With
                                                // girderColorArgb 0, the bytes become red 0, green
                                                // 0, blue 0 and alpha 255.
                                                if (girderStyle != null && !girderStyle.isEmpty() && (junctionGirder0 != null || junctionGirder1 != null)) {

                                                        byte gA = (byte)(((girderColorArgb >> 24) & 0xFF) == 0 ? 255 : ((girderColorArgb >> 24) & 0xFF));
                                                        byte gR = (byte)((girderColorArgb >> 16) & 0xFF);
                                                        byte gG = (byte)((girderColorArgb >> 8) & 0xFF);
                                                        byte gB = (byte)(girderColorArgb & 0xFF);

                                                        if (junctionGirder0 != null) {
                                                                for (var inst : junctionGirder0)
                                                                        if (inst != null) inst.color(gR, gG, gB, gA).setChanged();
                                                        }

                                                        if (junctionGirder1 != null) {
                                                                for (var inst : junctionGirder1)
                                                                        if (inst != null) inst.color(gR, gG, gB, gA).setChanged();
                                                        }

                                                }
                                        }

                                        // Beam, tie and rail changes apply only when the
                                        // connection has a style. Colours stored without a style
                                        // are not applied here.
                                        if (style != null && !style.isEmpty()) {

                                                // Base and tie colours are split into bytes the same
                                                // way, with a zero alpha read as 255.
                                                byte alpha = (byte)(((baseColorArgb >> 24) & 0xFF) == 0 ? 255 : ((baseColorArgb >> 24) & 0xFF));
                                                byte red = (byte)((baseColorArgb >> 16) & 0xFF);
                                                byte green = (byte)((baseColorArgb >> 8) & 0xFF);
                                                byte blue = (byte)(baseColorArgb & 0xFF);

                                                byte tie_alpha = (byte)(((tieColorArgb >> 24) & 0xFF) == 0 ? 255 : ((tieColorArgb >> 24) & 0xFF));
                                                byte tie_red = (byte)((tieColorArgb >> 16) & 0xFF);
                                                byte tie_green = (byte)((tieColorArgb >> 8) & 0xFF);
                                                byte tie_blue = (byte)(tieColorArgb & 0xFF);

                                                // The centre beam keeps its built colour when no
                                                // base colour is set.
                                                if (bentCenterBeam != null && baseColorArgb != 0) {

                                                        for (BentRailInstance beamInstance : bentCenterBeam) {
                                                                if (beamInstance != null) beamInstance.color(red, green, blue, alpha).setChanged();
                                                        }
                                                }

                                                if (ties != null) {

                                                        // Ties are only touched when they need a different
                                                        // colour, tie skipping is on or they are reversed.
                                                        if (tieColorArgb != baseColorArgb || useTieSkip || useReverseTieDir) {
                                                                // The index counts every slot, null ones included.
                                                                // With six ties, the ones at 1, 3 and 5 are deleted
                                                                // when skipping, and 0, 2 and 4 remain.
                                                                int i = -1;

                                                                for (TransformedInstance tieInstance : ties) {

                                                                        i++;
                                                                        if (tieInstance != null) {

                                                                                // Odd-indexed ties are deleted when skipping. The
                                                                                // rest are recoloured only if the tie colour differs
                                                                                // from the base, and flipped only if reversal is on.
                                                                                if (useTieSkip && ((i & 1) == 1)) {
                                                                                        tieInstance.delete();
                                                                                } else {

                                                                                        if (tieColorArgb != baseColorArgb) tieInstance.color(tie_red, tie_green, tie_blue, tie_alpha).setChanged();
                                                                                        if (useReverseTieDir) {

                                                                                                // Reversal turns the tie half a turn (π radians)
                                                                                                // about the vertical axis around its centre, then
                                                                                                // moves it 0.5 along z.
                                                                                                tieInstance.rotateCentered((float)Math.PI, Direction.UP);
                                                                                                tieInstance.translate(0, 0, 0.5f);
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                        }
                                                }

                                                // flipped is fixed at false, so bentList is always
                                                // bentRight and bentLeft is never recoloured here.
                                                boolean flipped = false;

                                                BentRailInstance[] bentList = flipped ? bentLeft : bentRight;

                                                // The right rails get the second rail colour only
                                                // when it differs from the first. When the two
                                                // match, nothing is done here.
                                                if (bentList != null && rail2ColorArgb != railColorArgb) {

                                                        // Same byte split as the other colours, with a zero
                                                        // alpha read as 255.
                                                        byte r_alpha = (byte)(((rail2ColorArgb >> 24) & 0xFF) == 0 ? 255 : ((rail2ColorArgb >> 24) & 0xFF));
                                                        byte r_red = (byte)((rail2ColorArgb >> 16) & 0xFF);
                                                        byte r_green = (byte)((rail2ColorArgb >> 8) & 0xFF);
                                                        byte r_blue = (byte)(rail2ColorArgb & 0xFF);

                                                        for (BentRailInstance rail : bentList) {
                                                                if (rail != null) rail.color(r_red, r_green, r_blue, r_alpha).setChanged();
                                                        }

                                                }

                                        }
                                }
                        }
                } catch (Throwable e) {
                }
        }
}
