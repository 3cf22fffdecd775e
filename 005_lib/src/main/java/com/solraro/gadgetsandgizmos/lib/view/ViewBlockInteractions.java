/*
 * Lets a player use a block picked through a view source on the server, as if clicking it from the
 * source's perspective. interact checks that the player can access both the source and the target,
 * limits each player and source pair to one use per game tick, and runs the item use inside a view
 * interaction context. If that use opens a new menu, the menu is recorded with a snapshot of the
 * block, block entity and player position. menuReach then checks container distance against that
 * record, and the server tick closes the menu once any part of it stops holding.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.access.WorldAccessPolicy;
import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;
import com.solraro.gadgetsandgizmos.lib.scm.ShipPermission;
import com.solraro.gadgetsandgizmos.lib.scm.ShipPermissionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side use of a block selected through a view source. Menus opened this way are tracked
 * and closed once the source, the target or the player's access is no longer valid.
 */
@OptionalSubscriber(modid = "gadgetsngizmos")
public final class ViewBlockInteractions {
    /**
     * Stores the game tick of the last use per player and source, so a player cannot use one
     * source twice in the same tick.
     */
    private static final Map<UseKey, Long> LAST_USE = new HashMap<>();
    /**
     * Holds at most one tracked menu per player, and a newer view-opened menu replaces the older
     * entry.
     */
    private static final Map<UUID, MenuAccess> MENUS = new HashMap<>();
    /**
     * Marks that a menu reach check is running on this thread, so a check triggered from inside
     * another one is refused.
     */
    private static final ThreadLocal<Boolean> VERIFYING_MENU =
            ThreadLocal.withInitial(() -> false);

    private ViewBlockInteractions() {}

    /**
     * Returns whether the use consumed the action. It refuses dead or disconnected players,
     * references that don't resolve to an available raycast source, players without access or a
     * control session, and remotely viewed sources unless this player's remote source is this
     * reference.
     */
    public static boolean interact(ServerPlayer player, ViewReference ref) {
        if (player == null || ref == null || !player.isAlive() || player.hasDisconnected()
                || !(ref.resolve(player.level()) instanceof RaycastViewSource camera)
                || !camera.isViewAvailable() || !sourceAccess(player, ref)
                || !ViewControlSessions.available(ref, player.getUUID())
                || RemoteViewSessions.isViewing(camera) && !ref.equals(RemoteViewSessions.source(player))) return false;
        long tick = player.level().getGameTime();
        UseKey key = new UseKey(player.getUUID(), ref);
        // The Long.MIN_VALUE default lets the first use through. A second call in the same game
        // tick returns false before any other work is done.
        if (LAST_USE.getOrDefault(key, Long.MIN_VALUE) == tick) return false;
        LAST_USE.put(key, tick);

        ViewInteractionTargets.Target target = ViewInteractionTargets.pick(
                player.level(), camera, ref, 0.0F, player.getUUID());
        if (target == null) return false;
        ServerLevel level = player.serverLevel();
        if (!WorldSpaces.isTargetLoaded(level, target.reference().subLevelId(),
                target.reference().blockPos())) return false;
        BlockPos pos = target.reference().blockPos();
        Direction face = target.face();
        if (!level.isLoaded(pos) || !targetAccess(player, target.reference().subLevelId(), pos)) return false;

        // The hit point is moved into the target body's local space and compared with the block
        // center. A NaN or infinite offset aborts the use.
        Vec3 point = ViewTransforms.localPosition(level, target.reference().subLevelId(), target.position());
        Vec3 offset = point.subtract(pos.getCenter());
        if (!Double.isFinite(offset.lengthSqr())) return false;
        BlockHitResult hit = new BlockHitResult(point, face, pos, false);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.isItemEnabled(level.enabledFeatures())) return false;
        // The open menu is captured before the use so that a menu opened by the block can be
        // detected afterwards.
        AbstractContainerMenu before = player.containerMenu;
        player.resetLastActionTime();
        ViewInteractionContext.Cursor cursor = new ViewInteractionContext.Cursor(
                ref, target, camera.viewPose(0.0F), camera.interactionRange());
        // The context begins before the use and is ended here only on the FAIL path.
        ViewInteractionContext.begin(player, cursor);
        // When the target is not meant for block use, no item is used and the interaction counts
        // as SUCCESS.
        InteractionResult result = target.useBlock()
                ? ViewInteractionContext.withPerspective(player, cursor,
                        () -> player.gameMode.useItemOn(player, level, stack, hand, hit))
                : InteractionResult.SUCCESS;
        // The menu is recorded even if the result later turns out to be FAIL. The block, block
        // entity and player position are fixed now so that later checks can tell whether any of
        // them changed.
        if (player.containerMenu != before && player.containerMenu != player.inventoryMenu) {
            MENUS.put(player.getUUID(), new MenuAccess(player, player.containerMenu, ref, camera, pos,
                    target.reference().subLevelId(), level.getBlockState(pos).getBlock(),
                    level.getBlockEntity(pos), new ViewBodyAnchor(player)));
        }
        if (result == InteractionResult.FAIL) {
            ViewInteractionContext.end(player);
            return false;
        }

