// Stand-in for Minecraft: an entity in a level, written from this project's calls; not the real API.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;
    private int id = ++nextId;
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private boolean removed;
    public int tickCount;

    public Entity(Level level) {
        this.level = level;
    }

    public Entity(EntityType<?> type, Level level) {
        this(level);
    }

    /** Set when the entity's motion changed by an outside push (a jump, a knockback). */
    public boolean hasImpulse;
    private boolean sprinting;

    public boolean isSprinting() {
        return sprinting;
    }

    /** Adds the input, scaled by speed, to the motion (the stand-in does not turn it by the yaw). */
    public void moveRelative(float speed, Vec3 input) {
        if (input.lengthSqr() < 1.0E-7) return;
        Vec3 step = (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(speed);
        setDeltaMovement(getDeltaMovement().add(step));
    }

    /** Moves by the given offset (no collision in the stand-in). */
    public void move(MoverType type, Vec3 movement) {
        setPos(position().add(movement));
    }

    /** The block state at the entity's block position (air without a level). */
    public net.minecraft.world.level.block.state.BlockState getInBlockState() {
        return level == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : level.getBlockState(blockPosition());
    }

    public Level level() {
        return level;
    }

    /** The server of the entity's level, or null (a client level, or none). */
    public net.minecraft.server.MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    /** The scoreboard team the entity is on, or null (teams are not kept here). */
    public net.minecraft.world.scores.PlayerTeam getTeam() {
        return null;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 pos) {
        position = pos;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    private float yRot;
    /** Last tick's rotations (for drawing between ticks). */
    public float yRotO;
    public float xRotO;
    public void setSilent(boolean silent) {
    }

    private boolean invisible;

    public boolean isInvisible() {
        return invisible;
    }

    /** The yaw in degrees: 0 looks south, 90 west, 180 north, 270 east. */
    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The horizontal direction the entity looks toward. */
    public net.minecraft.core.Direction getDirection() {
        return net.minecraft.core.Direction.fromYRot(getYRot());
    }

    private boolean shiftKeyDown;

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    /** Crouching: the stand-in has no poses, so it follows the sneak key. */
    public boolean isCrouching() {
        return shiftKeyDown;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isAlive() {
        return !removed;
    }

    /** The stand-in's entities are 0.6 wide and 1.8 tall, standing on their position. */
    public net.minecraft.world.phys.AABB getBoundingBox() {
        return new net.minecraft.world.phys.AABB(position.x - 0.3D, position.y, position.z - 0.3D,
                position.x + 0.3D, position.y + 1.8D, position.z + 0.3D);
    }

    public float getBbWidth() {
        return 0.6F;
    }

    public EntityType<?> getType() {
        return new EntityType<>(getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT));
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public Entity getRootVehicle() {
        return this;
    }

    public void moveTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return level().registryAccess();
    }

    /** The operator level (0 for any entity but an operator player). */
    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }


    /** The position at the previous tick. */
    public double xo;
    public double yo;
    public double zo;
    private float xRot;
    public float fallDistance;
    private boolean noGravity;

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public double distanceToSqr(double x, double y, double z) {
        return position().distanceToSqr(x, y, z);
    }

    /** The head's yaw (an entity without a head turns as its body). */
    public float getYHeadRot() {
        return getYRot();
    }

    public void setYHeadRot(float yHeadRot) {
    }

    /** Whether pick rays can hit the entity. */
    public boolean isPickable() {
        return false;
    }

    /** How far beyond its box a pick ray still hits the entity. */
    public float getPickRadius() {
        return 0.0F;
    }

    /** The look vector (plain: the current one, whatever the partial tick). */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    public boolean isSpectator() {
        return false;
    }

    /** Riding another entity; the stand-in's entities ride nothing. */
    public boolean isPassenger() {
        return false;
    }

    public float getEyeHeight() {
        return 1.62F;
    }

    public Vec3 getEyePosition() {
        return position().add(0.0D, getEyeHeight(), 0.0D);
    }

    /** The pitch in degrees: positive looks down. */
    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The unit vector the entity looks along. */
    public Vec3 getLookAngle() {
        float pitch = getXRot() * ((float) Math.PI / 180F), yaw = -getYRot() * ((float) Math.PI / 180F);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition());
    }

    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.literal(getType().toString());
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return getName();
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public float getViewYRot(float partialTick) {
        return getYRot();
    }

    public float getViewXRot(float partialTick) {
        return getXRot();
    }


    private final net.minecraft.network.syncher.SynchedEntityData entityData = new net.minecraft.network.syncher.SynchedEntityData();

    public net.minecraft.network.syncher.SynchedEntityData getEntityData() {
        return entityData;
    }

    /** The entity this one rides; the stand-in's entities ride nothing. */
    public Entity getVehicle() {
        return null;
    }
    public void setId(int id) {
        this.id = id;
    }
    /** Makes the current position the previous tick's, so rendering interpolates from here. */
    public void setOldPosAndRot() {
        xo = position().x;
        yo = position().y;
        zo = position().z;
    }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }
    /** Why an entity leaves its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
    /** The downward acceleration per tick (none for a plain entity). */
    public double getGravity() {
        return 0.0;
    }
    public void addDeltaMovement(Vec3 movement) {
        setDeltaMovement(getDeltaMovement().add(movement));
    }
    /** Whether the last move was stopped vertically (by ground or ceiling). */
    public boolean verticalCollision;
    public boolean horizontalCollision;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    /** The entities riding this one. */
    public java.util.List<Entity> getPassengers() {
        return java.util.Collections.unmodifiableList(passengers);
    }
    /** The entity's size in a pose (the stand-in's entities keep one size). */
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(getBbWidth(), getBbHeight());
    }
    public float getBbHeight() {
        return 1.8F;
    }
    /** How high the entity steps up without jumping. */
    public float maxUpStep() {
        return 0.6F;
    }
}
