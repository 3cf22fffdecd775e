/*
 * Joins the mod as a client, gives Minecraft a level and a local player, links two entity ids in
 * ClientLinks and then posts client events: a tick and an interaction with nothing targeted must
 * leave the links alone, an entity leaving the level must lose only its own link, and logging out
 * must clear them all.
 */
package calvobex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.junit.jupiter.api.Test;

/** The client listeners ClientInit adds when the mod is joined on a client. */
class ClientTest {

    @Test
    void theClientForgetsLinksOfEntitiesThatLeaveAndEveryLinkOnLogout() {
        Host.join(Dist.CLIENT);
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        mc.level = level;
        mc.player = new LocalPlayer(level, "Tester");

        Entity carriage = new Entity(level);
        // The carriage is linked through its real entity id; id 77 has no entity at all.
        ClientLinks.set(carriage.getId(), true, new BlockPos(10_000_000, 64, 0));
        ClientLinks.set(77, true, new BlockPos(10_004_096, 64, 0));
        assertTrue(TrainLinks.isLinked(carriage));

        // Ticks and a use of the key with nothing looked at pass without touching the links.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        InputEvent.InteractionKeyMappingTriggered use = new InputEvent.InteractionKeyMappingTriggered(true, InteractionHand.MAIN_HAND);
        NeoForge.EVENT_BUS.post(use);
        // The interaction event is not cancelled, so the client listener lets an ordinary use
        // through.
        assertFalse(use.isCanceled());

        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(carriage, level));
        // After the leave event the carriage's link is gone while 77, which never left anything,
        // keeps its own.
        assertFalse(TrainLinks.isLinked(carriage));
        assertTrue(ClientLinks.isLinked(77));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // Logout empties every entry, including the one with no entity behind it.
        assertTrue(ClientLinks.entries().isEmpty());
    }
}
