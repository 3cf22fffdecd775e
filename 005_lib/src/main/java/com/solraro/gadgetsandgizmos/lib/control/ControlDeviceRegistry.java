/*
 * Maps blocks to a device Kind and turns block entities into ControllerDiscoveryNode entries for a
 * controller's device list. describe classifies one block entity. adjacent covers the six
 * neighbours, describeComponents expands embedded components, and connected adds the upgrade
 * module stack to the neighbours. Every collector removes duplicates by node id, keeping the first
 * node seen. The table is guarded by the class lock, and each block may be registered only once.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.blockentity.EmbeddedBlockEntities;
import com.solraro.gadgetsandgizmos.lib.discovery.ControllerDiscoveryKind;
import com.solraro.gadgetsandgizmos.lib.discovery.ControllerDiscoveryNode;
import com.solraro.gadgetsandgizmos.lib.display.AccDisplaySourceRegistry;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Classifies controller-addressable devices by block. */
public final class ControlDeviceRegistry {

    public enum Kind {
        COMPUTER,
        DISPLAY,
        CAMERA,
        SHIP_MODULE
    }

    /**
     * Kept in registration order; read and written only under the class lock.
     */
    private static final Map<Block, Kind> TYPES = new LinkedHashMap<>();

    private ControlDeviceRegistry() {
    }

    public static synchronized void register(Block block, Kind kind) {
        Objects.requireNonNull(block);
        Objects.requireNonNull(kind);
        // A second registration of the same block throws, even with the same kind.
        if (TYPES.putIfAbsent(block, kind) != null) {
            throw new IllegalStateException(
                    "Control device already registered: " + BuiltInRegistries.BLOCK.getKey(block));
        }
    }

    public static synchronized @Nullable Kind kind(String blockId) {
        // An unparsable id yields null instead of throwing; otherwise the result is null unless
        // the resolved block was registered.
        ResourceLocation id = ResourceLocation.tryParse(blockId == null ? "" : blockId);
        return id == null ? null : TYPES.get(BuiltInRegistries.BLOCK.get(id));
    }

    public static boolean isDisplay(String blockId) {
        return kind(blockId) == Kind.DISPLAY;
    }

    public static boolean isCamera(String blockId) {
        return kind(blockId) == Kind.CAMERA;
    }

    /**
     * Builds a discovery node for a registered device, display, computer or
     * display source; networked displays are described by their root.
     */
    public static @Nullable ControllerDiscoveryNode describe(@Nullable BlockEntity candidate) {
        if (candidate == null || candidate.isRemoved()) return null;
        BlockEntity be = candidate;
        Kind kind;
        synchronized (ControlDeviceRegistry.class) {
            // Only the table read is locked; the rest works on the block entity alone.
            kind = TYPES.get(be.getBlockState().getBlock());
        }
        // The interfaces override the table. Any ControlDisplay counts as DISPLAY and is described
        // by its network root, so every display in a network yields the same node. Any
        // ControlComputer counts as COMPUTER.
        if (be instanceof ControlDisplay display) {
            ControlDisplay root = display.networkRoot();
            if (root != null) be = root.displayBlockEntity();
            kind = Kind.DISPLAY;
        } else if (be instanceof ControlComputer) {
            kind = Kind.COMPUTER;
        }
        boolean source = AccDisplaySourceRegistry.isSource(be);
        // A block without a kind still yields a node if it is a display source.
        if (kind == null && !source) return null;
        UUID scope = WorldSpaces.containingId(be);
        BlockPos pos = be.getBlockPos();
        // Group is world outside any world space, otherwise sublevel: followed by the space id.
        String group = scope == null ? "world" : "sublevel:" + scope;
        String blockId = BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock()).toString();
        // DISPLAY stays DISPLAY, even when the block is also a source, because that test comes
        // first. CAMERA or any source becomes DISPLAY_ADAPTER. Everything else, including COMPUTER
        // and SHIP_MODULE, becomes MACHINE.
        ControllerDiscoveryKind discovery = kind == Kind.DISPLAY ? ControllerDiscoveryKind.DISPLAY
                : kind == Kind.CAMERA || source ? ControllerDiscoveryKind.DISPLAY_ADAPTER
                : ControllerDiscoveryKind.MACHINE;
        // At packed position 42 outside any space, a display gets acc_display::world::42, an
        // adapter gets display_source::world::42, and a machine gets its block id, then @42#world.
        String id = discovery == ControllerDiscoveryKind.DISPLAY
                ? "acc_display::" + group + "::" + pos.asLong()
                : discovery == ControllerDiscoveryKind.DISPLAY_ADAPTER
                ? "display_source::" + group + "::" + pos.asLong()
                : blockId + "@" + pos.asLong() + "#" + (scope == null ? "world" : scope);
        // Label is the block name plus the short position; the dimension is empty when the level
        // is missing.
        return new ControllerDiscoveryNode(id, discovery, group, blockId,
                be.getBlockState().getBlock().getName().getString() + " [" + pos.toShortString() + "]", scope, pos)
                .withDimension(be.getLevel() == null ? "" : be.getLevel().dimension().location().toString());
    }

    public static List<ControllerDiscoveryNode> adjacent(BlockEntity origin) {
        if (origin == null || origin.getLevel() == null) return List.of();
        Map<String, ControllerDiscoveryNode> nodes = new LinkedHashMap<>();
        UUID scope = WorldSpaces.containingId(origin);
        for (Direction face : Direction.values()) {
            // Neighbours are looked up with the origin's own space id.
            BlockEntity be = WorldSpaces.loadedBlockEntity(origin.getLevel(), scope, origin.getBlockPos().relative(face));
            // putIfAbsent keeps one node per id, so a display network touching the origin on two
            // faces appears once.
            for (ControllerDiscoveryNode node : describeComponents(be)) nodes.putIfAbsent(node.nodeId(), node);
        }
        return List.copyOf(nodes.values());
    }

    public static List<ControllerDiscoveryNode> describeComponents(@Nullable BlockEntity entity) {
        Map<String, ControllerDiscoveryNode> nodes = new LinkedHashMap<>();
        // Components that are not devices describe to null and are skipped.
        for (BlockEntity component : EmbeddedBlockEntities.components(entity)) {
            ControllerDiscoveryNode node = describe(component);
            if (node != null) nodes.putIfAbsent(node.nodeId(), node);
        }
        return List.copyOf(nodes.values());
    }

    /** Returns adjacent devices plus the components of the upgrade module stack, excluding the origin. */
    public static List<ControllerDiscoveryNode> connected(BlockEntity origin, boolean upright) {
        if (origin == null) return List.of();
        Map<String, ControllerDiscoveryNode> nodes = new LinkedHashMap<>();
        // Adjacent nodes go in first, so they win over stack nodes with the same id.
        for (ControllerDiscoveryNode node : adjacent(origin)) {
            nodes.putIfAbsent(node.nodeId(), node);
        }
        for (BlockEntity entity : UpgradeModuleConnections.stack(origin, upright)) {
            for (BlockEntity component : EmbeddedBlockEntities.components(entity)) {
                // The origin is skipped only while walking the stack.
                if (component == origin) continue;
                ControllerDiscoveryNode node = describe(component);
                if (node != null) nodes.putIfAbsent(node.nodeId(), node);
            }
        }
        return List.copyOf(nodes.values());
    }
}
