/*
 * Classifies block entities as item, fluid or energy storage, and finds the blocks that make up a
 * storage structure. Classification only considers blocks from Create-family namespaces or the
 * include tag, and it uses block-id and class-name fragments together with exposed capabilities.
 * For a structure, the steps chain: controller resolves any member to its controller, extent turns
 * that controller into a box, and members scans the box. The scan keeps loaded entities of the
 * same type whose controller resolves back to the same object. FAMILY is the only shared state, a
 * cache of family lookups per namespace.
 */
package com.solraro.gadgetsandgizmos.lib.create;

import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * Recognises Create storage block entities and the extents of their structures.
 *
 * <p>Besides Create itself, any mod declaring a dependency on {@code create} counts as part of the
 * Create family ({@link #createFamily}). Blocks of other mods are only picked up through the include
 * tag passed to {@link #kind}.</p>
 *
 * <p>Extent source: {@code IMultiBlockEntityContainer} for multiblocks, otherwise a single block
 * whose axis comes from the block state's horizontal facing or axis.</p>
 */
public final class CreateStorageContainers {

    /**
     * Serves both as Create's own namespace and as the mod id looked for among other mods'
     * declared dependencies.
     */
    public static final String CREATE = "create";

    /** The storage kinds a container can offer. */
    public enum Kind {
        ITEMS("items"), FLUIDS("fluids"), ENERGY("energy");

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public static Kind fromId(String id) {
            // A linear scan over the three kinds; an unknown id or null returns null rather than
            // throwing.
            for (Kind k : values()) if (k.id.equals(id)) return k;
            return null;
        }
    }

    /** Bounding box of a storage structure, starting at its controller, with its main axis. */
    public record Extent(BlockPos origin, int sizeX, int sizeY, int sizeZ, Direction.Axis axis) {
        /**
         * Single-block extents only ever take X or Z from a horizontal facing or axis, so only
         * multiblock extents can be vertical.
         */
        public boolean vertical() {
            return axis == Direction.Axis.Y;
        }
    }

    // ---- dynamic Create-addon compat ----------------------------------------------------
    /**
     * namespace -> "is Create or declares a dependency on create?". {@link ModList} is fixed at
     * startup, so entries are never invalidated.
     */
    private static final Map<String, Boolean> FAMILY = new ConcurrentHashMap<>();

    /** Is {@code namespace} vanilla Create or a mod declaring a dependency on it? Cached. */
    public static boolean createFamily(String namespace) {
        // Null or blank namespaces are rejected before the cache is touched, so they never become
        // keys.
        if (namespace == null || namespace.isBlank()) return false;
        if (CREATE.equals(namespace)) return true;
        // A namespace with no loaded mod container resolves to false, and that false is cached
        // like any other answer.
        return FAMILY.computeIfAbsent(namespace, ns -> ModList.get()
                .getModContainerById(ns)
                .map(c -> c.getModInfo().getDependencies().stream()
                        .anyMatch(d -> CREATE.equals(d.getModId())))
                .orElse(false));
    }

    private CreateStorageContainers() {}

    // Name fragments (block id path or class name) that mark a container's kind.
    private static final List<String> ITEM_WORDS = List.of("vault", "chest");
    private static final List<String> FLUID_WORDS = List.of("tank", "vessel");
    private static final List<String> ENERGY_WORDS = List.of("battery", "accumulator", "capacitor");

    /**
     * Classifies a block entity by its block id path, class name and exposed capabilities. Blocks in
     * {@code exclude} are never classified; blocks in {@code include} are considered even outside the
     * Create family and fall back to their capabilities when no name fragment matches.
     */
    public static Kind kind(BlockEntity be, TagKey<Block> include, TagKey<Block> exclude) {
        // A level is required here because has() calls getCapability on it without its own check.
        if (be == null || be.isRemoved() || be.getLevel() == null) return null;
        BlockState state = be.getBlockState();
        if (exclude != null && state.is(exclude)) return null;

        boolean explicit = include != null && state.is(include);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Without the include tag, a block outside the Create family is rejected before any
        // capability query.
        if (!explicit && !createFamily(id.getNamespace())) return null;

        // Block path and class name are joined with a space so a fragment can match either. For
        // example, path "fluid_tank" contains "tank".
        String text = (id.getPath() + " " + be.getClass().getSimpleName()).toLowerCase(Locale.ROOT);
        boolean items = has(be, Capabilities.ItemHandler.BLOCK);
        boolean fluids = has(be, Capabilities.FluidHandler.BLOCK);
        boolean energy = has(be, Capabilities.EnergyStorage.BLOCK);

        // Name matches first; a fluid-named container with only an item handler counts as items.
        if (matches(text, ITEM_WORDS) && items) return Kind.ITEMS;
        // A "vessel" that exposes both fluid and item handlers reports FLUIDS; with only an item
        // handler it reports ITEMS.
        if (matches(text, FLUID_WORDS) && (fluids || items))
            return fluids ? Kind.FLUIDS : Kind.ITEMS;
        if (matches(text, ENERGY_WORDS) && energy) return Kind.ENERGY;

        // Tagged blocks without a name match fall back to capability order: items, fluids, energy.
        if (!explicit) return null;
        // For example, a tagged block with no name match that exposes both item and fluid handlers
        // reports ITEMS.
        return items ? Kind.ITEMS : fluids ? Kind.FLUIDS : energy ? Kind.ENERGY : null;
    }

    /**
     * Falls back to the given entity when it is not a multiblock or its controller is null, so a
     * non-null input never yields null.
     */
    public static BlockEntity controller(BlockEntity be) {
        if (be instanceof IMultiBlockEntityContainer mb) {
            BlockEntity controller = mb.getControllerBE();
            return controller == null ? be : controller;
        }
        return be;
    }

    public static Extent extent(BlockEntity controller) {
        BlockPos origin = controller.getBlockPos();
        if (controller instanceof IMultiBlockEntityContainer mb) {
            // Both values are clamped to at least 1, so the size - 1 offsets in members() are
            // never negative. Width spans both cross-section sides and height runs along the main
            // axis. For example, an X-axis structure with width 2 and height 3 gives sizes 3, 2,
            // 2.
            int capacity = Math.max(1, mb.getWidth());
            int span = Math.max(1, mb.getHeight());

            return switch (mb.getMainConnectionAxis()) {
                case X -> new Extent(origin, span, capacity, capacity, Direction.Axis.X);
                case Z -> new Extent(origin, capacity, capacity, span, Direction.Axis.Z);
                default -> new Extent(origin, capacity, span, capacity, Direction.Axis.Y);
            };
        }

        // Single-block containers: take the axis from the block state's horizontal facing or axis.
        BlockState state = controller.getBlockState();
        Direction.Axis in = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis()
                : state.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)
                ? state.getValue(BlockStateProperties.HORIZONTAL_AXIS) : Direction.Axis.X;
        return new Extent(origin, 1, 1, 1, in);
    }

    /**
     * Returns an unmodifiable list, in scan order, of the loaded structure blocks that belong to
     * this controller. The result is empty only for a null controller or one without a level.
     */
    public static List<BlockEntity> members(BlockEntity controller) {
        if (controller == null
                || controller.getLevel() == null) return List.of();

        Extent extent = extent(controller);
        List<BlockEntity> found = new ArrayList<>();

        // Walks the inclusive box from origin to origin plus size - 1 on each axis, so a 1x1x1
        // extent visits only the origin.
        for (BlockPos pos : BlockPos.betweenClosed(
                extent.origin(),
                extent.origin()
                        .offset(
                                extent.sizeX() - 1,
                                extent.sizeY() - 1,
                                extent.sizeZ() - 1))) {
            // Skip unloaded positions rather than loading the chunks the extent crosses.
            if (!controller.getLevel()
                    .isLoaded(pos)) continue;
            BlockEntity be = controller.getLevel()
                    .getBlockEntity(pos);

            // Only entities of the controller's exact block-entity type count, which keeps a
            // neighbouring container of another kind out of the box.
            if (be == null
                    || be.getType() != controller.getType()) continue;
            // Identity comparison: a member whose controller is unloaded resolves to itself and is
            // left out.
            if (controller(be) != controller) continue;
            found.add(be);
        }

        // The controller is always included, placed first if the scan missed it.
        if (!found.contains(controller)) found.addFirst(controller);
        return List.copyOf(found);
    }

    private static boolean matches(String text, List<String> words) {
        // Plain substring test, so any fragment anywhere in the text counts.
        for (String word : words) if (text.contains(word)) return true;
        return false;
    }

    /**
     * Asks for the capability with no side first, then from each of the six directions, and stops
     * at the first non-null handler.
     */
    private static <T> boolean has(BlockEntity be, BlockCapability<T, Direction> capability) {
        var level = be.getLevel();
        if (level.getCapability(capability, be.getBlockPos(), be.getBlockState(), be, null) != null) return true;
        for (Direction side : Direction.values())
            if (level.getCapability(capability, be.getBlockPos(), be.getBlockState(), be,
                    side) != null) return true;
        return false;
    }
}
