/*
 * Performs a block use on the server for a player looking through a raycast view source, then
 * polices any container menu that use opened. interact() checks the player, source access and
 * control-session ownership, and allows one use per player and source per tick. It then picks a
 * target from the server's view, checks access to it, and runs the use inside
 * ViewInteractionContext so gameplay code sees the view's perspective. A menu opened this way is
 * recorded in MENUS, where menuReach() consults it for long-range menu packets and tick() closes
 * it once valid() fails. Logout and server stop clear both maps.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import com.solraro.gadgetsandgizmos.lib.access.WorldAccessPolicy;
import com.solraro.gadgetsandgizmos.lib.physics.SableLevelApi;
import com.solraro.gadgetsandgizmos.lib.physics.SableTransformApi;
import com.solraro.gadgetsandgizmos.lib.scm.ShipPermission;
import com.solraro.gadgetsandgizmos.lib.scm.ShipPermissionManager;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Executes an operator's block interaction directly against server world state.
 */
@EventBusSubscriber(modid = "gadgetsngizmos")
public final class ViewBlockInteractions {

    /**
     * Last game tick each player used a given source, checked in interact() to refuse a second use
     * in the same tick. Entries are dropped only on logout or server stop.
     */
    private static final Map<UseKey, Long> LAST_USE = new HashMap<>();
    /**
     * Holds at most one tracked view-opened menu per player, and a newer menu replaces the older
     * entry.
     */
    private static final Map<UUID, MenuAccess> MENUS = new HashMap<>();
    /**
     * Set while menuReach() runs, so a nested call on the same thread returns false instead of
     * recursing.
     */
    private static final ThreadLocal<Boolean> VERIFYING_MENU =
            ThreadLocal.withInitial(() -> false);

    private ViewBlockInteractions() {}

