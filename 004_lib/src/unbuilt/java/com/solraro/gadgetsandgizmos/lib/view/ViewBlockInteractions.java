/*
 * Lets a player use a block through a remote raycast view on the server. It also tracks any
 * container menu that use opens, so reach checks for that menu are judged from the view and not
 * from the player's body. interact gates on the player, the source and the session state, allows
 * one use per tick, then picks a target and checks access. It builds a hit in the body's local
 * frame, opens an interaction context, runs the block use inside a perspective scope, records any
 * new menu and reports the hit to the client. menuReach answers later reach checks from the
 * recorded menu. The server tick, logout and server stop prune or clear the two shared maps.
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

@EventBusSubscriber(modid = "gadgetsngizmos")
public final class ViewBlockInteractions {
    /**
     * Game tick of the last accepted use for each player and source pair, used to drop a second
     * use within the same tick; entries go only on logout or server stop.
     */
    private static final Map<UseKey, Long> LAST_USE = new HashMap<>();
    /**
     * At most one tracked menu per player: a newer menu replaces the older one, and the entry goes
     * once valid fails or the player leaves.
     */
    private static final Map<UUID, MenuAccess> MENUS = new HashMap<>();
    // Guards against re-entrant reach checks while a menu reach is being verified.
    private static final ThreadLocal<Boolean> VERIFYING_MENU = ThreadLocal.withInitial(() -> false);

    private ViewBlockInteractions() {
    }

    public static boolean interact(
            final ServerPlayer player,
            final ViewReference source) {
        // Dead or disconnected players are turned away before the source is resolved.
        if (player == null || source == null || !player.isAlive() || player.hasDisconnected()) return false;

        final ViewSource view = source.resolve(player.level());
        // Only raycast sources can pick targets, and the bound camera supplies both the pick and
        // the pose stored in the cursor.
        if (!(view instanceof RaycastViewSource camera)
                || !view.isViewAvailable()
                || !sourceAccess(player, source)) return false;

        // If another player holds a control session on this source, interaction is blocked.
        if (!ViewControlSessions.available(source, player.getUUID())) return false;

        // While this view is being watched remotely, only a player whose own remote session is
        // this same source may interact through it.
        if (RemoteViewSessions.isViewing(view) && !source.equals(RemoteViewSessions.source(player))) return false;

        final long tick = player.level().getGameTime();
        final UseKey key = new UseKey(player.getUUID(), source);
        // Example: two requests arrive at game tick 1200; the first stores 1200, and the second
        // finds 1200 and returns false. Long.MIN_VALUE as the default means a first use never
        // matches.
        if (LAST_USE.getOrDefault(key, Long.MIN_VALUE) == tick) return false;
        LAST_USE.put(key, tick);

        // Partial tick 0 is used on the server, because no frame interpolation exists there.
        final ViewInteractionTargets.Target target = ViewInteractionTargets.pick(
                player.level(), camera, source, 0.0F, player.getUUID());
        if (target == null) return false;
        final ServerLevel level = player.serverLevel();
        final SubLevel body = SableLevelApi.subLevel(level, target.reference().subLevelId());
        // A null sub-level id means the main world, and body then stays null; a target on a body
        // needs that body to still exist.
        if (target.reference().subLevelId() != null
                && (body == null || body.isRemoved())) return false;

        final BlockPos pos = target.reference().blockPos();
        final Direction face = target.face();
        if (!level.isLoaded(pos)
                || !targetAccess(player, target.reference().subLevelId(), pos)) return false;
        // The hit point is moved into the body's local frame so that it lies in the same frame as
        // pos.
        final Vec3 point = SableTransformApi.toLocalPosition(body, target.position());
        final Vec3 offset = point.subtract(pos.getCenter());
        // A non-finite offset means the transform gave NaN or infinity, so the use is dropped
        // before any hit is built.
        if (!Double.isFinite(offset.lengthSqr())) return false;
        final BlockHitResult hit = new BlockHitResult(point, face, pos, false);

        final InteractionHand hand = InteractionHand.MAIN_HAND;
        final ItemStack stack = player.getItemInHand(hand);
        if (!stack.isItemEnabled(level.enabledFeatures())) return false;

        // The open menu is captured here so a new menu opened by the use can be detected
        // afterwards.
        final AbstractContainerMenu before = player.containerMenu;
        player.resetLastActionTime();
        final ViewInteractionContext.Cursor cursor = new ViewInteractionContext.Cursor(
                source, target, camera.viewPose(0.0F), camera.interactionRange());
        // The session is registered before the use, so block code that calls cursor() during
        // useItemOn sees it. It is ended here only on FAIL; otherwise it stays until keepAlive
        // stops or validation fails.
        ViewInteractionContext.begin(player, cursor);
        // When useBlock is false, nothing is used and the result is taken as SUCCESS, so the
        // client is still sent the hit.
        final InteractionResult result = target.useBlock()
                ? ViewInteractionContext.withPerspective(player, cursor,
                        () -> player.gameMode.useItemOn(player, level, stack, hand, hit))
                : InteractionResult.SUCCESS;

        // Any new menu other than the player's own inventory is recorded with the block, block
        // entity and player anchor as they stand now, so valid can later detect changes. This
        // happens before the FAIL check.
        if (player.containerMenu != before && player.containerMenu != player.inventoryMenu) {
            MENUS.put(player.getUUID(), new MenuAccess(
                    player,
                    player.containerMenu,
                    source,
                    view,
                    pos,
                    target.reference().subLevelId(),
                    level.getBlockState(pos).getBlock(),
                    level.getBlockEntity(pos),
                    new ViewBodyAnchor(player)));
        }
        if (result == InteractionResult.FAIL) {
            ViewInteractionContext.end(player);
            return false;
        }

        // The payload carries the target reference plus the world-space hit, the face and the
        // distance, all as returned by the pick.
        final CompoundTag tag = target.reference().toTag();
        tag.putDouble("HitX", target.position().x);
        tag.putDouble("HitY", target.position().y);
        tag.putDouble("HitZ", target.position().z);
        tag.putString("Face", face.getSerializedName());
        tag.putDouble("Distance", target.distance());
        PacketDistributor.sendToPlayer(player,
                new ViewInteractionPayload(source.toTag(), tag, target.useBlock()));

        if (result.shouldSwing()) player.swing(hand, true);
        // The return value is true only when the result consumes the action.
        return result.consumesAction();
    }

    /**
     * Answers whether pos is within reach for the player's tracked menu. A nested call on the same
     * thread while a check is running returns false instead of recursing, and remove() resets the
     * flag afterwards.
     */
    public static boolean menuReach(
            final ServerPlayer player,
            final BlockPos pos) {
        if (Boolean.TRUE.equals(VERIFYING_MENU.get())) return false;
        VERIFYING_MENU.set(true);
        try {
            return authorizedMenuReach(player, pos);
        } finally {
            VERIFYING_MENU.remove();
        }
    }

    private static boolean authorizedMenuReach(
            final ServerPlayer player,
            final BlockPos pos) {
        final MenuAccess access = MENUS.get(player.getUUID());
        // Entries that fail validation are also pruned here, not only in the tick handler.
        if (access == null || !valid(access)) {
            MENUS.remove(player.getUUID());
            return false;
        }
        // A position other than the recorded one is accepted only as the other half of a double
        // chest. Example: a chest at (0,64,0) joined to the east accepts (1,64,0) and nothing
        // else.
        if (!pos.equals(access.pos)) {
            final BlockState state = player.level().getBlockState(access.pos);
            if (!(access.block instanceof ChestBlock)
                    || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE
                    || !pos.equals(access.pos.relative(ChestBlock.getConnectedDirection(state)))) {
                return false;
            }
        }
        // The queried position itself must still pass the border, interaction and permission
        // checks.
        return targetAccess(player, access.body, pos);
    }

    static boolean sourceAccess(
            final ServerPlayer player,
            final ViewReference source) {
        // The player must be in the dimension the source was recorded in.
        if (!player.level().dimension().location().equals(source.dimension())) return false;
        return allowed(player, source.subLevelId())
                && WorldAccessPolicy.canAccessLocal(player, player.serverLevel(), source.subLevelId(), source.blockPos());
    }

    /**
     * pos is in the body's local frame. It is moved to world coordinates for the world border and
     * mayInteract, while ship permission and the access policy get the local position with the
     * body id. A null body means the main world.
     */
    static boolean targetAccess(
            final ServerPlayer player,
            final UUID body,
            final BlockPos pos) {
        final ServerLevel level = player.serverLevel();
        final SubLevel space = SableLevelApi.subLevel(level, body);
        if (body != null && (space == null || space.isRemoved())) return false;
        final BlockPos world = BlockPos.containing(SableTransformApi.toWorldPosition(space, pos.getCenter()));
        return level.getWorldBorder().isWithinBounds(world)
                && level.mayInteract(player, world)
                && allowed(player, body)
                && WorldAccessPolicy.canAccessLocal(player, level, body, pos);
    }

    /**
     * Main-world blocks need no ship permission; blocks on a body need INTERACT for this player.
     */
    private static boolean allowed(final ServerPlayer player, final UUID body) {
        return body == null
                || ShipPermissionManager.get(player.server)
                        .allows(body, player.getUUID(), ShipPermission.INTERACT);
    }

    /**
     * Passes only if the player is alive and connected, still has this exact menu open and is
     * within 8 blocks (64 squared) of the anchored spot where the menu opened. The source must
     * still resolve to the same object, and the block and block entity must be unchanged. Both
     * access checks must also pass.
     */
    private static boolean valid(final MenuAccess access) {
        final ServerPlayer player = access.player;
        final ServerLevel level = player.serverLevel();
        return player.isAlive()
                && !player.hasDisconnected()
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
    public static void tick(final ServerTickEvent.Post evt) {
        // Iteration runs over a copy because entries are removed during the loop; the container is
        // closed only if the tracked menu is still the open one.
        for (final Map.Entry<UUID, MenuAccess> entry : List.copyOf(MENUS.entrySet())) {
            if (valid(entry.getValue())) continue;
            MENUS.remove(entry.getKey());
            final MenuAccess access = entry.getValue();
            if (access.player.containerMenu == access.menu) access.player.closeContainer();
        }
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent evt) {
        // Clears this player's use ticks for every source.
        LAST_USE.keySet().removeIf(key -> key.player.equals(evt.getEntity().getUUID()));
        MENUS.remove(evt.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(final ServerStoppedEvent evt) {
        LAST_USE.clear();
        MENUS.clear();
    }

    private record UseKey(UUID player, ViewReference source) {}

    /**
     * Snapshot taken when a menu opens; identity comparisons against it detect a replaced menu,
     * source, block or block entity.
     */
    private record MenuAccess(
            ServerPlayer player,
            AbstractContainerMenu menu,
            ViewReference source,
            ViewSource lens,
            BlockPos pos,
            UUID body,
            Block block,
            BlockEntity entity,
            ViewBodyAnchor origin) {}
}
