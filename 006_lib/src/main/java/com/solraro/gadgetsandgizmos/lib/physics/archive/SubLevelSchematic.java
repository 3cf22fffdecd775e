package com.solraro.gadgetsandgizmos.lib.physics.archive;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

/**
 * A saved assembly of sub-levels: its bodies (each with its blocks, relative to the body's minimum
 * corner) and the joints between them. Body corners are relative to the root body's corner, which
 * sits at zero. SubLevelSchematicFiles reads and writes the tag form.
 */
public record SubLevelSchematic(List<Body> bodies, List<Joint> joints) {
    public SubLevelSchematic {
        bodies = List.copyOf(bodies);
        joints = List.copyOf(joints);
    }

    /** The tool that wrote a schematic; NATIVE is this library's own capture. */
    public enum Format { NATIVE, PHOTOMANCY, TOOLGUN }

    /** How a body came in: the format its schematic was written in. */
    public record ImportFrame(Format format) {
        public static final ImportFrame NATIVE = new ImportFrame(Format.NATIVE);
    }

    public record Body(UUID id, Vec3 corner, Quaterniond orientation, BlockPos size, List<Block> blocks, ImportFrame importFrame) {
        public Body {
            orientation = new Quaterniond(orientation);
            blocks = List.copyOf(blocks);
        }

        /** A body of this library's own format. */
        public Body(UUID id, Vec3 corner, Quaterniond orientation, BlockPos size, List<Block> blocks) {
            this(id, corner, orientation, size, blocks, ImportFrame.NATIVE);
        }
    }

    /** A block at a position relative to its body's minimum corner, with its block entity data (empty when none). */
    public record Block(BlockPos pos, BlockState state, CompoundTag data) {
        public Block {
            pos = pos.immutable();
            data = data == null ? new CompoundTag() : data;
        }
    }

    /**
     * A joint between two bodies of the schematic (by their schematic ids), with each anchor
     * relative to its body's minimum corner, the joint's orientation and each body's axis.
     */
    public record Joint(UUID first, UUID second, String type, Vec3 firstAnchor, Vec3 secondAnchor, Quaterniondc orientation,
                        Vec3 firstAxis, Vec3 secondAxis) {
        public Joint {
            orientation = new Quaterniond(orientation);
        }
    }
}
