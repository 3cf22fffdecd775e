/*
 * Lets Create fluid tanks grow wider than the stock limit and makes their windows cycle through
 * steadily wider panes. The controller's windowStage counts those steps. toggleWindows sends a
 * click to the controller. tryCycleWindowWidth then advances the stage and calls setWindows, which
 * rewrites the shape and StraightWindow property of every tank block in the multiblock to match
 * that stage. Two stages above the regular range choose rimmed layouts, write and read carry the
 * stage through saves and client packets, and removeController clears rimmed stages and straight
 * windows.
 */
package net.zalnefen.createbiggertanks.mixin;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.fluids.tank.BoilerData;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.zalnefen.createbiggertanks.Config;
import net.zalnefen.createbiggertanks.StraightWindow;
import net.zalnefen.createbiggertanks.WindowWidthAccess;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Implements WindowWidthAccess so that toggleWindows, run on any tank block, can call
 * tryCycleWindowWidth on the controller's entity through that interface.
 */
@Mixin(FluidTankBlockEntity.class)
public abstract class FluidTankBlockEntityMixin implements WindowWidthAccess {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static, so the width message is logged once for all tanks while the class is loaded, not
     * once per entity.
     */
    private static boolean createbiggertanks$loggedOnce = false;

    /**
     * NBT key that writeWindowStage stores windowStage under and readWindowStage restores it from.
     */
    private static final String WINDOW_STAGE_TAG = "BiggerTanksWindowStage";
    // Sentinel stages above every regular pane stage: fully open rim and slim rim
    private static final int OPEN_WINDOW_STAGE = Integer.MAX_VALUE;
    /**
     * Callers test stage >= SLIM_WINDOW_STAGE to detect either of the two special stages at once.
     */
    private static final int SLIM_WINDOW_STAGE = Integer.MAX_VALUE - 1;

    @Shadow protected boolean window;
    @Shadow protected int width;
    @Shadow protected int height;
    @Shadow protected BlockPos controller;
    @Shadow public BoilerData boiler;
    @Shadow public abstract void setWindows(boolean windows);
    @Shadow public abstract void sendData();

    /**
     * Pane step of this entity: 0 up to getMaximumWindowStage(width) for regular panes, or one of
     * the two special stages; tryCycleWindowWidth advances it and setWindows reads it.
     */
    private int createbiggertanks$windowStage;

    @Inject(
        method = "getMaxWidth",
        at = @At("HEAD"),
        cancellable = true
    )
    private void createbiggertanks$expandMaxWidth(CallbackInfoReturnable<Integer> cir) {
        // Returned at method head with the call cancelled, so Create's own width limit never
        // applies.
        int max = Config.getMaxTankWidth();
        if (!createbiggertanks$loggedOnce) {
            createbiggertanks$loggedOnce = true;
            LOGGER.info("[Bigger Tanks] Mixin active, fluid tank max width overridden to {}", max);
        }
        cir.setReturnValue(max);
    }

