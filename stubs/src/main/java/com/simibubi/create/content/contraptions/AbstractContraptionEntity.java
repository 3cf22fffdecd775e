// Stand-in for Create: the entity that carries a contraption through the world, written from this project's calls; not the real API.
package com.simibubi.create.content.contraptions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Plain: a contraption at the entity's position, turned by {@link #applyRotation} (none here;
 * subclasses turn). Local position (0,0,0) is the contraption's anchor block, whose lower corner
 * sits at {@link #getAnchorVec()}.
 */
public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;
    private Vec3 prevPosition = Vec3.ZERO;

    protected AbstractContraptionEntity(Level level) {
        super(level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** Where the anchor block's lower corner is: the entity position less half a block in x and z. */
    public Vec3 getAnchorVec() {
        return position().subtract(0.5D, 0.0D, 0.5D);
    }

    public Vec3 getPrevAnchorVec() {
        return prevPosition.subtract(0.5D, 0.0D, 0.5D);
    }

    @Override
    public void setPos(double x, double y, double z) {
        prevPosition = position();
        super.setPos(x, y, z);
    }

    /** Turns a vector from the contraption's frame into the world's (not moved). */
    public Vec3 applyRotation(Vec3 localVec, float partialTicks) {
        return localVec;
    }

    /** Turns a world vector into the contraption's frame (not moved). */
    public Vec3 reverseRotation(Vec3 localVec, float partialTicks) {
        return localVec;
    }

    /** Turns about the anchor block's centre, then moves to the anchor. */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        Vec3 centre = new Vec3(0.5D, 0.5D, 0.5D);
        Vec3 anchor = partialTicks >= 1.0F ? getAnchorVec()
                : getPrevAnchorVec().add(getAnchorVec().subtract(getPrevAnchorVec()).scale(partialTicks));
        return applyRotation(localVec.subtract(centre), partialTicks).add(centre).add(anchor);
    }

    public Vec3 toLocalVector(Vec3 globalVec, float partialTicks) {
        Vec3 centre = new Vec3(0.5D, 0.5D, 0.5D);
        Vec3 anchor = partialTicks >= 1.0F ? getAnchorVec()
                : getPrevAnchorVec().add(getAnchorVec().subtract(getPrevAnchorVec()).scale(partialTicks));
        return reverseRotation(globalVec.subtract(anchor).subtract(centre), partialTicks).add(centre);
    }

    /** Maps contraption-local positions to where the blocks land in the world. */
    protected StructureTransform makeStructureTransform() {
        return new StructureTransform(net.minecraft.core.BlockPos.containing(getAnchorVec().add(0.5D, 0.5D, 0.5D)),
                0.0F, 0.0F, 0.0F);
    }

    /** Puts the contraption's blocks back into the world and removes the entity. */
    public void disassemble() {
        if (isRemoved() || contraption == null) {
            return;
        }
        StructureTransform transform = makeStructureTransform();
        contraption.addBlocksToWorld(level(), transform);
        discard();
    }

    protected void writeAdditional(CompoundTag compound, net.minecraft.core.HolderLookup.Provider registries,
                                   boolean spawnPacket) {
    }

    protected void readAdditional(CompoundTag compound, boolean spawnData) {
    }

    public Vec3 getPrevPositionVec() {
        return prevPosition;
    }

    /** The name the contraption shows (the train's name for a carriage). */
    public net.minecraft.network.chat.Component getContraptionName() {
        return net.minecraft.network.chat.Component.literal("Contraption");
    }

    /** A player clicked a block of the contraption; true when something happened (plain: nothing). */
    public boolean handlePlayerInteraction(net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos localPos,
                                           net.minecraft.core.Direction side, net.minecraft.world.InteractionHand hand) {
        return false;
    }

    /** Whether an actor block still acts (plain: yes). */
    public boolean isActorActive(com.simibubi.create.content.contraptions.behaviour.MovementContext context,
                                 com.simibubi.create.api.behaviour.movement.MovementBehaviour behaviour) {
        return true;
    }
}
