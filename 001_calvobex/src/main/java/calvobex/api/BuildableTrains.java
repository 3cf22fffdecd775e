package calvobex.api;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import calvobex.ClientLinks;
import calvobex.ServerThread;
import calvobex.SubLevelLinks;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Queries another mod is likely to need about blocks on buildable trains.
 *
 * You should not need any other buildabletrains class to use this.
 */
public final class BuildableTrains {

    private BuildableTrains() {}

    /**
     * Whether this block is part of a built train.
     */
    public static boolean isOnATrain(Level level, BlockPos pos) {
        return carriageOf(level, pos) != null;
    }

    /**
     * The entity id of the carriage whose sub-level contains this block, or null if it is not on one.
     */
    public static UUID carriageOf(Level level, BlockPos pos) {
        SubLevel sub = containing(level, pos);
        if (sub == null || sub.isRemoved()) return null;
        SubLevelLinks.Link link = SubLevelLinks.linkForSubLevel(sub.getUniqueId());
        return link == null ? null : link.entityId;
    }

    /**
     * Where the centre of this block actually is in the world, or null if it is not on a built train.
     */
    public static Vec3 positionOf(Level level, BlockPos pos) {
        SubLevel sub = containing(level, pos);
        // This needs the same link as carriageOf, so a sub-level that belongs to no carriage
        // counts as off the train.
        if (sub == null || sub.isRemoved() || SubLevelLinks.linkForSubLevel(sub.getUniqueId()) == null) return null;

        // A pose that throws when read is reported like a block off the train, as null, rather
        // than passing the exception to the caller.
        try {
            return sub.logicalPose().transformPosition(Vec3.atCenterOf(pos));
        } catch (RuntimeException notInjectedYet) {
            return null;
        }
    }

    /**
     * Where this block actually is, or null unless it is on the given carriage.
     */
    public static Vec3 positionOf(Level level, UUID carriageId, BlockPos pos) {
        // Null unless the block's carriage is exactly carriageId, including when the block is on
        // no carriage.
        if (carriageId == null || !carriageId.equals(carriageOf(level, pos))) return null;
        return positionOf(level, pos);
    }

    /**
     * The Create carriage entity for a built train, looked up by the id carriageOf() returned,
     * or null if it is missing or removed.
     */
    public static AbstractContraptionEntity carriageEntity(ServerLevel level, UUID carriageId) {
        if (carriageId == null) return null;
        Entity entity = level.getEntity(carriageId);
        // Null for an entity of any other type as well as for a removed one.
        return entity instanceof AbstractContraptionEntity ace && !ace.isRemoved() ? ace : null;
    }

    /**
     * A free spot above this block, in world coordinates: the first of the one to three blocks above it
     * that has a replaceable block both there and directly over it.
     *
     * Null off the server thread, if there is no train block here, or if none of those spots is free.
     *
     * @param level the server level.
     * @param pos the block on the carriage body to stand the thing on.
     * @return above the block, in the world OR null
     */
    public static Vec3 landingSpotAbove(ServerLevel level, BlockPos pos) {
        // Off the server thread this returns null before touching the world, as documented above.
        if (!ServerThread.here(level, "somewhere to land a passenger on a buildable train")) return null;
        Vec3 here = positionOf(level, pos);
        if (here == null) return null;
        // Tries the spot one, two, then three blocks up, and takes the first where that spot and
        // the block over it are both replaceable. The positions are the train's own block
        // positions, so "up" follows the carriage and not the world.
        for (int up = 1; up <= 3; up++) {
            BlockPos head = pos.above(up + 1);
            if (level.getBlockState(pos.above(up)).canBeReplaced() && level.getBlockState(head).canBeReplaced()) {
                try {
                    // For up = 1, the local point is the centre of the block one above pos,
                    // (x+0.5, y+1.5, z+0.5), moved into the world by the sub-level's pose.
                    return containing(level, pos).logicalPose().transformPosition(Vec3.atCenterOf(pos).add(0, up, 0));
                } catch (RuntimeException notInjectedYet) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Null level or pos, or any failure in Sable, including its classes failing to link, reads as
     * "not on a sub-level".
     */
    private static SubLevel containing(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        try {
            // On the client the level argument is not passed to Sable.
            return level.isClientSide ? Sable.HELPER.getContainingClient(pos) : Sable.HELPER.getContaining(level, pos);
        } catch (RuntimeException | LinkageError unasked) {
            return null;
        }
    }

    /**
     * Whether the client has this carriage entity linked to a built train.
     */
    public static boolean isLinkedOnClient(int carriageEntityId) {
        return ClientLinks.isLinked(carriageEntityId);
    }
}