    public static boolean interact(ServerPlayer player, ViewReference sourceReference) {
        if (player == null || sourceReference == null || !player.isAlive() || player.hasDisconnected()) {
            return false;
        }
        // Only a RaycastViewSource can supply targets, so any other resolved source is refused.
        ViewSource source = sourceReference.resolve(player.level());
        if (!(source instanceof RaycastViewSource raycast) || !source.isViewAvailable()
                || !sourceAccess(player, sourceReference)) {
            return false;
        }
        // The player must hold the control session for this source. If the source is being
        // remotely viewed, the player must be viewing this same reference.
        if (!ViewControlSessions.available(sourceReference, player.getUUID())
                || (RemoteViewSessions.isViewing(source)
                        && !sourceReference.equals(RemoteViewSessions.source(player)))) {
            return false;
        }

        // Example: with two interaction packets in the same game tick, the first stores that tick
        // and continues, and the second finds it equal and returns false.
        long tick = player.level().getGameTime();
        UseKey key = new UseKey(player.getUUID(), sourceReference);
        if (LAST_USE.getOrDefault(key, Long.MIN_VALUE) == tick) {
            return false; // at most one use per player and source each tick
        }
        LAST_USE.put(key, tick);

        // Pick a fresh target from the server's view of the source.
        ViewInteractionTargets.Target hit =
                ViewInteractionTargets.pick(
                        player.level(), raycast, sourceReference, 0.0F, player.getUUID());
        if (hit == null) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        // A null subLevelId means the target is in the plain world. A named sub-level that is
        // missing or removed aborts the use.
        SubLevel subLevel = SableLevelApi.subLevel(level, hit.reference().subLevelId());
        if (hit.reference().subLevelId() != null && (subLevel == null || subLevel.isRemoved())) {
            return false;
        }
        // The block position is local to the sub-level when there is one, and targetAccess
        // converts it to world coordinates for its border and protection checks.
        BlockPos position = hit.reference().blockPos();
        Direction face = hit.face();
        if (!level.isLoaded(position)
                || !targetAccess(player, hit.reference().subLevelId(), position)) {
            return false;
        }

        // The hit point is moved into the sub-level's local frame to match the local block
        // position in the BlockHitResult. The finite-length check rejects NaN or infinite
        // coordinates produced by the transform.
        Vec3 localHit = SableTransformApi.toLocalPosition(subLevel, hit.position());
        Vec3 relative = localHit.subtract(position.getCenter());
        if (!Double.isFinite(relative.lengthSqr())) {
            return false;
        }
        BlockHitResult result = new BlockHitResult(localHit, face, position, false);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        // Items disabled by the level's feature flags are refused before any use.
        if (!stack.isItemEnabled(level.enabledFeatures())) {
            return false;
        }

        // Stored so a menu opened by this use can be detected by comparing afterwards.
        AbstractContainerMenu before = player.containerMenu;
        player.resetLastActionTime();
        ViewInteractionContext.Cursor cursor = new ViewInteractionContext.Cursor(
                sourceReference, hit, raycast.viewPose(0.0F), raycast.interactionRange());
        // The session begins before the use so gameplay code can query cursor() during it. Here it
        // is removed only on FAIL and otherwise stays active.
        ViewInteractionContext.begin(player, cursor);
        // When the target is not to be used as a block, the use is skipped and treated as SUCCESS,
        // so the client is still notified.
        final InteractionResult result0 = hit.useBlock()
                ? ViewInteractionContext.withPerspective(player, cursor,
                        () -> player.gameMode.useItemOn(player, level, stack, hand, result))
                : InteractionResult.SUCCESS;
        // A changed menu that is not the player's inventory was opened by this use. Its block,
        // block entity and the player's current position are captured for later validity checks.
        if (player.containerMenu != before && player.containerMenu != player.inventoryMenu) {
            MENUS.put(player.getUUID(), new MenuAccess(player, player.containerMenu, sourceReference, source,
                    position, hit.reference().subLevelId(), level.getBlockState(position).getBlock(),
                    level.getBlockEntity(position), player.position()));
        }
        if (result0 == InteractionResult.FAIL) {
            ViewInteractionContext.end(player);
            return false;
        }
        // The reference tag is extended with the world-space hit point, face name and distance for
        // the client payload.
        CompoundTag interactedReference = hit.reference().toTag();
        interactedReference.putDouble("HitX", hit.position().x);
        interactedReference.putDouble("HitY", hit.position().y);
        interactedReference.putDouble("HitZ", hit.position().z);
        interactedReference.putString("Face", face.getSerializedName());
        interactedReference.putDouble("Distance", hit.distance());
        PacketDistributor.sendToPlayer(
                player,
                new ViewInteractionPayload(sourceReference.toTag(), interactedReference, hit.useBlock()));
        // The true argument sends the swing animation to this player as well as to others.
        if (result0.shouldSwing()) {
            player.swing(hand, true);
        }
        // A result that does not consume the action returns false even though the payload has
        // already been sent.
        return result0.consumesAction();
    }

    /**
     * Long-reach guard for menu packets. Accepts only the block of a menu opened
     * through a view (or the connected half of a double chest) while that access
     * remains valid. Re-entrant calls during the check are refused.
     */
    public static boolean menuReach(ServerPlayer player, BlockPos position) {
        if (VERIFYING_MENU.get()) {
            return false;
        }
        // The flag is removed in finally, so an exception during the check cannot leave later
        // calls refused.
        VERIFYING_MENU.set(true);
        try {
            return authorizedMenuReach(player, position);
        } finally {
            VERIFYING_MENU.remove();
        }
    }

    /**
     * A stale entry is dropped as soon as it is found invalid, not only on the next tick.
     */
    private static boolean authorizedMenuReach(ServerPlayer player, BlockPos position) {
        MenuAccess access = MENUS.get(player.getUUID());
        if (access == null || !valid(access)) {
            MENUS.remove(player.getUUID());
            return false;
        }
        // Example: if a double chest was opened at A and its connected direction is east, only A
        // and the block east of A pass. A single chest passes only A.
        if (!position.equals(access.pos)) {
            // Only the connected half of a double chest opened through the view
            // is accepted besides the opened block itself.
            BlockState openedState = player.level().getBlockState(access.pos);
            if (!(access.block instanceof ChestBlock)
                    || openedState.getValue(ChestBlock.TYPE) == ChestType.SINGLE
                    || !position.equals(access.pos.relative(ChestBlock.getConnectedDirection(openedState)))) {
                return false;
            }
        }
        // Even the opened block itself is rechecked for current border, protection, permission and
        // policy access.
        return targetAccess(player, access.body, position);
    }