        // The client receives the target reference plus the hit position, face and distance, and
        // whether the block was used.
        CompoundTag tag = target.reference().toTag();
        tag.putDouble("HitX", target.position().x);
        tag.putDouble("HitY", target.position().y);
        tag.putDouble("HitZ", target.position().z);
        tag.putString("Face", face.getSerializedName());
        tag.putDouble("Distance", target.distance());
        PacketDistributor.sendToPlayer(player,
                new ViewInteractionPayload(ref.toTag(), tag, target.useBlock()));
        if (result.shouldSwing()) player.swing(hand, true);
        return result.consumesAction();
    }

    /** Checks menu reach for a container opened through a view interaction; re-entrant calls are refused. */
    public static boolean menuReach(ServerPlayer player, BlockPos pos) {
        // A nested call sees true and is refused.
        if (VERIFYING_MENU.get()) return false;
        VERIFYING_MENU.set(true);
        try {
            return authorizedMenuReach(player, pos);
        } finally {
            // remove restores the initial false for this thread.
            VERIFYING_MENU.remove();
        }
    }

    private static boolean authorizedMenuReach(ServerPlayer player, BlockPos pos) {
        MenuAccess access = MENUS.get(player.getUUID());
        // A missing or no longer valid entry is dropped and denies reach.
        if (access == null || !valid(access)) {
            MENUS.remove(player.getUUID());
            return false;
        }
        // Another position is allowed only as the other half of a double chest at the recorded
        // position, with the connected direction read from the current block state.
        if (!pos.equals(access.pos)) {
            BlockState state = player.level().getBlockState(access.pos);
            if (!(access.block instanceof ChestBlock)
                    || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE
                    || !pos.equals(access.pos.relative(ChestBlock.getConnectedDirection(state)))) return false;
        }
        // Even the recorded position is rechecked for target access.
        return targetAccess(player, access.body, pos);
    }

    /**
     * The source must be in the player's current dimension, and its body and block position must
     * be accessible to the player.
     */
    static boolean sourceAccess(ServerPlayer player, ViewReference ref) {
        if (!player.level().dimension().location().equals(ref.dimension())) return false;
        return allowed(player, ref.subLevelId()) && WorldAccessPolicy.canAccessLocal(
                player, player.serverLevel(), ref.subLevelId(), ref.blockPos());
    }

    static boolean targetAccess(ServerPlayer player, UUID body, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (!WorldSpaces.isTargetLoaded(level, body, pos)) return false;
        // The local position is converted to world coordinates through the block center, so the
        // world border and interaction rules apply where the block actually sits.
        BlockPos world = BlockPos.containing(WorldSpaces.toWorldPosition(level, pos, pos.getCenter()));
        return level.getWorldBorder().isWithinBounds(world) && level.mayInteract(player, world)
                && allowed(player, body) && WorldAccessPolicy.canAccessLocal(player, level, body, pos);
    }

    /**
     * A null body means the position is not on a sub-level, so no ship permission is checked.
     */
    private static boolean allowed(ServerPlayer player, UUID body) {
        return body == null || ShipPermissionManager.get(player.server)
                .allows(body, player.getUUID(), ShipPermission.INTERACT);
    }

    /**
     * A menu stays valid while that same menu is open and the player is within 8 blocks (64
     * squared) of the anchored origin. The source must still resolve to the same object, and the
     * block and its block entity must be unchanged and still accessible.
     */
    private static boolean valid(MenuAccess access) {
        ServerPlayer player = access.player;
        ServerLevel level = player.serverLevel();
        return player.isAlive() && !player.hasDisconnected()
                && player.containerMenu == access.menu
                && player.position().distanceToSqr(access.origin.position()) <= 64.0
                && sourceAccess(player, access.source)
                && access.source.resolve(level) == access.lens
                && level.isLoaded(access.pos)
                && level.getBlockState(access.pos).is(access.block)
                && (access.entity == null || level.getBlockEntity(access.pos) == access.entity)
                && targetAccess(player, access.body, access.pos);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post evt) {
        // Entries are copied first because invalid ones are removed during the loop. A menu is
        // closed only if the player still has that exact menu open.
        for (Map.Entry<UUID, MenuAccess> entry : List.copyOf(MENUS.entrySet())) {
            if (valid(entry.getValue())) continue;
            MENUS.remove(entry.getKey());
            MenuAccess access = entry.getValue();
            if (access.player.containerMenu == access.menu) access.player.closeContainer();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent evt) {
        // Logging out drops this player's use cooldowns and menu entry.
        LAST_USE.keySet().removeIf(key -> key.player.equals(evt.getEntity().getUUID()));
        MENUS.remove(evt.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent evt) {
        // All of this state is static, so it is cleared when the server stops.
        LAST_USE.clear();
        MENUS.clear();
    }

    private record UseKey(UUID player, ViewReference source) {}

    private record MenuAccess(ServerPlayer player, AbstractContainerMenu menu,
                              ViewReference source, ViewSource lens, BlockPos pos, UUID body, Block block,
                              BlockEntity entity, ViewBodyAnchor origin) {}
}
