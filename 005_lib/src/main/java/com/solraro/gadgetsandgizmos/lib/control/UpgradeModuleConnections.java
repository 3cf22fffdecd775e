/*
 * Finds the upgrade modules connected to a controller block entity from three sources: the mount
 * stack beneath it, its six neighbours, and explicit links that may point into other bodies.
 * locatedGroups gathers these into Cluster records, one per module's connected block group, and
 * removes duplicates by level, body and position so a group reached twice appears once. groups,
 * moduleCount, modules and clusters are all views over that list. stack and the limited
 * controlModuleBelow walk downward through mount blocks and stop after 32 steps, at an unloaded
 * position or where the stack breaks. Every lookup goes through find, so disabled modules are
 * never reported.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import com.solraro.gadgetsandgizmos.lib.blockentity.EmbeddedBlockEntities;
import com.solraro.gadgetsandgizmos.lib.blockentity.EmbeddedBlockEntityProvider;
import com.solraro.gadgetsandgizmos.lib.multiblock.ConnectedBlockGroup;
import com.solraro.gadgetsandgizmos.lib.physics.WorldSpaces;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Discovery of upgrade modules connected to a controller. */
public final class UpgradeModuleConnections {
    private UpgradeModuleConnections() { }

    /**
     * Returns null for an unloaded position before the block entity is read, for a block with no
     * embedded UpgradeModule, and for a module whose enabled() is false.
     */
    public static @Nullable UpgradeModule find(Level level, BlockPos position) {
        if (!level.isLoaded(position)) return null;
        BlockEntity entity = level.getBlockEntity(position);
        UpgradeModule module = EmbeddedBlockEntities.find(entity, UpgradeModule.class);
        return module != null && module.enabled() ? module : null;
    }

    public static boolean interact(Level level, BlockPos position, Player player,
            InteractionHand hand, BlockHitResult hit) {
        UpgradeModule module = find(level, position);
        return module != null && module.interact(player, hand, hit);
    }

    public static List<ConnectedBlockGroup> groups(BlockEntity controller, boolean exposed,
            List<Link> links) {
        return locatedGroups(controller, exposed, links).stream().map(Cluster::group).toList();
    }

    /** Module slots behind the located clusters. */
    public static int moduleCount(BlockEntity controller, boolean exposed, List<Link> links) {
        // Sums moduleCount() over every module found at each member position of each cluster, so a
        // multi-inventory module counts as several slots and members without an enabled module add
        // nothing.
        int count = 0;
        for (Cluster located : locatedGroups(controller, exposed, links)) {
            for (BlockPos position : located.group().members()) {
                UpgradeModule module = find(located.level(), position);
                if (module != null) count += module.moduleCount();
            }
        }
        return count;
    }

    public static List<UpgradeModule> modules(BlockEntity controller, boolean exposed,
            List<Link> links) {
        List<UpgradeModule> modules = new ArrayList<>();
        for (Cluster located : locatedGroups(controller, exposed, links)) {
            for (BlockPos position : located.group().members()) {
                UpgradeModule module = find(located.level(), position);
                if (module != null) modules.add(module);
            }
        }
        return List.copyOf(modules);
    }

    public static List<Cluster> clusters(BlockEntity controller, boolean exposed,
            List<Link> links) {
        return locatedGroups(controller, exposed, links);
    }

