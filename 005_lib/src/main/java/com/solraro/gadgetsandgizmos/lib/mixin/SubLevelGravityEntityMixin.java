/*
 * Gives every entity a synced gravity frame plus the per-entity state that SubLevelGravityApi
 * reads. It also replaces plain gravity for non-living entities when that frame is active. The
 * frame lives in a CompoundTag data entry, added to each entity's SynchedEntityData while it is
 * built, and is read and written through the Access methods below. The orientation quaternion and
 * the transition object are ordinary per-entity fields, handed out by reference for the API to
 * change.
 */
package com.solraro.gadgetsandgizmos.lib.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.solraro.gadgetsandgizmos.lib.geometry.OrientationTransition;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelGravityApi;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class SubLevelGravityEntityMixin implements SubLevelGravityApi.Access {
    /**
     * One accessor is shared by all entities. Its tag holds a Body UUID and the UpX, UpY and UpZ
     * components, or nothing when no frame is set.
     */
    @Unique
    private static final EntityDataAccessor<CompoundTag> gadgetsngizmos$gravity = SynchedEntityData.defineId(
            Entity.class, EntityDataSerializers.COMPOUND_TAG);
    @Unique
    private final Quaterniond gadgetsngizmos$lastGravityOrientation = new Quaterniond();
    @Unique
    private final OrientationTransition gadgetsngizmos$gravityTransition = new OrientationTransition(8.0);

    @WrapOperation(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/syncher/SynchedEntityData$Builder;build()Lnet/minecraft/network/syncher/SynchedEntityData;"))
    private SynchedEntityData gadgetsngizmos$defineGravity(SynchedEntityData.Builder builder, Operation<SynchedEntityData> original) {
        // The entry must be defined before build() seals the data. Defining it here gives every
        // entity an empty tag as its default, and an empty tag reads as no frame.
        builder.define(gadgetsngizmos$gravity, new CompoundTag());
        return original.call(builder);
    }

    @Override
    public SubLevelGravityApi.@Nullable Frame gravityFrame() {
        CompoundTag tag = ((Entity)(Object)this).getEntityData().get(gadgetsngizmos$gravity);
        // A missing Body UUID means there is no frame, so an empty tag yields null.
        return !tag.hasUUID("Body") ? null : new SubLevelGravityApi.Frame(
                tag.getUUID("Body"), new Vec3(tag.getDouble("UpX"), tag.getDouble("UpY"), tag.getDouble("UpZ")));
    }

    @Override
    public void gravityFrame(SubLevelGravityApi.@Nullable Frame frame) {
        // A fresh tag replaces the old one, so passing null stores an empty tag and later reads
        // return null.
        CompoundTag tag = new CompoundTag();
        if (frame != null) {
            tag.putUUID("Body", frame.subLevelId());
            tag.putDouble("UpX", frame.localUp().x);
            tag.putDouble("UpY", frame.localUp().y);
            tag.putDouble("UpZ", frame.localUp().z);
        }
        ((Entity)(Object)this).getEntityData().set(gadgetsngizmos$gravity, tag);
    }

    @Override
    public Quaterniond lastGravityOrientation() {
        return this.gadgetsngizmos$lastGravityOrientation;
    }

    @Override
    public OrientationTransition gravityTransition() {
        return this.gadgetsngizmos$gravityTransition;
    }

    @Inject(method = "applyGravity", at = @At("HEAD"), cancellable = true)
    private void gadgetsngizmos$entityGravity(CallbackInfo callback) {
        Entity entity = (Entity)(Object)this;
        // Living entities keep the vanilla gravity path; only non-living entities with active
        // sub-level gravity take this branch.
        if (!(entity instanceof LivingEntity) && SubLevelGravityApi.isActive(entity)) {
            double gravity = entity.getGravity();
            if (gravity != 0.0)
                entity.setDeltaMovement(
                        entity.getDeltaMovement().add(SubLevelGravityApi.down(entity).scale(gravity)));
            // This cancels even when gravity is 0, so the vanilla downward pull never stacks on
            // top of the sub-level one.
            callback.cancel();
        }
    }
}
