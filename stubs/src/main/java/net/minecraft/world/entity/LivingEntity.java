// Stand-in for Minecraft: an entity with health, written from this project's calls; not the real API.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public boolean swinging;
    public net.minecraft.world.InteractionHand swingingArm;

    private float health = 20.0F;

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        // Fixed at 20 in this stub; Minecraft reads the max health attribute.
        return 20.0F;
    }

    public void swing(net.minecraft.world.InteractionHand hand) {
        swing(hand, false);
    }

    /** Starts the arm swing (the stand-in only marks it). */
    public void swing(net.minecraft.world.InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }
    public LivingEntity(Level level) {
        super(level);
    }

    /** Whether the jump input is held. */
    protected boolean jumping;

    /**
     * Never true here; Minecraft checks whether the block at the entity is climbable, such as a
     * ladder or vines.
     */
    public boolean onClimbable() {
        return false;
    }

    /** Moves the entity by its input (the stand-in does not simulate: plain no-op). */
    public void travel(net.minecraft.world.phys.Vec3 input) {
    }

    /**
     * Here the jump power is added to the vertical motion; Minecraft instead raises the vertical
     * motion to the jump power and also gives a forward push while sprinting.
     */
    protected void jumpFromGround() {
        setDeltaMovement(getDeltaMovement().add(0.0, getJumpPower(), 0.0));
        hasImpulse = true;
    }

    /**
     * Fixed here; in Minecraft the jump power grows with the block's jump factor and the jump
     * boost effect.
     */
    protected float getJumpPower() {
        return 0.42F;
    }

    public net.minecraft.world.phys.Vec3 handleRelativeFrictionAndCalculateMovement(net.minecraft.world.phys.Vec3 input, float friction) {
        moveRelative(getFrictionInfluencedSpeed(friction), input);
        setDeltaMovement(handleOnClimbable(getDeltaMovement()));
        move(MoverType.SELF, getDeltaMovement());
        return getDeltaMovement();
    }

    /**
     * Returns the motion unchanged; Minecraft slows horizontal motion and caps falling speed on a
     * climbable block.
     */
    private net.minecraft.world.phys.Vec3 handleOnClimbable(net.minecraft.world.phys.Vec3 movement) {
        return movement;
    }

    /** The input speed under the given friction (a flat value in the stand-in). */
    private float getFrictionInfluencedSpeed(float friction) {
        return 0.02F;
    }

    private net.minecraft.world.item.ItemStack mainHand = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack offHand = net.minecraft.world.item.ItemStack.EMPTY;

    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    public net.minecraft.world.item.ItemStack getMainHandItem() {
        return mainHand;
    }

    public net.minecraft.world.item.ItemStack getOffhandItem() {
        return offHand;
    }

    public float yBodyRot;
    public float yHeadRot;
    public float yBodyRotO;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private BlockPos sleepingPos;

    public java.util.Optional<BlockPos> getSleepingPos() {
        return java.util.Optional.ofNullable(sleepingPos);
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /**
     * Only the sleeping position and the entity's position are set here; Minecraft also marks the
     * bed occupied, sets the sleeping pose and stops the entity's motion.
     */
    public void startSleeping(BlockPos pos) {
        sleepingPos = pos.immutable();
        setPos(pos.getX() + 0.5D, pos.getY() + 0.6875D, pos.getZ() + 0.5D);
    }

    public void stopSleeping() {
        sleepingPos = null;
    }

    /** The way the bed the entity sleeps in faces, read from the level. */
    public net.minecraft.core.Direction getBedOrientation() {
        if (sleepingPos == null || level() == null) {
            return null;
        }
        net.minecraft.world.level.block.state.BlockState state = level().getBlockState(sleepingPos);
        // Any block with a facing counts here; Minecraft gives a direction only for a bed block.
        return state.hasProperty(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING)
                ? state.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING) : null;
    }

    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> worn =
        new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);

    /** The item in a slot; the hands share their items with getItemInHand. */
    public net.minecraft.world.item.ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> mainHand;
            case OFFHAND -> offHand;
            default -> worn.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY);
        };
    }

    public void setItemSlot(net.minecraft.world.entity.EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        switch (slot) {
            case MAINHAND -> mainHand = stack;
            case OFFHAND -> offHand = stack;
            default -> worn.put(slot, stack);
        }
    }
}