    private static List<Cluster> locatedGroups(BlockEntity controller, boolean exposed,
            List<Link> links) {
        Level level = controller.getLevel();
        // A controller with no level has no neighbours to scan, so the result is empty.
        if (level == null) return List.of();
        List<Cluster> result = new ArrayList<>();
        // Stack members are added first, then neighbours, then links; a group already claimed by
        // an earlier source is skipped later, so its attached flag comes from the first source
        // that reached it.
        Set<Member> seen = new HashSet<>();
        for (BlockEntity stacked : stack(controller, exposed)) {
            // The stack starts with the controller itself, so a controller that is also a module
            // becomes its own cluster.
            add(result, seen, level, stacked.getBlockPos(), true);
        }
        for (Direction direction : Direction.values()) {
            add(result, seen, level, controller.getBlockPos().relative(direction), true);
        }
        for (Link link : links) {
            // Each link is resolved through WorldSpaces into the level of its body; a link whose
            // level can't be resolved is dropped, and linked groups are marked as not attached.
            Level targetLevel = WorldSpaces.targetLevel(level, link.body());
            if (targetLevel != null) add(result, seen, targetLevel, link.pos(), false);
        }
        return List.copyOf(result);
    }

    public static List<BlockEntity> stack(BlockEntity controller, boolean exposed) {
        if (controller == null) return List.of();
        List<BlockEntity> result = new ArrayList<>();
        result.add(controller);
        Level level = controller.getLevel();
        // When not exposed, or when there is no level, only the controller is returned.
        if (!exposed || level == null) return List.copyOf(result);
        BlockPos position = controller.getBlockPos().below();
        // Walks at most 32 blocks straight down and stops at the first unloaded position.
        for (int depth = 0; depth < 32 && level.isLoaded(position); depth++,
                position = position.below()) {
            BlockEntity entity = level.getBlockEntity(position);
            // The block entity is added before the mount checks, so the block that ends the chain
            // still appears in the result if it has an entity.
            if (entity != null) result.add(entity);
            BlockState state = level.getBlockState(position);
            // To continue, the block must be a ComputerMountSurface whose computer face is UP and
            // whose mount height is exactly 16.
            if (!(state.getBlock() instanceof ComputerMountSurface surface)
                    || surface.computerFace(state) != Direction.UP
                    || surface.computerMountHeight(state) != 16) break;
            // A mount without a module only extends the chain if it connects the stack.
            if (find(level, position) == null && !surface.connectsComputerStack(state)) break;
        }
        return List.copyOf(result);
    }

    private static void add(List<Cluster> groups, Set<Member> seen, Level level,
            BlockPos position, boolean attached) {
        UpgradeModule module = find(level, position);
        // Only a module that is itself a block entity can be placed in a body, so any other module
        // is ignored.
        if (!(module instanceof BlockEntity entity)) return;
        UUID body = WorldSpaces.containingId(entity);
        Member owner = new Member(level, body, position);
        // Only the reached position is tested, but every member of the group is marked as seen
        // below, so reaching any member of a group that was already added is skipped.
        if (seen.contains(owner)) return;
        ConnectedBlockGroup group = module.multiblock();
        for (BlockPos member : group.members()) {
            seen.add(new Member(level, body, member));
        }
        groups.add(new Cluster(level, group, attached));
    }

    /** A control module carrier directly below the controller. */
    public static @Nullable ControlModuleCarrier controlModuleBelow(
            BlockEntity controller, boolean exposed) {
        Level level = controller.getLevel();
        if (!exposed || level == null) return null;
        UpgradeModule module = find(level, controller.getBlockPos().below());
        return module instanceof ControlModuleCarrier carrier
                && carrier.hasControlModule() ? carrier : null;
    }