    @Inject(method = "setWindows", at = @At("HEAD"), cancellable = true)
    private void createbiggertanks$setWindowsForConfigurableTanks(boolean window, CallbackInfo ci) {
        // With width below 1 or no level, the method returns before cancelling, so Create's
        // original setWindows runs instead.
        int w = this.width;
        if (w < 1) return;
        BlockEntity self = (BlockEntity)(Object)this;
        Level level = self.getLevel();
        if (level == null) return;
        BlockPos origin = self.getBlockPos();
        // Stored before the loop so the flag matches the layout written below; with window false
        // every block falls through to PLAIN and NONE.
        this.window = window;

        // Walks the whole w×w×height box with this entity's position as its minimum corner; every
        // layer gets the same horizontal pattern, and non-tank blocks inside the box are skipped.
        for (int yOffset = 0; yOffset < this.height; yOffset++) {
            for (int xOffset = 0; xOffset < w; xOffset++) {
                for (int zOffset = 0; zOffset < w; zOffset++) {
                    BlockPos pos = origin.offset(xOffset, yOffset, zOffset);
                    BlockState blockState = level.getBlockState(pos);
                    if (!FluidTankBlock.isTank(blockState)) continue;

                    // Defaults for any position no case below matches, including interior blocks
                    // and every block when windows are off.
                    FluidTankBlock.Shape shape = FluidTankBlock.Shape.PLAIN;
                    StraightWindow straightWindow = StraightWindow.NONE;

                    // Either special stage selects the rimmed layout for all widths; SLIM and OPEN
                    // differ only at corners and on 1-wide tanks.
                    if (window && this.createbiggertanks$windowStage >= SLIM_WINDOW_STAGE) {
                        straightWindow = createbiggertanks$getRimmedWindow(
                            xOffset, zOffset, w,
                            this.createbiggertanks$windowStage == SLIM_WINDOW_STAGE
                        );
                    } else if (window) {
                        // Clamps a stage left over from a wider tank, e.g. stage 4 from a 4-wide
                        // tank becomes 2 once the tank is 3 wide.
                        int stage = Math.min(
                            this.createbiggertanks$windowStage,
                            createbiggertanks$getMaximumWindowStage(w)
                        );

                        // Width 1 always shows Create's stock window, since its maximum stage is
                        // 0.
                        if (w == 1) {
                            shape = FluidTankBlock.Shape.WINDOW;
                        } else if (w == 2) {
                            // Every block of a 2×2 tank is a corner: stage 0 uses Create's corner
                            // window shapes, stage 1 swaps them for the 8-pixel corner straight
                            // windows.
                            if (stage == 0) {
                                shape = createbiggertanks$getCornerShape(xOffset, zOffset, w);
                            } else {
                                straightWindow = createbiggertanks$getExpandedCornerWindow(xOffset, zOffset, w);
                            }
                        } else if (w == 3) {
                            if (stage == 0) {
                                // |x−z| == 1 picks the four edge-middle blocks (1,0), (0,1),
                                // (2,1), (1,2); corners and center stay plain.
                                if (Math.abs(xOffset - zOffset) == 1) {
                                    shape = FluidTankBlock.Shape.WINDOW;
                                }
                            } else {
                                // Stage 1 gives edge middles single-block panes and stage 2 gives
                                // them full panes; the center gets NONE.
                                straightWindow = createbiggertanks$getThreeByThreeEdgeWindow(xOffset, zOffset, stage == 1);
                                // At stage 2 the four corners open too, so the whole outer ring of
                                // the 3×3 is glazed.
                                if (
                                    stage == 2 && straightWindow == StraightWindow.NONE
                                        && (xOffset == 0 || xOffset == w - 1)
                                        && (zOffset == 0 || zOffset == w - 1)
                                ) {
                                    shape = createbiggertanks$getCornerShape(xOffset, zOffset, w);
                                }
                            }
                        } else {
                            // lo and hi are the middle wall offsets: equal for odd widths (5 → 2
                            // and 2), adjacent for even widths (4 → 1 and 2).
                            int lo = (w - 1) / 2;
                            int hi = w / 2;
                            boolean onNorth = zOffset == 0;
                            boolean onSouth = zOffset == w - 1;
                            boolean onWest = xOffset == 0;
                            boolean onEast = xOffset == w - 1;
                            boolean onCorner = (onNorth || onSouth) && (onWest || onEast);
                            // Corners open only at the final stage, e.g. stage 4 for width 4 or
                            // stage 6 for width 5.
                            boolean reachesCornerBlocks = stage == createbiggertanks$getMaximumWindowStage(w);

                            if (reachesCornerBlocks && onCorner) {
                                shape = createbiggertanks$getCornerShape(xOffset, zOffset, w);
                            } else if (stage > 0) {
                                if (onNorth && !onWest && !onEast) {
                                    straightWindow = createbiggertanks$getExpandedWindow(w, stage, xOffset, Direction.NORTH);
                                } else if (onSouth && !onWest && !onEast) {
                                    straightWindow = createbiggertanks$getExpandedWindow(w, stage, xOffset, Direction.SOUTH);
                                } else if (onWest && !onNorth && !onSouth) {
                                    straightWindow = createbiggertanks$getExpandedWindow(w, stage, zOffset, Direction.WEST);
                                } else if (onEast && !onNorth && !onSouth) {
                                    straightWindow = createbiggertanks$getExpandedWindow(w, stage, zOffset, Direction.EAST);
                                }
                            } else if (w % 2 != 0 && onNorth && !onWest && !onEast) {
                                if (xOffset == lo) shape = FluidTankBlock.Shape.WINDOW;
                            } else if (w % 2 != 0 && onSouth && !onWest && !onEast) {
                                if (xOffset == lo) shape = FluidTankBlock.Shape.WINDOW;
                            } else if (w % 2 != 0 && onWest && !onNorth && !onSouth) {
                                if (zOffset == lo) shape = FluidTankBlock.Shape.WINDOW;
                            } else if (w % 2 != 0 && onEast && !onNorth && !onSouth) {
                                if (zOffset == lo) shape = FluidTankBlock.Shape.WINDOW;
                            } else if (w % 2 == 0 && onNorth && !onWest && !onEast) {
                                if (xOffset == lo) straightWindow = StraightWindow.NORTH_RIGHT;
                                else if (xOffset == hi) straightWindow = StraightWindow.NORTH_LEFT;
                            } else if (w % 2 == 0 && onSouth && !onWest && !onEast) {
                                if (xOffset == lo) straightWindow = StraightWindow.SOUTH_LEFT;
                                else if (xOffset == hi) straightWindow = StraightWindow.SOUTH_RIGHT;
                            } else if (w % 2 == 0 && onWest && !onNorth && !onSouth) {
                                if (zOffset == lo) straightWindow = StraightWindow.WEST_LEFT;
                                else if (zOffset == hi) straightWindow = StraightWindow.WEST_RIGHT;
                            } else if (w % 2 == 0 && onEast && !onNorth && !onSouth) {
                                if (zOffset == lo) straightWindow = StraightWindow.EAST_RIGHT;
                                else if (zOffset == hi) straightWindow = StraightWindow.EAST_LEFT;
                            }
                        }
                    }

                    // Shape and straight window are set together so neither keeps a value from the
                    // previous stage.
                    level.setBlock(
                        pos,
                        blockState
                            .setValue(FluidTankBlock.SHAPE, shape)
                            .setValue(StraightWindow.PROPERTY, straightWindow),
                        22
                    );
                    // Asks the light engine to recheck each rewritten position after its shape
                    // changes.
                    level.getChunkSource().getLightEngine().checkBlock(pos);
                }
            }
        }

        // Cancelled only after every block is rewritten, so Create's own setWindows body never
        // runs on this path.
        ci.cancel();
    }

