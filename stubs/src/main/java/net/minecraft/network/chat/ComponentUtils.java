// Stand-in for Minecraft: text component helpers, written from this project's calls; not the real API.
package net.minecraft.network.chat;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

public class ComponentUtils {
    /**
     * The text with its entity-dependent parts (selectors, scores) resolved for the entity; the
     * stand-in's texts hold none, so a copy comes back.
     */
    public static MutableComponent updateForEntity(CommandSourceStack source, Component component, Entity entity, int depth)
            throws CommandSyntaxException {
        if (depth > 100) return component.copy();
        return component.copy();
    }
}
