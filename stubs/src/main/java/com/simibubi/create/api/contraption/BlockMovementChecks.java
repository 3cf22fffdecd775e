// Stand-in for Create: the checks that decide which blocks a contraption takes and how, written from this project's calls; not the real API.
package com.simibubi.create.api.contraption;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Registered checks are asked last-registered first; the first that is not PASS decides. */
public final class BlockMovementChecks {
    public enum CheckResult {
        SUCCESS, FAIL, PASS;
    }

    @FunctionalInterface
    public interface AllowedCheck {
        CheckResult isMovementAllowed(BlockState state, Level level, BlockPos pos);
    }

    @FunctionalInterface
    public interface NecessaryCheck {
        CheckResult isMovementNecessary(BlockState state, Level level, BlockPos pos);
    }

    @FunctionalInterface
    public interface BrittleCheck {
        CheckResult isBrittle(BlockState state);
    }

    @FunctionalInterface
    public interface AttachedCheck {
        CheckResult isBlockAttachedTowards(BlockState state, Level level, BlockPos pos, Direction direction);
    }

    private static final List<AllowedCheck> ALLOWED = new ArrayList<>();
    private static final List<NecessaryCheck> NECESSARY = new ArrayList<>();
    private static final List<BrittleCheck> BRITTLE = new ArrayList<>();
    private static final List<AttachedCheck> ATTACHED = new ArrayList<>();

    private BlockMovementChecks() {
    }

    public static void registerMovementAllowedCheck(AllowedCheck check) {
        ALLOWED.add(check);
    }

    public static void registerMovementNecessaryCheck(NecessaryCheck check) {
        NECESSARY.add(check);
    }

    public static void registerBrittleCheck(BrittleCheck check) {
        BRITTLE.add(check);
    }

    /** Plain default: every block may move. */
    public static boolean isMovementAllowed(BlockState state, Level level, BlockPos pos) {
        for (int i = ALLOWED.size() - 1; i >= 0; i--) {
            CheckResult r = ALLOWED.get(i).isMovementAllowed(state, level, pos);
            if (r != CheckResult.PASS) {
                return r == CheckResult.SUCCESS;
            }
        }
        return true;
    }

    /** Plain default: every block but air is taken. */
    public static boolean isMovementNecessary(BlockState state, Level level, BlockPos pos) {
        for (int i = NECESSARY.size() - 1; i >= 0; i--) {
            CheckResult r = NECESSARY.get(i).isMovementNecessary(state, level, pos);
            if (r != CheckResult.PASS) {
                return r == CheckResult.SUCCESS;
            }
        }
        // Create's fallback also leaves replaceable blocks, such as tall grass, behind; here any
        // block that is not air is taken.
        return !state.isAir();
    }

    /** Plain default: no block is brittle. */
    public static boolean isBrittle(BlockState state) {
        // Create's own fallback counts some blocks, such as beds and doors, as brittle; here a
        // block is brittle only when a registered check says so.
        for (int i = BRITTLE.size() - 1; i >= 0; i--) {
            CheckResult r = BRITTLE.get(i).isBrittle(state);
            if (r != CheckResult.PASS) {
                return r == CheckResult.SUCCESS;
            }
        }
        return false;
    }

    /** Plain default: no block hangs on another. */
    public static boolean isBlockAttachedTowards(BlockState state, Level level, BlockPos pos, Direction direction) {
        // Unlike Create, which has registerAttachedCheck, nothing here adds to ATTACHED, so the
        // loop never runs and the result is false.
        for (int i = ATTACHED.size() - 1; i >= 0; i--) {
            CheckResult r = ATTACHED.get(i).isBlockAttachedTowards(state, level, pos, direction);
            if (r != CheckResult.PASS) {
                return r == CheckResult.SUCCESS;
            }
        }
        return false;
    }
}