    @Inject(method = "removeController", at = @At("HEAD"))
    private void createbiggertanks$resetDetachedOpenWindow(boolean keepFluids, CallbackInfo ci) {
        Level level = ((BlockEntity)(Object)this).getLevel();
        if (level == null || level.isClientSide) return;

        // Server side only: a rimmed stage drops back to 0 when the controller is removed; regular
        // stages are kept.
        if (this.createbiggertanks$windowStage >= SLIM_WINDOW_STAGE) {
            this.createbiggertanks$windowStage = 0;
        }
    }

    @ModifyArg(
        method = "removeController",
        at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/world/level/Level;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"
        ),
        index = 1
    )
    private BlockState createbiggertanks$clearDetachedWindow(BlockState state) {
        // Applies to every Level.setBlock call inside removeController, so each block state it
        // writes loses its straight window.
        return state.setValue(StraightWindow.PROPERTY, StraightWindow.NONE);
    }

    @Inject(method = "toggleWindows", at = @At("HEAD"), cancellable = true)
    private void createbiggertanks$cycleWideTankWindows(CallbackInfo ci) {
        BlockEntity self = (BlockEntity)(Object)this;
        Level level = self.getLevel();
        // Uses the controller's entity when this block is not the controller; with no controller,
        // self as controller, or no level, the cycle runs on this entity.
        BlockEntity controllerEntity = (controller != null && !controller.equals(self.getBlockPos()) && level != null)
            ? level.getBlockEntity(controller)
            : self;

        // If the lookup yields null or an entity without the interface, or the cycle returns
        // false, nothing is cancelled and Create's original toggleWindows runs.
        if (controllerEntity instanceof WindowWidthAccess access) {
            if (access.createbiggertanks$tryCycleWindowWidth()) ci.cancel();
        } else {
            return;
        }
    }

    @Override
    public boolean createbiggertanks$tryCycleWindowWidth() {
        // False lets toggleWindows fall back to Create's own toggle.
        if (this.width < 1) return false;
        // An active boiler returns true without changing anything, so the click is swallowed and
        // the windows stay as they are.
        if (boiler.isActive()) return true;

        // Regular stages are clamped to the current width's maximum first, so a shrunken tank goes
        // on from its last valid step; the special stages skip the clamp.
        if (this.createbiggertanks$windowStage < SLIM_WINDOW_STAGE) {
            this.createbiggertanks$windowStage = Math.min(
                this.createbiggertanks$windowStage,
                createbiggertanks$getMaximumWindowStage(this.width)
            );
        }

        // Cycle order is off → 0 → 1 … max → SLIM → OPEN → off; for width 1, max is 0, so off → 0
        // → SLIM → OPEN → off.
        if (!this.window) {
            this.createbiggertanks$windowStage = 0;
            this.setWindows(true);
        } else if (this.createbiggertanks$windowStage == OPEN_WINDOW_STAGE) {
            this.createbiggertanks$windowStage = 0;
            this.setWindows(false);
        } else if (this.createbiggertanks$windowStage == SLIM_WINDOW_STAGE) {
            this.createbiggertanks$windowStage = OPEN_WINDOW_STAGE;
            this.setWindows(true);
        } else if (this.createbiggertanks$windowStage < createbiggertanks$getMaximumWindowStage(this.width)) {
            this.createbiggertanks$windowStage += 1;
            this.setWindows(true);
        } else {
            this.createbiggertanks$windowStage = SLIM_WINDOW_STAGE;
            this.setWindows(true);
        }

        ((BlockEntity)(Object)this).setChanged();
        // After setChanged marks the entity for saving, sendData pushes the new data, including
        // the stage from writeWindowStage, to clients; true tells toggleWindows to cancel.
        this.sendData();
        return true;
    }
    /**
     * Rimmed layout: every block in the footprint gets a straight window, center included. Corners
     * are tested before edges so they take precedence, and only corners and 1-wide tanks have SLIM
     * variants; edges and center use OPEN pieces in both modes.
     */
    private static StraightWindow createbiggertanks$getRimmedWindow(int x, int z, int w, boolean slim) {
        if (w == 1) return slim ? StraightWindow.SLIM_SINGLE : StraightWindow.OPEN;
        if (x == 0 && z == 0) return slim ? StraightWindow.SLIM_NW : StraightWindow.OPEN_NW;
        if (x == w - 1 && z == 0) return slim ? StraightWindow.SLIM_NE : StraightWindow.OPEN_NE;
        if (x == 0 && z == w - 1) return slim ? StraightWindow.SLIM_SW : StraightWindow.OPEN_SW;
        if (x == w - 1 && z == w - 1) return slim ? StraightWindow.SLIM_SE : StraightWindow.OPEN_SE;
        if (z == 0) return StraightWindow.OPEN_NORTH;
        if (z == w - 1) return StraightWindow.OPEN_SOUTH;
        if (x == 0) return StraightWindow.OPEN_WEST;
        if (x == w - 1) return StraightWindow.OPEN_EAST;
        return StraightWindow.OPEN_CENTER;
    }

    /**
     * Number of pane steps after stage 0: 0, 1, 2 for widths 1 to 3, then 2w−4, e.g. 4 for width 4
     * and 6 for width 5.
     */
    private static int createbiggertanks$getMaximumWindowStage(int tankWidth) {
        if (tankWidth == 1) return 0;
        if (tankWidth == 2) return 1;
        if (tankWidth == 3) return 2;
        return tankWidth * 2 - 4;
    }

    /**
     * Off-east counts as west and off-south as north, so callers pass only corner offsets.
     */
    private static FluidTankBlock.Shape createbiggertanks$getCornerShape(int xOffset, int zOffset, int tankWidth) {
        boolean east = xOffset == tankWidth - 1;
        boolean south = zOffset == tankWidth - 1;
        if (east) {
            return south ? FluidTankBlock.Shape.WINDOW_SE : FluidTankBlock.Shape.WINDOW_NE;
        }
        return south ? FluidTankBlock.Shape.WINDOW_SW : FluidTankBlock.Shape.WINDOW_NW;
    }

    /**
     * Same corner mapping as getCornerShape, returning the 8-pixel corner straight windows used at
     * stage 1 on 2-wide tanks.
     */
    private static StraightWindow createbiggertanks$getExpandedCornerWindow(int xOffset, int zOffset, int tankWidth) {
        boolean east = xOffset == tankWidth - 1;
        boolean south = zOffset == tankWidth - 1;
        if (east) {
            return south ? StraightWindow.CORNER_SE_8 : StraightWindow.CORNER_NE_8;
        }
        return south ? StraightWindow.CORNER_SW_8 : StraightWindow.CORNER_NW_8;
    }

    /**
     * Fixed to a 3×3 footprint: only the four edge middles get a pane, single-block or full
     * according to the flag.
     */
    private static StraightWindow createbiggertanks$getThreeByThreeEdgeWindow(int xOffset, int zOffset, boolean singleBlockWindow) {
        if (zOffset == 0 && xOffset == 1) return singleBlockWindow ? StraightWindow.NORTH_SINGLE_FULL : StraightWindow.NORTH_FULL;
        if (zOffset == 2 && xOffset == 1) return singleBlockWindow ? StraightWindow.SOUTH_SINGLE_FULL : StraightWindow.SOUTH_FULL;
        if (xOffset == 0 && zOffset == 1) return singleBlockWindow ? StraightWindow.WEST_SINGLE_FULL : StraightWindow.WEST_FULL;
        if (xOffset == 2 && zOffset == 1) return singleBlockWindow ? StraightWindow.EAST_SINGLE_FULL : StraightWindow.EAST_FULL;
        return StraightWindow.NONE;
    }

    private static StraightWindow createbiggertanks$getExpandedWindow(int tankWidth, int stage, int wallOffset, Direction face) {
        // Pane width in pixels, centered on the face: stage 1 → 16, stage 4 → 40.
        int paneWidth = 8 * (stage + 1);
        int min, max;
        int boundaryPixels;

        int lo = (tankWidth - 1) / 2;
        int hi = tankWidth / 2;

        // Even width: each half of the pane spreads outward from the seam between lo and hi.
        // Example, width 4 at stage 4: half 20, blocksPerHalf 2, min 0, max 3, boundary 4 pixels.
        if (tankWidth % 2 == 0) {
            int halfWidth = paneWidth / 2;
            // Ceiling division by 16 pixels per block.
            int blocksPerHalf = (halfWidth + 15) / 16;
            min = lo - blocksPerHalf + 1;
            max = hi + blocksPerHalf - 1;
            // Pixels on the outermost block, kept in 1..16 so an exact multiple of 16 yields a
            // full 16, not 0.
            boundaryPixels = ((halfWidth - 1) % 16) + 1;
        } else {
            // Odd width: block lo is fully glazed and the rest is split evenly to both sides; up
            // to 16 pixels only that center block shows a single-block pane.
            if (paneWidth <= 16) {
                return wallOffset == lo ? createbiggertanks$getSingleFullWindow(face) : StraightWindow.NONE;
            }
            // Example, width 5 at stage 2: pane 24, side 4, blocksPerSide 1, min 1, max 3,
            // boundary 4 pixels.
            int sideWidth = (paneWidth - 16) / 2;
            int blocksPerSide = (sideWidth + 15) / 16;
            min = lo - blocksPerSide;
            max = lo + blocksPerSide;
            boundaryPixels = ((sideWidth - 1) % 16) + 1;
        }

        // Offsets outside the span get nothing, the two ends get a partial pane, and offsets
        // between them are full.
        if (wallOffset < min || wallOffset > max) return StraightWindow.NONE;
        if (wallOffset == min || wallOffset == max) return createbiggertanks$getBoundaryWindow(face, wallOffset == min, boundaryPixels);
        return createbiggertanks$getFullWindow(face);
    }

    /**
     * Up and down have no wall pane, hence NONE.
     */
    private static StraightWindow createbiggertanks$getFullWindow(Direction face) {
        return switch (face) {
            case NORTH -> StraightWindow.NORTH_FULL;
            case SOUTH -> StraightWindow.SOUTH_FULL;
            case WEST -> StraightWindow.WEST_FULL;
            case EAST -> StraightWindow.EAST_FULL;
            default -> StraightWindow.NONE;
        };
    }

    private static StraightWindow createbiggertanks$getSingleFullWindow(Direction face) {
        return switch (face) {
            case NORTH -> StraightWindow.NORTH_SINGLE_FULL;
            case SOUTH -> StraightWindow.SOUTH_SINGLE_FULL;
            case WEST -> StraightWindow.WEST_SINGLE_FULL;
            case EAST -> StraightWindow.EAST_SINGLE_FULL;
            default -> StraightWindow.NONE;
        };
    }

    /**
     * minimumBoundary marks the low-offset end of the span; left and right swap per face, paired
     * the same way as the stage 0 half panes.
     */
    private static StraightWindow createbiggertanks$getBoundaryWindow(Direction face, boolean minimumBoundary, int pixels) {
        return switch (face) {
            case NORTH -> createbiggertanks$pickExpandedBoundary(
                minimumBoundary ? StraightWindow.NORTH_RIGHT_4 : StraightWindow.NORTH_LEFT_4,
                minimumBoundary ? StraightWindow.NORTH_RIGHT_8 : StraightWindow.NORTH_LEFT_8,
                minimumBoundary ? StraightWindow.NORTH_RIGHT_12 : StraightWindow.NORTH_LEFT_12,
                minimumBoundary ? StraightWindow.NORTH_RIGHT_16 : StraightWindow.NORTH_LEFT_16,
                pixels
            );
            case SOUTH -> createbiggertanks$pickExpandedBoundary(
                minimumBoundary ? StraightWindow.SOUTH_LEFT_4 : StraightWindow.SOUTH_RIGHT_4,
                minimumBoundary ? StraightWindow.SOUTH_LEFT_8 : StraightWindow.SOUTH_RIGHT_8,
                minimumBoundary ? StraightWindow.SOUTH_LEFT_12 : StraightWindow.SOUTH_RIGHT_12,
                minimumBoundary ? StraightWindow.SOUTH_LEFT_16 : StraightWindow.SOUTH_RIGHT_16,
                pixels
            );
            case WEST -> createbiggertanks$pickExpandedBoundary(
                minimumBoundary ? StraightWindow.WEST_LEFT_4 : StraightWindow.WEST_RIGHT_4,
                minimumBoundary ? StraightWindow.WEST_LEFT_8 : StraightWindow.WEST_RIGHT_8,
                minimumBoundary ? StraightWindow.WEST_LEFT_12 : StraightWindow.WEST_RIGHT_12,
                minimumBoundary ? StraightWindow.WEST_LEFT_16 : StraightWindow.WEST_RIGHT_16,
                pixels
            );
            case EAST -> createbiggertanks$pickExpandedBoundary(
                minimumBoundary ? StraightWindow.EAST_RIGHT_4 : StraightWindow.EAST_LEFT_4,
                minimumBoundary ? StraightWindow.EAST_RIGHT_8 : StraightWindow.EAST_LEFT_8,
                minimumBoundary ? StraightWindow.EAST_RIGHT_12 : StraightWindow.EAST_LEFT_12,
                minimumBoundary ? StraightWindow.EAST_RIGHT_16 : StraightWindow.EAST_LEFT_16,
                pixels
            );
            default -> StraightWindow.NONE;
        };
    }

    /**
     * Boundary widths are always 4 times a whole number within 1..16 (half pane 4(stage+1), side
     * 4(stage−1)), so the final branch means 16.
     */
    private static StraightWindow createbiggertanks$pickExpandedBoundary(StraightWindow four, StraightWindow eight, StraightWindow twelve, StraightWindow sixteen, int pixels) {
        return pixels == 4 ? four : pixels == 8 ? eight : pixels == 12 ? twelve : sixteen;
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void createbiggertanks$writeWindowStage(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Runs after Create's write for both saves and client packets, so clients receive the
        // stage as well.
        tag.putInt(WINDOW_STAGE_TAG, this.createbiggertanks$windowStage);
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void createbiggertanks$readWindowStage(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // A missing key reads as 0 and negatives are raised to 0; both special stages are positive
        // and survive the round trip.
        this.createbiggertanks$windowStage = Math.max(0, tag.getInt(WINDOW_STAGE_TAG));
    }
}
