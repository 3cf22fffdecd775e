// Stand-in for Minecraft: a player, written from this project's calls; not the real API.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final String name;

    public Player(Level level, String name) {
        super(level);
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public String getScoreboardName() {
        return name;
    }

    public com.mojang.authlib.GameProfile getGameProfile() {
        return new com.mojang.authlib.GameProfile(getUUID(), getScoreboardName());
    }

    private int score;

    public int getScore() {
        return score;
    }

    private final Abilities abilities = new Abilities();

    public Abilities getAbilities() {
        return abilities;
    }

    /** In creative mode: items used are not used up. */
    public boolean isCreative() {
        return abilities.instabuild;
    }

    /** Shows a message to the player; this stand-in has no client to show it on. */
    public void sendSystemMessage(Component message) {
    }

    /** The menu the player has open (their inventory when none). */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = new net.minecraft.world.inventory.AbstractContainerMenu() {
    };

    /** Shows a message in chat or above the hotbar; this stand-in has no client to show it on. */
    public void displayClientMessage(Component message, boolean overlay) {
    }

    private final Inventory inventory = new Inventory(this);

    /** How far the player reaches blocks. */
    public double blockInteractionRange() {
        return 4.5D;
    }

    /** Closes the open menu: the player's own inventory is shown again. */
    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }



    /** The player's own inventory menu. */
    public final net.minecraft.world.inventory.AbstractContainerMenu inventoryMenu = containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
    }

    public void causeFoodExhaustion(float amount) {
    }

    /** Throws the stack into the world; the stand-in has no item entities, so it is gone. */
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean includeThrowerName) {
        return null;
    }

    /** Whether this is the client's own player (the local player overrides this). */
    public boolean isLocalPlayer() {
        return false;
    }

    public boolean mayBuild() {
        return getAbilities().mayBuild;
    }

    /** Whether the level lets the player change the block there. */
    public boolean mayInteract(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return !(level instanceof net.minecraft.server.level.ServerLevel server) || server.mayInteract(this, pos);
    }

    /** Whether the nearest point of the block is within reach (plus buffer) of the eyes. */
    public boolean canInteractWithBlock(net.minecraft.core.BlockPos pos, double buffer) {
        net.minecraft.world.phys.Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(pos.getX() - eye.x, 0.0D), eye.x - (pos.getX() + 1));
        double dy = Math.max(Math.max(pos.getY() - eye.y, 0.0D), eye.y - (pos.getY() + 1));
        double dz = Math.max(Math.max(pos.getZ() - eye.z, 0.0D), eye.z - (pos.getZ() + 1));
        double reach = blockInteractionRange() + buffer;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    /** Whether the player may use the stack on that face; the stand-in asks only whether the player may build. */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.item.ItemStack stack) {
        return mayBuild();
    }


    /** Puts the stack into the inventory; true when all of it fit. */
    public boolean addItem(net.minecraft.world.item.ItemStack stack) {
        return getInventory().add(stack);
    }
}
