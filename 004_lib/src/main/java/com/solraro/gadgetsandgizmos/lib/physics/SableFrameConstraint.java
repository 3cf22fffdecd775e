/*
 * Keeps one rigid fixed-frame Sable constraint between two bodies of a physics pipeline. When the
 * pipeline or the bodies change, update rebuilds the constraint; otherwise it only moves the
 * frames that changed. Every installed instance is registered per pipeline in a static identity
 * map. This lets releaseBody and releasePipeline close every joint that touches a departing body
 * or pipeline. Closing unregisters the instance and removes its handle, so an instance can be
 * updated again after closing.
 */
package com.solraro.gadgetsandgizmos.lib.physics;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Rigid Sable constraint between two physics-pipeline bodies. */
public final class SableFrameConstraint implements AutoCloseable {
	/**
	 * Identity keyed, so pipelines and joints are matched by reference; a pipeline's entry is
	 * dropped as soon as its set empties.
	 */
	private static final Map<PhysicsPipeline, Set<SableFrameConstraint>> RETAINED = new IdentityHashMap<>();

	@Nullable private PhysicsPipeline pipeline;
	@Nullable private PhysicsPipelineBody parent;
	@Nullable private PhysicsPipelineBody child;
	@Nullable private GenericConstraintHandle handle;
	/**
	 * These last applied anchors and the normalized orientation exist only to detect changes on
	 * the next update.
	 */
	private final Vector3d parentAnchor = new Vector3d();
	private final Vector3d childAnchor = new Vector3d();
	private final Quaterniond orientation = new Quaterniond();

	/** Creates the constraint or updates its endpoint frames; returns false and closes it on invalid input. */
	public boolean update(PhysicsPipeline pipeline, @Nullable PhysicsPipelineBody parent, @Nullable PhysicsPipelineBody child, Vector3dc parentAnchor, Vector3dc childAnchor, Quaterniondc orientation) {
		// Either body may be null, but parent == child rejects both being null as well as the same
		// body twice; rotations that are zero length, below 1e-20 squared, or not finite are
		// rejected.
		if (pipeline == null || parent == child || parent != null && parent.isRemoved() || child != null && child.isRemoved() || parentAnchor == null || childAnchor == null || orientation == null
			|| !parentAnchor.isFinite() || !childAnchor.isFinite() || !orientation.isFinite() || !Double.isFinite(orientation.lengthSquared()) || orientation.lengthSquared() < 1e-20) {
			close();
			return false;
		}
		// A normalized copy leaves the caller's quaternion untouched and makes the dot-product
		// comparison below meaningful.
		Quaterniond rotation = new Quaterniond(orientation).normalize();
		if (this.pipeline == pipeline && this.parent == parent && this.child == child && isValid()) {
			// q and -q are the same rotation, so the absolute dot product is used; 1e-8 is a
			// squared distance, meaning an anchor must move more than 1e-4 before a frame is
			// rewritten.
			boolean parentChanged = this.parentAnchor.distanceSquared(parentAnchor) > 1e-8 || Math.abs(this.orientation.dot(rotation)) < 0.999999999999;
			boolean childChanged = this.childAnchor.distanceSquared(childAnchor) > 1e-8;
			if (parentChanged) handle.setFrame1(parentAnchor, rotation);
			// The child frame always has identity rotation, so the whole relative orientation is
			// carried by the parent frame.
			if (childChanged) handle.setFrame2(childAnchor, new Quaterniond());
			if (parentChanged || childChanged) {
				this.parentAnchor.set(parentAnchor); this.childAnchor.set(childAnchor); this.orientation.set(rotation); wakeBodies();
			}
			return true;
		}
		// Any change of pipeline or body, or a handle that is no longer valid, tears down the old
		// constraint before a new one is built.
		close();
		handle = SableConstraintApi.fixedFrameConstraint(pipeline, parent, child, parentAnchor, childAnchor, rotation);
		// If creation fails, the instance stays closed with cleared fields and is not registered.
		if (handle == null) return false;
		this.pipeline = pipeline;
		this.parent = parent;
		this.child = child;
		RETAINED.computeIfAbsent(pipeline, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
		this.parentAnchor.set(parentAnchor);
		this.childAnchor.set(childAnchor);
		this.orientation.set(rotation);
		wakeBodies();
		return true;
	}

	/** Whether the constraint is still installed and both bodies remain alive. */
	public boolean isValid() { return handle != null && (parent == null || !parent.isRemoved()) && (child == null || !child.isRemoved()) && handle.isValid(); }

	@Override
	public void close() {
		// The handle is held before the fields are cleared and removed only if it is still valid,
		// so closing twice just clears state.
		GenericConstraintHandle prev = handle;
		if (pipeline != null) {
			Set<SableFrameConstraint> joints = RETAINED.get(pipeline);
			if (joints != null) { joints.remove(this); if (joints.isEmpty()) RETAINED.remove(pipeline); }
		}
		handle = null;
		pipeline = null;
		parent = null;
		child = null;
		if (prev != null && prev.isValid()) prev.remove();
	}

	/** Removes all retained joints of the pipeline that are attached to the given body. */
	public static void releaseBody(PhysicsPipeline pipeline, PhysicsPipelineBody body) {
		Set<SableFrameConstraint> joints = RETAINED.get(pipeline);
		if (joints == null) return;
		// Iterates over a copy because close removes entries from this set and may drop the map
		// entry as well.
		for (SableFrameConstraint joint : new ArrayList<>(joints))
			if (joint.parent == body || joint.child == body) joint.close();
	}

	/** Removes every retained joint of the given physics pipeline. */
	public static void releasePipeline(PhysicsPipeline pipeline) {
		Set<SableFrameConstraint> joints = RETAINED.get(pipeline);
		if (joints == null) return;
		for (SableFrameConstraint joint : new ArrayList<>(joints)) joint.close();
	}

	/**
	 * Requires pipeline to be non-null; it is only called after update has stored a matching
	 * pipeline.
	 */
	private void wakeBodies() { if (parent != null) pipeline.wakeUp(parent); if (child != null) pipeline.wakeUp(child); }
}
