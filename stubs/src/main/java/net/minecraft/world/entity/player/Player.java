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

    public Inventory getInventory() {
        return inventory;
    }
}