    /**
     * Variant bounded by a module budget that searches down the mount stack
     * below the controller for a control module carrier.
     */
    public static @Nullable ControlModuleCarrier controlModuleBelow(
            BlockEntity controller, boolean exposed, int moduleLimit) {
        // A limit below 1 is rejected before any world access.
        if (moduleLimit < 1) throw new IllegalArgumentException("Module limit must be positive");
        Level level = controller.getLevel();
        if (!exposed || level == null) return null;
        int observedModules = 0;
        // An embedded preview entity counts as the first member of the chain.
        if (controller instanceof EmbeddedBlockEntityProvider provider) {
            BlockEntity top = provider.getEmbeddedBlockEntityPreview();
            if (top != null) {
                int height = mountHeight(top);
                UpgradeModule topModule = EmbeddedBlockEntities.find(top, UpgradeModule.class);
                observedModules = topModule == null ? 0 : topModule.moduleCount();
                // The preview must sit on a mount whose height is strictly between 0 and 16, and
                // its module count must not already exceed the limit; otherwise no carrier is
                // returned.
                if (height <= 0 || height >= 16 || observedModules > moduleLimit) {
                    return null;
                }
                if (topModule == null && (!(top.getBlockState().getBlock()
                        instanceof ComputerMountSurface topSurface)
                        || !topSurface.connectsComputerStack(top.getBlockState()))) {
                    return null;
                }
                ControlModuleCarrier topCarrier = topModule instanceof ControlModuleCarrier found
                        && topModule.enabled() ? found : null;
                if (topCarrier != null && topCarrier.hasControlModule()) return topCarrier;
            }
        }
        BlockPos position = controller.getBlockPos().below();
        // Unlike stack(), every step must be loaded and hold a block entity on a mount of height
        // exactly 16, any failure returns null, and the walk also ends once the observed module
        // count reaches the limit.
        for (int depth = 0; depth < 32 && observedModules < moduleLimit; depth++,
                position = position.below()) {
            if (!level.isLoaded(position)) return null;
            BlockEntity stacked = level.getBlockEntity(position);
            if (stacked == null || mountHeight(stacked) != 16) return null;
            UpgradeModule module = find(level, position);
            BlockState state = stacked.getBlockState();
            // A mount without a module only continues the chain if it connects the stack.
            if (module == null && (!(state.getBlock() instanceof ComputerMountSurface surface)
                    || !surface.connectsComputerStack(state))) return null;
            int moduleCount = module == null ? 0 : module.moduleCount();
            // With a limit of 2, a preview holding one module sets the count to 1; a mount below
            // that reports 2 then fails 2 > 2 - 1 and the search returns null, and a negative
            // count is rejected too.
            if (moduleCount < 0 || moduleCount > moduleLimit - observedModules) return null;
            observedModules += moduleCount;
            ControlModuleCarrier carrier =
                    module instanceof ControlModuleCarrier found ? found : null;
            if (carrier != null && carrier.hasControlModule()) return carrier;
        }
        return null;
    }

    /**
     * Returns -1 for anything that is not an UP-facing ComputerMountSurface, which fails the
     * height checks in both callers.
     */
    private static int mountHeight(BlockEntity entity) {
        BlockState state = entity.getBlockState();
        return state.getBlock() instanceof ComputerMountSurface surface
                && surface.computerFace(state) == Direction.UP
                        ? surface.computerMountHeight(state) : -1;
    }

    /**
     * Key used to remove duplicate groups; the same position in a different level or body counts
     * as a different member.
     */
    private record Member(
            Level level, @Nullable UUID body, BlockPos pos) { }

    /** Linked module position, optionally inside a body. */
    public record Link(@Nullable UUID body, BlockPos pos) {
        /**
         * Stores an immutable copy of the position, so a mutable BlockPos passed in can't later
         * change the link or its equality.
         */
        public Link { pos = pos.immutable(); }
    }

    public record Cluster(
            Level level, ConnectedBlockGroup group, boolean attached) {
        public List<UpgradeModule> modules() {
            // Looks the modules up again on every call, so a module that is disabled or removed
            // drops out.
            return group.members().stream()
                    .map(position -> find(level, position)).filter(Objects::nonNull).toList();
        }

        public String id() {
            // Builds the key from the dimension, the containing body and the origin, for example
            // compute::<dimension>::world::<origin as long> when the origin is not inside a body.
            UUID body = WorldSpaces.containingId(level, group.origin());
            return "compute::" + level.dimension().location() + "::"
                    + (body == null ? "world" : body) + "::" + group.origin().asLong();
        }
    }
}
