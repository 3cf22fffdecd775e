/*
 * Carries one controller input: pan and tilt limited to ±3, plus settings where -1 (or an empty
 * mode string) means "keep the previous value" and 0 or 1 sets a toggle. valid() screens the
 * values, settings() merges them onto a previous ViewControlState, and toTag and fromTag
 * round-trip the record through NBT.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.nbt.CompoundTag;

/** Controller input: pan, tilt and field of view plus mode and toggles; -1 keeps the previous setting. */
public record ViewControlInput(double pan, double tilt, double fov,
                               String mode, int flashlight, int autoTracking, int lockTarget) {

    /** Omitted tracking toggles keep the previous state. */
    public ViewControlInput(double pan, double tilt, double fov,
                            String mode, int flashlight) {
        // Passes -1 for autoTracking, then chains through the six-argument constructor, which adds
        // -1 for lockTarget.
        this(pan, tilt, fov, mode, flashlight, -1);
    }

    public ViewControlInput(double pan, double tilt, double fov,
                            String mode, int flashlight, int autoTracking) {
        // lockTarget defaults to -1, so settings() keeps the previous lock state.
        this(pan, tilt, fov, mode, flashlight, autoTracking, -1);
    }

    /**
     * Should pass before settings() is called, because settings() would throw on a null mode or an
     * unknown mode name. Example: fov 4.0 fails, fov -1 passes and keeps the old value, and fov 90
     * passes. A pan of 3.5 fails, and NaN or infinite pan, tilt or fov all fail isFinite.
     */
    public boolean valid() {
        return mode != null && Double.isFinite(pan) && Double.isFinite(tilt)
                && Double.isFinite(fov) && Math.abs(pan) <= 3 && Math.abs(tilt) <= 3
                && flashlight >= -1 && flashlight <= 1
                && autoTracking >= -1 && autoTracking <= 1
                && lockTarget >= -1 && lockTarget <= 1
                && (fov == -1 || (fov >= 5.0
                && fov <= 120.0)) && valid(mode);
    }

    /**
     * Builds each field separately: -1 or an empty mode copies the value from previous, otherwise
     * the input wins, and toggles map 1 to true and 0 to false. Example: flashlight 0 with
     * previous true gives false, and fov -1 with previous 70 gives 70.
     */
    public ViewControlState settings(ViewControlState previous) {
        return new ViewControlState(
                mode.isEmpty() ? previous.mode() : ViewRig.Mode.valueOf(mode),
                fov == -1 ? previous.fov() : fov,
                flashlight == -1 ? previous.flashlight() : flashlight == 1,
                autoTracking == -1 ? previous.autoTracking() : autoTracking == 1,
                lockTarget == -1 ? previous.lockTarget() : lockTarget == 1);
    }

    /**
     * Empty means keep the previous mode, so it counts as valid. Otherwise the name must match a
     * ViewRig.Mode constant exactly, because Enum.valueOf is case-sensitive.
     */
    private static boolean valid(String value) {
        if (value.isEmpty()) return true;
        try {
            ViewRig.Mode.valueOf(value);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Every field is written, including -1 placeholders, so fromTag rebuilds the same record.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("Pan", pan);
        tag.putDouble("Tilt", tilt);
        tag.putDouble("Fov", fov);
        tag.putString("Mode", mode);
        tag.putInt("Flashlight", flashlight);
        tag.putInt("AutoTracking", autoTracking);
        tag.putInt("LockTarget", lockTarget);
        return tag;
    }

    /**
     * Missing Fov or toggle keys become -1 and a missing Mode reads as the empty string, so each
     * means "keep". Missing Pan or Tilt read as 0.0. Values are not range-checked here, so run
     * valid() on the result.
     */
    public static ViewControlInput fromTag(CompoundTag tag) {
        return new ViewControlInput(tag.getDouble("Pan"), tag.getDouble("Tilt"),
                tag.contains("Fov") ? tag.getDouble("Fov") : -1,
                tag.getString("Mode"),
                tag.contains("Flashlight") ? tag.getInt("Flashlight") : -1,
                tag.contains("AutoTracking") ? tag.getInt("AutoTracking") : -1,
                tag.contains("LockTarget") ? tag.getInt("LockTarget") : -1);
    }
}
