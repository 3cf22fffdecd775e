/*
 * Base item whose custom data holds a player name, which it resolves into a textured profile
 * through PlayerSkinLookup. A stored PROFILE component counts only while it matches that name and
 * has textures. On the server, inventoryTick polls the lookup without blocking and stores the
 * profile once it is ready. useOn acts at once if a matching profile is stored; otherwise it
 * starts a lookup and finishes on the server thread. Subclasses supply useProfileOn and may react
 * to failures in onProfileUnavailable.
 */
package com.solraro.gadgetsandgizmos.lib.item;

import com.solraro.gadgetsandgizmos.lib.profile.PlayerSkinLookup;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class ProfileHeadItem extends Item {
    private final String nameTag;
    /**
     * Holds stacks that have a lookup from useOn in flight; weak keys let discarded stacks drop
     * out.
     */
    private final Set<ItemStack> pending = Collections.newSetFromMap(new WeakHashMap<>());

    protected ProfileHeadItem(Properties props, String nameTag) { super(props); this.nameTag = nameTag; }
    public final String playerName(ItemStack stack) {
        return PlayerSkinLookup.normalizePlayerName(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getString(nameTag));
    }
    @Nullable public final PlayerSkinLookup.LookupResult skin(ItemStack stack) {
        ResolvableProfile p = matchingProfile(stack); if (p == null) return null;
        PlayerSkinLookup.LookupResult res = PlayerSkinLookup.fromProfile(p.gameProfile());
        return res.found() ? res : null;
    }
    public final void setProfile(ItemStack stack, PlayerSkinLookup.LookupResult res) {
        // Storing only when the names match drops results that arrive after the stack's name has
        // changed.
        if (res.found() && playerName(stack).equalsIgnoreCase(res.playerName()))
            stack.set(DataComponents.PROFILE, new ResolvableProfile(res.profile()));
    }
    public final ItemStack headStack(ItemStack stack) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        ResolvableProfile p = matchingProfile(stack); if (p != null) head.set(DataComponents.PROFILE, p);
        return head;
    }
    @Override public Component getName(ItemStack stack) {
        String name = playerName(stack);
        return name.isBlank() ? super.getName(stack) : Component.literal(name);
    }

    @Override public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs only on the server and only while no matching profile is stored.
        if (level.isClientSide || playerName(stack).isBlank() || matchingProfile(stack) != null) return;
        // getNow(null) never waits: until the lookup completes it yields null, and the next tick
        // tries again.
        PlayerSkinLookup.LookupResult res = PlayerSkinLookup.lookup(playerName(stack)).getNow(null);
        if (res != null) setProfile(stack, res);
    }

    @Override public InteractionResult useOn(UseOnContext ctx) {
        ItemStack stack = ctx.getItemInHand(); String name = playerName(stack);
        if (name.isBlank()) {
            if (!ctx.getLevel().isClientSide) onProfileUnavailable(ctx, PlayerSkinLookup.Status.PLAYER_DOES_NOT_EXIST);
            return InteractionResult.FAIL;
        }
        // The client reports success at once; all lookups and effects happen on the server.
        if (ctx.getLevel().isClientSide) return InteractionResult.SUCCESS;
        PlayerSkinLookup.LookupResult res = skin(stack);
        if (res != null) return useProfileOn(ctx, res);

        if (!(ctx.getLevel() instanceof ServerLevel level) || !(ctx.getPlayer() instanceof ServerPlayer player))
            return InteractionResult.FAIL;
        // A second use while the same stack is still waiting is consumed without starting another
        // lookup.
        if (!pending.add(stack)) return InteractionResult.CONSUME;
        // Snapshot of the clicked block, compared later to detect a change during the lookup.
        BlockState state = level.getBlockState(ctx.getClickedPos());
        PlayerSkinLookup.lookup(name).thenAccept(found -> level.getServer().execute(() -> {
            // Cleared before the checks, so a later use can retry even when this result is
            // discarded.
            pending.remove(stack);
            // Every condition of the original click is checked again, because the player, the held
            // stack, its name or the block may have changed while waiting. Any mismatch drops the
            // result silently.
            if (player.hasDisconnected() || !player.isAlive() || player.level() != level || stack.isEmpty()
                    || player.getItemInHand(ctx.getHand()) != stack || !name.equals(playerName(stack))
                    || level.getBlockState(ctx.getClickedPos()) != state
                    || !player.canInteractWithBlock(ctx.getClickedPos(), 1.0)
                    || !level.mayInteract(player, ctx.getClickedPos())
                    || !player.mayUseItemAt(ctx.getClickedPos(), ctx.getClickedFace(), stack)) return;
            if (!found.found()) {
                onProfileUnavailable(ctx, found.status());
                return;
            }
            setProfile(stack, found); useProfileOn(ctx, found);
        }));
        return InteractionResult.CONSUME;
    }
    protected abstract InteractionResult useProfileOn(UseOnContext ctx, PlayerSkinLookup.LookupResult profile);
    protected void onProfileUnavailable(UseOnContext ctx, PlayerSkinLookup.Status status) {}
    @Nullable private ResolvableProfile matchingProfile(ItemStack stack) {
        ResolvableProfile profile = stack.get(DataComponents.PROFILE); String name = playerName(stack);
        // Renaming the stack makes an old profile stop matching, which sends inventoryTick and
        // useOn back to a fresh lookup.
        return !name.isBlank() && profile != null && profile.name().orElse("").equalsIgnoreCase(name) && profile.properties().containsKey("textures") ? profile : null;
    }
}
