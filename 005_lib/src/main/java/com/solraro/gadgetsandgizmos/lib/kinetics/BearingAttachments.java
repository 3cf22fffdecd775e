/*
 * Stores maglev state, per-head offsets and a collision-ignore flag in each supported block
 * entity's persistent data under DATA_KEY, and acts on that state. Callers register a binding per
 * block entity class, and the first registration installs the data adapter, click listeners and
 * cleanup listeners once. A registered magnet item converts a bearing on right-click, and a wrench
 * refunds the magnet on left-click. Graph ports read and write offsets and the ignore flag. Every
 * change goes through save, which fires the binding's callback when offsets or maglev change and
 * then calls tick, which recomputes collision overrides for current and former child bodies from
 * the shared CHILDREN map.
 */
package com.solraro.gadgetsandgizmos.lib.kinetics;

import com.solraro.gadgetsandgizmos.lib.graph.GraphValue;
import com.solraro.gadgetsandgizmos.lib.physics.SubLevelCollisionOverrides;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataAdapter;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataAdapterRegistry;
import com.solraro.gadgetsandgizmos.lib.probe.BlockEntityDataPort;
import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.joml.Vector3d;

/** Attaches maglev conversion, head offsets and collision overrides to existing bearing block entities. */
public final class BearingAttachments {
	public static final String DATA_KEY = "GadgetsNGizmosBearing";
	/**
	 * limit clamps every offset component into [-MAX_OFFSET, MAX_OFFSET], so a stored 12.5 reads
	 * back as 8.
	 */
	public static final double MAX_OFFSET = 8;
	/**
	 * Holds at most one binding per exact class; binding() picks the most specific match.
	 */
	private static final List<Binding<?>> BINDINGS = new ArrayList<>();
	/**
	 * Item ids accepted for conversion; convert stores the id used so removeMagnet can refund the
	 * same item.
	 */
	private static final Set<ResourceLocation> MAGNETS = new HashSet<>();
	private static final TagKey<Item> WRENCHES = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/wrench"));
	/**
	 * The child set and ignore flag last applied for a block entity; tick compares whole records
	 * so an unchanged tick does no work.
	 */
	private record Applied(java.util.Set<java.util.UUID> children, boolean ignored) {}
	/**
	 * Weak keys let discarded block entities drop out, and refreshCollisions iterates inside
	 * synchronized(CHILDREN) because iterating a synchronized map needs its lock.
	 */
	private static final Map<BlockEntity, Applied> CHILDREN = Collections.synchronizedMap(new WeakHashMap<>());
	private static BiPredicate<Player, BlockEntity> access = (player, target) -> player.mayBuild();
	/**
	 * Guards listener installation so that later registrations only add bindings.
	 */
	private static boolean installed;

	private BearingAttachments() {}