    /**
     * The source must be in the player's current dimension. The player needs INTERACT permission
     * on its sub-level, if it has one, and the world access policy must allow the source position.
     */
    static boolean sourceAccess(ServerPlayer player, ViewReference source) {
        if (!player.level().dimension().location().equals(source.dimension())) return false;
        return allowed(player, source.subLevelId())
                && WorldAccessPolicy.canAccessLocal(
                        player, player.serverLevel(), source.subLevelId(), source.blockPos());
    }

    /**
     * A null body means the plain world, and local is in the body's frame. The world position of
     * the block centre is used for the world-border and mayInteract checks, while the permission
     * and policy checks use the local position.
     */
    static boolean targetAccess(ServerPlayer player, UUID body, BlockPos local) {
        ServerLevel level = player.serverLevel();
        SubLevel subLevel = SableLevelApi.subLevel(level, body);
        if (body != null && (subLevel == null || subLevel.isRemoved())) {
            return false;
        }
        BlockPos world = BlockPos.containing(
                SableTransformApi.toWorldPosition(subLevel, local.getCenter()));
        return level.getWorldBorder().isWithinBounds(world)
                && level.mayInteract(player, world)
                && allowed(player, body)
                && WorldAccessPolicy.canAccessLocal(player, level, body, local);
    }

    /**
     * Plain-world blocks have no ship permission to check.
     */
    private static boolean allowed(ServerPlayer player, UUID body) {
        return body == null || ShipPermissionManager.get(player.server)
                .allows(body, player.getUUID(), ShipPermission.INTERACT);
    }

    /** Whether the menu opened through a view is still open and still reachable through it. */
    private static boolean valid(MenuAccess access) {
        ServerPlayer player = access.player;
        ServerLevel level = player.serverLevel();
        // 64.0 is a squared distance, so the player may move at most 8 blocks from where the menu
        // was opened. The source, block and block entity are compared by identity, so a
        // re-resolved source or a replaced block ends the access.
        return player.isAlive() && !player.hasDisconnected()
                && player.containerMenu == access.menu
                && player.position().distanceToSqr(access.origin) <= 64.0
                && sourceAccess(player, access.source)
                && access.source.resolve(level) == access.lens
                && level.isLoaded(access.pos)
                && level.getBlockState(access.pos).is(access.block)
                && (access.entity == null || level.getBlockEntity(access.pos) == access.entity)
                && targetAccess(player, access.body, access.pos);
    }

    /**
     * Runs after each server tick and loops over a copy, because invalid entries are removed
     * during the loop. The menu is closed only if it is still the player's open menu.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        for (Map.Entry<UUID, MenuAccess> entry : List.copyOf(MENUS.entrySet())) {
            if (!valid(entry.getValue())) {
                MENUS.remove(entry.getKey());
                MenuAccess access = entry.getValue();
                if (access.player.containerMenu == access.menu) {
                    access.player.closeContainer();
                }
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes throttle keys for every source the leaving player used.
        LAST_USE.keySet().removeIf(key -> key.player.equals(event.getEntity().getUUID()));
        MENUS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static maps would otherwise outlive the server instance.
        LAST_USE.clear();
        MENUS.clear();
    }

    /**
     * Record equality on player and source gives one throttle slot per pair.
     */
    private record UseKey(UUID player, ViewReference source) {}

    /**
     * lens is the resolved source instance, compared by identity in valid().
     */
    private record MenuAccess(ServerPlayer player, AbstractContainerMenu menu,
                              ViewReference source, ViewSource lens, BlockPos pos,
                              UUID body, Block block,
                              BlockEntity entity, Vec3 origin) {}
}
