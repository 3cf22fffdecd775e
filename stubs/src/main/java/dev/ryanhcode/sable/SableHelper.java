// Stand-in for Sable: lookups of the sub-level a position or an entity is in, written from this project's calls; not the real API.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.joml.Vector3dc;

public class SableHelper {
    /** The sub-level whose plot holds this block position, or null. */
    public SubLevel getContaining(Level level, Vec3i pos) {
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        if (container == null || pos == null) {
            return null;
        }
        for (SubLevel sub : container.getAllSubLevels()) {
            if (!sub.isRemoved() && sub.getPlot().contains(pos.getX() + 0.5D, pos.getZ() + 0.5D)) {
                return sub;
            }
        }
        return null;
    }

    /** The sub-level whose plot holds the block entity's position, or null. */
    public SubLevel getContaining(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        return blockEntity == null ? null : getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    /** The sub-level whose plot holds this point, or null. */
    public SubLevel getContaining(Level level, Vector3dc pos) {
        return getContaining(level, BlockPos.containing(pos.x(), pos.y(), pos.z()));
    }

    /** The client's sub-level whose plot holds this block position, or null (the stand-in client has none). */
    public ClientSubLevel getContainingClient(Vec3i pos) {
        return null;
    }

    /** The sub-level an entity stands on or in: the first whose world box holds its feet. */
    public SubLevel getTrackingSubLevel(Entity entity) {
        SubLevelContainer container = entity == null || entity.level() == null ? null
                : SubLevelContainer.getContainer(entity.level());
        if (container == null) {
            return null;
        }
        BoundingBox3d feet = new BoundingBox3d(entity.getX(), entity.getY() - 0.5D, entity.getZ(),
                entity.getX(), entity.getY(), entity.getZ());
        for (SubLevel sub : container.getAllSubLevels()) {
            if (!sub.isRemoved() && sub.getPlot().getBoundingBox() != null && sub.boundingBox().intersects(feet)) {
                return sub;
            }
        }
        return null;
    }

    /** Every sub-level whose world box meets the given world box. */
    public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
        List<SubLevel> out = new ArrayList<>();
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        if (container != null) {
            for (SubLevel sub : container.getAllSubLevels()) {
                if (!sub.isRemoved() && sub.boundingBox().intersects(box)) {
                    out.add(sub);
                }
            }
        }
        return out;
    }

    /** Where an entity's feet are: its position lowered by the offset. */
    public org.joml.Vector3d getFeetPos(net.minecraft.world.entity.Entity entity, float feetOffset) {
        return new org.joml.Vector3d(entity.getX(), entity.getY() - feetOffset, entity.getZ());
    }
}