	/**
	 * childId is the body whose collisions are overridden, and linkPos locates a block entity
	 * whose Anchored flag mirrors this bearing's maglev state.
	 */
	public record Head(String key, java.util.UUID childId, BlockPos linkPos, Direction facing, double anchorDistance) {}
	/**
	 * Without heads the binding has the single key "", which exposes only the unprefixed
	 * head_offset ports and no links.
	 */
	public static <T extends BlockEntity> void register(Class<T> type, Function<T, Collection<java.util.UUID>> children, Consumer<T> changed) {
		register(type, children, changed, java.util.List.of(""), target -> java.util.List.of());
	}
	/**
	 * Child ids come from the heads, and heads with a null id are dropped.
	 */
	public static <T extends BlockEntity> void registerHeads(Class<T> type, java.util.List<String> keys, Function<T, Collection<Head>> heads, Consumer<T> changed) {
		register(type, target -> heads.apply(target).stream().map(Head::childId).filter(Objects::nonNull).toList(), changed, keys, heads);
	}
	private static <T extends BlockEntity> void register(Class<T> type, Function<T, Collection<java.util.UUID>> children, Consumer<T> changed, java.util.List<String> keys, Function<T, Collection<Head>> heads) {
		// A second registration for the same class is ignored, so the first binding wins.
		if (BINDINGS.stream().anyMatch(binding -> binding.type == type)) return;
		BINDINGS.add(new Binding<>(type, children, changed, java.util.List.copyOf(keys), heads));
		if (installed) return;
		installed = true;
		BlockEntityDataAdapterRegistry.register(200, new Adapter());
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, BearingAttachments::rightClick);
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, BearingAttachments::leftClick);
		// A server stop forgets every applied entry and every override.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
			CHILDREN.clear();
			SubLevelCollisionOverrides.clear(event.getServer());
		});
		NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
			// Unloading a level clears only that level's overrides; CHILDREN entries stay until
			// their keys are collected or released.
			if (event.getLevel() instanceof Level level) SubLevelCollisionOverrides.clear(level);
		});
	}
	public static void registerMagnet(ResourceLocation item) { MAGNETS.add(Objects.requireNonNull(item)); }
	/** Sets the permission check used by the magnet and wrench interactions. */
	public static void accessPolicy(BiPredicate<Player, BlockEntity> policy) { access = Objects.requireNonNull(policy); }

	public static boolean supported(BlockEntity target) { return binding(target) != null; }
	public static CompoundTag state(BlockEntity target) { return target.getPersistentData().getCompound(DATA_KEY); }
	public static boolean maglev(BlockEntity target) { return supported(target) && state(target).getBoolean("Maglev"); }

	public static Vec3 offset(BlockEntity target) { return offset(target, ""); }
	/**
	 * Gives zero unless maglev. A named head reads its own compound when one exists and otherwise
	 * falls back to the top-level offsets; missing keys read as 0.
	 */
	public static Vec3 offset(BlockEntity target, String head) {
		if (!maglev(target)) return Vec3.ZERO;
		CompoundTag data = state(target);
		if (!head.isEmpty() && data.getCompound("Heads").contains(head)) data = data.getCompound("Heads").getCompound(head);
		return new Vec3(limit(data.getDouble("OffsetX")), limit(data.getDouble("OffsetY")), limit(data.getDouble("OffsetZ")));
	}
	public static Vector3d offsetAnchor(BlockEntity target, Vector3d anchor) { return offsetAnchor(target, "", anchor); }
	/**
	 * JOML's add changes the given anchor in place and returns it.
	 */
	public static Vector3d offsetAnchor(BlockEntity target, String head, Vector3d anchor) {
		Vec3 offset = offset(target, head);
		return anchor.add(offset.x, offset.y, offset.z);
	}
	public static Collection<Head> heads(BlockEntity target) { Binding<?> binding = binding(target); return binding == null ? java.util.List.of() : binding.heads(target); }
	public static boolean linkAnchored(BlockEntity link) { return link != null && state(link).getBoolean("Anchored"); }
	/**
	 * Server-side only. Heads whose link chunk is not loaded are skipped, and a link is written
	 * only when its Anchored flag differs from the target's maglev.
	 */
	private static void updateLinks(BlockEntity target, Binding<?> binding) {
		for (Head head : binding.heads(target)) {
			if (head.linkPos() == null || !target.getLevel().hasChunkAt(head.linkPos())) continue;
			BlockEntity link = target.getLevel().getBlockEntity(head.linkPos());
			if (link == null || linkAnchored(link) == maglev(target)) continue;
			// Edits a copy and puts it back, so the stored tag is replaced as a whole.
			CompoundTag data = state(link).copy();
			data.putBoolean("Anchored", maglev(target));
			link.getPersistentData().put(DATA_KEY, data);
			link.setChanged();
			if (link instanceof SmartBlockEntity smart) smart.notifyUpdate();
		}
	}

	public static Component displayName(BlockEntity target) {
		Component name = target.getBlockState().getBlock().getName();
		return maglev(target) ? Component.translatable("gadgetsngizmos.bearing.maglev_name", name) : name;
	}

	/** Adds a maglev status line to the tooltip; returns whether anything was added. */
	public static boolean addTooltip(BlockEntity target, List<Component> tooltip) {
		if (!maglev(target)) return false;
		tooltip.add(Component.literal("    ").append(Component.translatable("gadgetsngizmos.bearing.maglev")).withStyle(ChatFormatting.AQUA));
		return true;
	}

	/**
	 * Refuses targets that are already maglev and items that are not registered magnets. It does
	 * not consume the item; rightClick shrinks the stack.
	 */
	public static boolean convert(BlockEntity target, ItemStack magnet) {
		if (!supported(target) || maglev(target) || !MAGNETS.contains(BuiltInRegistries.ITEM.getKey(magnet.getItem()))) return false;
		CompoundTag data = state(target).copy();
		data.putBoolean("Maglev", true);
		data.putString("Magnet", BuiltInRegistries.ITEM.getKey(magnet.getItem()).toString());
		save(target, data);
		return true;
	}

	/**
	 * When the stored magnet id does not parse or is no longer registered, nothing changes and the
	 * bearing stays maglev.
	 */
	public static ItemStack removeMagnet(BlockEntity target) {
		if (!maglev(target)) return ItemStack.EMPTY;
		ResourceLocation id = ResourceLocation.tryParse(state(target).getString("Magnet"));
		if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
		CompoundTag data = state(target).copy();
		data.putBoolean("Maglev", false);
		// Offsets and heads are cleared, but IgnoreCollisions is kept.
		data.remove("OffsetX"); data.remove("OffsetY"); data.remove("OffsetZ"); data.remove("Heads");
		save(target, data);
		return new ItemStack(BuiltInRegistries.ITEM.get(id));
	}

	/**
	 * Builds the current child set and ignore flag, and returns early when they match the last
	 * applied record.
	 */
	public static void tick(BlockEntity target) {
		Binding<?> binding = binding(target);
		if (binding == null || target.getLevel() == null) return;
		Level level = target.getLevel();
		if (!level.isClientSide) updateLinks(target, binding);
		java.util.Set<java.util.UUID> next = new HashSet<>();
		for (java.util.UUID id : binding.children(target)) if (id != null) next.add(id);
		boolean ignore = state(target).getBoolean("IgnoreCollisions");
		// A block entity seen for the first time compares against an empty, non-ignoring record,
		// so having no children and no flag costs nothing.
		Applied previous = CHILDREN.getOrDefault(target, new Applied(java.util.Set.of(), false));
		Applied current = new Applied(java.util.Set.copyOf(next), ignore);
		if (previous.equals(current)) return;
		CHILDREN.put(target, current);
		// Refreshes the union so that bodies which left the set get their override recomputed as
		// well.
		next.addAll(previous.children());
		refreshCollisions(level, next);
	}

	/**
	 * Drops the entry and refreshes its former children, so their override stays on only if
	 * another bearing still ignores them.
	 */
	public static void release(BlockEntity target) {
		Applied previous = CHILDREN.remove(target);
		if (previous != null && target.getLevel() != null) refreshCollisions(target.getLevel(), previous.children());
	}

	private static void refreshCollisions(Level level, java.util.Set<java.util.UUID> bodies) {
		synchronized (CHILDREN) {
			for (java.util.UUID id : bodies) {
				// A body is ignored if any live block entity in the same level has the flag set
				// and lists it. With two bearings sharing a child, one ignoring bearing is enough.
				boolean ignored = CHILDREN.entrySet().stream().anyMatch(entry -> !entry.getKey().isRemoved()
						&& entry.getKey().getLevel() == level && entry.getValue().ignored() && entry.getValue().children().contains(id));
				SubLevelCollisionOverrides.set(level, id, ignored);
			}
		}
	}

	/**
	 * ignore_collisions is writable on any supported target, but offset ports only while maglev.
	 * For "arm_head_offset_y", axis becomes "OffsetY" and key becomes "arm_" and then "arm".
	 */
	public static boolean write(BlockEntity target, String port, GraphValue value) {
		if (!supported(target)) return false;
		CompoundTag data = state(target).copy();
		if ("ignore_collisions".equals(port)) data.putBoolean("IgnoreCollisions", value.asBoolean());
		else {
			if (!maglev(target) || !offsetPort(binding(target), port)) return false;
			double number = value.asNumber();
			if (!Double.isFinite(number)) throw new IllegalArgumentException("Head offsets must be finite");
			String axis = "Offset" + port.substring(port.length() - 1).toUpperCase(Locale.ROOT);
			String key = port.substring(0, port.indexOf("head_offset_"));
			// An unprefixed write sets the top-level axis and the same axis on every existing
			// head.
			if (key.isEmpty()) {
				data.putDouble(axis, limit(number));
				CompoundTag heads = data.getCompound("Heads");
				for (String head : heads.getAllKeys()) heads.getCompound(head).putDouble(axis, limit(number));
			} else {
				key = key.substring(0, key.length() - 1);
				CompoundTag heads = data.getCompound("Heads");
				CompoundTag head = heads.contains(key) ? heads.getCompound(key) : new CompoundTag();
				// A new head is seeded with the current top-level offsets, so its other two axes
				// keep their values.
				if (!heads.contains(key)) for (String old : java.util.List.of("OffsetX", "OffsetY", "OffsetZ")) head.putDouble(old, data.getDouble(old));
				head.putDouble(axis, limit(number));
				heads.put(key, head);
				data.put("Heads", heads);
			}
		}
		// Returns false when nothing changed, which skips save and its callbacks.
		if (data.equals(state(target))) return false;
		save(target, data);
		return true;
	}
	/**
	 * Non-finite values read as 0, and -9.3 becomes -8.
	 */
	private static double limit(double value) { return Double.isFinite(value) ? Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, value)) : 0; }
	/**
	 * Unprefixed ports always match, and the empty key is never used as a prefix.
	 */
	private static boolean offsetPort(Binding<?> binding, String port) {
		if (java.util.Set.of("head_offset_x", "head_offset_y", "head_offset_z").contains(port)) return true;
		for (String key : binding.keys) if (!key.isEmpty() && java.util.Set.of(key + "_head_offset_x", key + "_head_offset_y", key + "_head_offset_z").contains(port)) return true;
		return false;
	}
	/**
	 * One offset per binding key, used by save to detect changes.
	 */
	private static List<Vec3> offsets(BlockEntity target) {
		Binding<?> binding = binding(target);
		return binding == null ? java.util.List.of() : binding.keys.stream().map(key -> offset(target, key)).toList();
	}

	/**
	 * Snapshots offsets and maglev before writing, so the binding's callback fires only on the
	 * server when one of them actually changed. tick then syncs collisions on either side, and
	 * notifyUpdate pushes the new data to clients.
	 */
	private static void save(BlockEntity target, CompoundTag data) {
		List<Vec3> previous = offsets(target);
		boolean wasMaglev = maglev(target);
		target.getPersistentData().put(DATA_KEY, data);
		target.setChanged();
		Binding<?> binding = binding(target);
		if (binding != null && (!previous.equals(offsets(target)) || wasMaglev != maglev(target)) && target.getLevel() instanceof ServerLevel) binding.changed(target);
		tick(target);
		if (target instanceof SmartBlockEntity smart) smart.notifyUpdate();
	}

	private static Binding<?> binding(BlockEntity target) {
		if (target == null) return null;
		Binding<?> found = null;
		// Replaces found with a binding whose type is a subclass of it: with bindings for A and
		// for B extending A, a B instance gets B's binding in any registration order.
		for (Binding<?> binding : BINDINGS) if (binding.type.isInstance(target) && (found == null || found.type.isAssignableFrom(binding.type))) found = binding;
		return found;
	}

	private record Binding<T extends BlockEntity>(Class<T> type, Function<T, Collection<java.util.UUID>> childIds, Consumer<T> refresh, java.util.List<String> keys, Function<T, Collection<Head>> headData) {
		Collection<java.util.UUID> children(BlockEntity target) { return childIds.apply(type.cast(target)); }
		void changed(BlockEntity target) { refresh.accept(type.cast(target)); }
		Collection<Head> heads(BlockEntity target) { return headData.apply(type.cast(target)); }
	}

	/**
	 * Cancels on both sides so the block's own use action does not run. Only the server converts,
	 * and it takes one magnet unless the player has instabuild.
	 */
	private static void rightClick(PlayerInteractEvent.RightClickBlock event) {
		BlockEntity target = event.getLevel().getBlockEntity(event.getPos());
		ItemStack stack = event.getItemStack();
		if (!supported(target) || maglev(target) || !MAGNETS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem())) || !access.test(event.getEntity(), target)) return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
		if (!event.getLevel().isClientSide && convert(target, stack) && !event.getEntity().getAbilities().instabuild) stack.shrink(1);
	}

	private static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
		// Reacts only to START and CLIENT_HOLD; other left-click actions pass through.
		if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START && event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD) return;
		BlockEntity target = event.getLevel().getBlockEntity(event.getPos());
		if (!maglev(target) || !access.test(event.getEntity(), target)) return;
		if (!(event.getItemStack().getItem() instanceof WrenchItem) && !event.getItemStack().is(WRENCHES)) return;
		// Cancelling keeps the wrench hit from breaking the block. The refund goes to the
		// inventory and is dropped if that fails.
		event.setCanceled(true);
		if (!event.getLevel().isClientSide) {
			ItemStack refund = removeMagnet(target);
			if (!refund.isEmpty() && !event.getEntity().addItem(refund)) event.getEntity().drop(refund, false);
		}
	}

	/**
	 * Registered as supplemental, so it adds bearing ports next to other adapters for the same
	 * block entity.
	 */
	private static final class Adapter implements BlockEntityDataAdapter<BlockEntity> {
		@Override public Class<BlockEntity> targetType() { return BlockEntity.class; }
		@Override public boolean supports(BlockEntity target) { return BearingAttachments.supported(target); }
		@Override public boolean isSupplemental() { return true; }
		@Override public BlockEntityDataPort port(BlockEntity target, String id) {
			// When the default lookup finds nothing, the unprefixed offset ports are still
			// resolved for a maglev target.
			BlockEntityDataPort descriptor = BlockEntityDataAdapter.super.port(target, id);
			if (descriptor != null) return descriptor;
			return BearingAttachments.maglev(target) && java.util.Set.of("head_offset_x", "head_offset_y", "head_offset_z").contains(id)
					? BlockEntityDataPort.readWrite(id, "number") : null;
		}
		/**
		 * Gives 1 when not maglev and 3 plus the key count otherwise, so a single-key binding
		 * gives 4 and the value changes whenever maglev toggles.
		 */
		@Override public long schemaRevision(BlockEntity target) { return BearingAttachments.maglev(target) ? 3 + BearingAttachments.binding(target).keys.size() : 1; }
		@Override public java.util.List<BlockEntityDataPort> ports(BlockEntity target) {
			java.util.ArrayList<BlockEntityDataPort> ports = new java.util.ArrayList<>(java.util.List.of(
					BlockEntityDataPort.readWrite("ignore_collisions", "boolean"), BlockEntityDataPort.readable("maglev", "boolean")));
			// Key "" yields head_offset_x, and key "arm" yields arm_head_offset_x.
			if (BearingAttachments.maglev(target)) for (String key : BearingAttachments.binding(target).keys) for (String axis : java.util.List.of("x", "y", "z"))
				ports.add(BlockEntityDataPort.readWrite((key.isEmpty() ? "" : key + "_") + "head_offset_" + axis, "number"));
			return ports;
		}
		@Override public GraphValue read(BlockEntity target, String port) {
			// Parses the port the same way write does and picks the axis from its last character.
			if (BearingAttachments.offsetPort(BearingAttachments.binding(target), port)) {
				String key = port.substring(0, port.indexOf("head_offset_"));
				Vec3 offset = BearingAttachments.offset(target, key.isEmpty() ? "" : key.substring(0, key.length() - 1));
				return GraphValue.number(port.endsWith("x") ? offset.x : port.endsWith("y") ? offset.y : offset.z);
			}
			return switch (port) {
				case "ignore_collisions" -> GraphValue.bool(BearingAttachments.state(target).getBoolean("IgnoreCollisions"));
				case "maglev" -> GraphValue.bool(BearingAttachments.maglev(target));
				case "head_offset_x" -> GraphValue.number(BearingAttachments.offset(target).x);
				case "head_offset_y" -> GraphValue.number(BearingAttachments.offset(target).y);
				case "head_offset_z" -> GraphValue.number(BearingAttachments.offset(target).z);
				default -> null;
			};
		}
		@Override public boolean write(BlockEntity target, String port, GraphValue value) { return BearingAttachments.write(target, port, value); }
	}
}
