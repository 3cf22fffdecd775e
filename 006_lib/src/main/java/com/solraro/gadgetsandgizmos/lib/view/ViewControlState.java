package com.solraro.gadgetsandgizmos.lib.view;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * The settings a controller can change on a view source: rig mode, field of view, flashlight and
 * the tracking toggles. The tag form is what scene streams and graph frames carry.
 */
public record ViewControlState(ViewRig.Mode mode, double fov, boolean flashlight, boolean autoTracking, boolean lockTarget) {
    public ViewControlState {
        mode = mode == null ? ViewRig.Mode.LOCKED : mode;
        fov = Double.isFinite(fov) ? Math.clamp(fov, ViewRig.MIN_FOV, ViewRig.MAX_FOV) : 70.0;
    }

    /** Without tracking and target lock. */
    public ViewControlState(ViewRig.Mode mode, double fov, boolean flashlight) {
        this(mode, fov, flashlight, false, false);
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Mode", mode.name());
        tag.putDouble("Fov", fov);
        tag.putBoolean("Flashlight", flashlight);
        tag.putBoolean("AutoTracking", autoTracking);
        tag.putBoolean("LockTarget", lockTarget);
        return tag;
    }

    /** An absent or unknown mode reads as LOCKED and an absent fov as 70. */
    public static ViewControlState fromTag(CompoundTag tag) {
        ViewRig.Mode mode = ViewRig.Mode.LOCKED;
        try {
            mode = ViewRig.Mode.valueOf(tag.getString("Mode").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
        }
        return new ViewControlState(mode, tag.contains("Fov", Tag.TAG_DOUBLE) ? tag.getDouble("Fov") : 70.0,
                tag.getBoolean("Flashlight"), tag.getBoolean("AutoTracking"), tag.getBoolean("LockTarget"));
    }
}
