/*
 * Connects the view system's pluggable providers to the Sable sub-level library, so that camera
 * poses, raycasts, target tracking and body anchors account for entities and blocks on moving
 * sub-levels. On common setup it queues two work items that register these providers. Most methods
 * forward to a Sable-specific helper, copying between the shared ViewRaycast records and the
 * SableViewRaycast records where the types differ. Because registration goes through enqueueWork,
 * it runs on the main thread after parallel setup rather than inside the event handler.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

@OptionalSubscriber(modid = "gadgetsngizmos", bus = EventBusSubscriber.Bus.MOD)
public final class SableViewIntegration {
	@SubscribeEvent
	public static void setup(FMLCommonSetupEvent evt) {
		evt.enqueueWork(() -> ViewTransforms.register(new ViewTransforms.Provider() {
			@Override
			public Quaterniond orientation(BlockEntity be, Quaterniondc local, float partial) {
				return SableViewTransforms.orientation(be, local, partial);
			}

			@Override
			public Vec3 position(BlockEntity be, Vec3 local, float partial) {
				return SableViewTransforms.position(be, local, partial);
			}

			@Override
			public ViewPose entityPose(Entity entity, float partial) {
				// The body is null when the entity is not on a sub-level. In that case the pose
				// stays in plain world space.
				SubLevel body = SableLevelApi.containing(entity);
				// Yaw is mapped to 180 minus the view yaw and pitch is negated, with no roll. For
				// example, a view yaw of 0 gives a half-turn about Y.
				final var orientation = new Quaterniond()
						.rotationYXZ(Math.toRadians(180f - entity.getViewYRot(partial)), Math.toRadians(-entity.getViewXRot(partial)), 0);
				// On a sub-level, the local look rotation is premultiplied by the sub-level's
				// logical orientation, which turns it into a world orientation.
				return new ViewPose(SableTransformApi.toWorldPosition(body, entity.getEyePosition(partial)),
						body == null ? orientation : new Quaterniond(body.logicalPose().orientation()).mul(orientation), 70);
			}

			@Override
			public Vec3 localPosition(Level level, UUID scope, Vec3 world) {
				// The scope id picks the sub-level whose local frame the world point is converted
				// into.
				return SableTransformApi.toLocalPosition(SableLevelApi.subLevel(level, scope), world);
			}

			@Override
			public void clientPoses(BiFunction<?, Float, ?> poses) {
				// The raw cast drops the wildcard generics so the function can be handed to Sable,
				// so its types are not checked here.
				SableViewTransforms.registerClientPoses((BiFunction) poses);
			}
		}));
		evt.enqueueWork(() -> {
			ViewRaycast.register(new ViewRaycast.Provider() {
				@Override
				public boolean isBearing(Level level, UUID id) {
					// Resolves the id to a sub-level and reports whether BearingSubLevels holds
					// it.
					return BearingSubLevels.contains(SableLevelApi.subLevel(level, id));
				}

				@Override
				public ViewRaycast.Result trace(ViewRaycast.Trace req) {
					// The request's filter is rebuilt as a Sable filter. The Sable hit is then
					// copied field by field into the shared result.
					SableViewRaycast.Result hit = SableViewRaycast.traceSegment(req.level(), req.start(), req.end(), req.range(),
							new SableViewRaycast.Filter(req.filter().entries(), req.filter().allowlist()), req.excluded(),
							req.entities(), req.ignored(), req.interaction());
					return new ViewRaycast.Result(hit.kind(), hit.position(), hit.distance(), hit.localBlockPos(),
							hit.blockState(), hit.subLevelId(), hit.entityType(), hit.entityId(), hit.face());
				}

				@Override
				public GraphValue details(ViewRaycast.Result hit, Level level, ViewPose lens, double maxRange) {
					// Rebuilds a Sable result from the shared one so that its details method can
					// be reused. The field order must match the copy in trace.
					return new SableViewRaycast.Result(hit.kind(), hit.position(), hit.distance(), hit.localBlockPos(),
							hit.blockState(), hit.subLevelId(), hit.entityType(), hit.entityId(), hit.face())
							.details(level, lens, maxRange);
				}
			});
			ViewTrackingTargets.register(new ViewTrackingTargets.Provider() {
				@Override
				public boolean isTrackable(Object body) {
					// Any object that is not a SubLevel is never trackable.
					return body instanceof SubLevel space && SableViewTrackingTargets.isTrackable(space);
				}

				@Override
				public List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> coneHits(
						Level level, ViewAcquisitionCone cone, ViewRaycast.Filter filter, ViewReference excluded) {
					return SableViewTrackingTargets.coneHits(level, cone, filter, excluded);
				}

				@Override
				public List<ViewTargetLock.Target<ViewTrackingTargets.Reference>> hits(
						Level level, List<ViewRaycast.Result> hits, ViewRaycast.Filter filter, UUID excluded) {
					return SableViewTrackingTargets.hits(level, hits, filter, excluded);
				}

				@Override
				public ViewTargetLock.Target<ViewTrackingTargets.Reference> resolve(
						Level level, ViewTrackingTargets.Reference ref, ViewRaycast.Filter filter, UUID excluded) {
					return SableViewTrackingTargets.resolve(level, ref, filter, excluded);
				}
			});
			// Makes a new SableViewBodyAnchor for each entity passed in and returns its position
			// method as the anchor function.
			ViewBodyAnchor.register(entity -> {
				SableViewBodyAnchor anchor = new SableViewBodyAnchor(entity);
				return anchor::position;
			});
		});
	}
}
