package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Shared target-framing formulas for pointers and zoom hints. */
public final class ViewTargetFraming {
	private ViewTargetFraming() {}

	/** Returns the pan/tilt angles that make a rig originated at {@code pivot} look at {@code target}. */
	public static ViewRig.Angles aim(Vec3 pivot, Vec3 target, Quaterniondc mount, ViewRig.Orientation frame) {
		Vec3 d = target.subtract(pivot);
		// A target at the pivot gives no direction to normalize, so neutral angles are returned
		// instead of NaN.
		if (d.lengthSqr() < 1.0E-12) {
			return new ViewRig.Angles(.0, .0);
		}

		Vector3d local = new Vector3d(d.x, d.y, d.z).normalize();
		if (frame == ViewRig.Orientation.LOCAL) {
			// In LOCAL frame the angles are measured against the mount, so the world direction is
			// rotated into mount space first.
			mount.transformInverse(local);
		}

		// Yaw is zero when looking along -Z; for example, direction (-1,0,0) gives atan2(1,0) = 90
		// degrees.
		double yaw = Math.toDegrees(Math.atan2(-local.x, -local.z));
		// Clamping keeps asin defined when rounding pushes the normalized y slightly past ±1.
		double pitch = Math.toDegrees(Math.asin(Math.clamp(local.y, -1.0, 1.0)));
		// Returned tilt is offset by -90, so a level gaze gives -90 and straight up gives 0.
		return new ViewRig.Angles(yaw, pitch - 90.0);
	}

	/** Returns the vertical FOV that makes {@code bounds} fit inside a viewport of the given aspect ratio. */
	public static double fieldOfView(ViewPose pose, AABB bounds, double aspect) {
		// A non-finite or non-positive aspect falls back to a square viewport.
		double safeAspect = Double.isFinite(aspect) && aspect > 0.0 ? aspect : 1.0;
		double requiredSlope = 0.0;
		for (int i = 0; i < 8; i++) {
			Vec3 corner = new Vec3(
				(i & 1) == 0 ? bounds.minX : bounds.maxX,
				(i & 2) == 0 ? bounds.minY : bounds.maxY,
				(i & 4) == 0 ? bounds.minZ : bounds.maxZ);
			Vec3 from = corner.subtract(pose.position());
			Vector3d camera = pose.orientation().transformInverse(new Vector3d(from.x, from.y, from.z));
			// A corner on or behind the camera plane cannot be framed by any FOV, so the widest
			// allowed value is returned.
			if (camera.z >= -1.0E-6) {
				return 120.0;
			}
			double forward = -camera.z;
			// Dividing horizontal offset by aspect turns it into the vertical slope that would fit
			// it.
			requiredSlope = Math.max(requiredSlope,
				Math.max(Math.abs(camera.y), Math.abs(camera.x) / safeAspect) / forward);
		}
		// A 1.25 margin is applied; slope 0.4 becomes 0.5, giving 2*atan(0.5) ≈ 53.1 degrees, then
		// kept within 5..120.
		return Math.clamp(Math.toDegrees(2.0 * Math.atan(requiredSlope * 1.25)), 5.0, 120.0);
	}

	/** Returns {@code pose} with FOV widened, never tightened, to frame {@code bounds}. */
	public static ViewPose fit(ViewPose pose, AABB bounds, double aspect) {
		return new ViewPose(pose.position(), pose.orientation(), Math.max(pose.fov(), fieldOfView(pose, bounds, aspect)));
	}

	/** Serializes world bounds for a camera target. */
	public static CompoundTag boundsTag(AABB bounds) {
		CompoundTag root = new CompoundTag();
		root.putDouble("MinX", bounds.minX);
		root.putDouble("MinY", bounds.minY);
		root.putDouble("MinZ", bounds.minZ);
		root.putDouble("MaxX", bounds.maxX);
		root.putDouble("MaxY", bounds.maxY);
		root.putDouble("MaxZ", bounds.maxZ);
		return root;
	}

	/** Reads world bounds serialized by {@link #boundsTag(AABB)}. */
	@Nullable
	public static AABB boundsFromTag(CompoundTag root) {
		for (String key : new String[]{"MinX", "MinY", "MinZ", "MaxX", "MaxY", "MaxZ"}) {
			// A missing or non-finite coordinate yields null rather than a box built from default
			// values.
			if (!root.contains(key) || !Double.isFinite(root.getDouble(key))) {
				return null;
			}
		}
		return new AABB(
			root.getDouble("MinX"), root.getDouble("MinY"), root.getDouble("MinZ"),
			root.getDouble("MaxX"), root.getDouble("MaxY"), root.getDouble("MaxZ"));
	}
}
