/*
 * Describes where an energy connector sits on a power grid device and how big it is, and converts
 * positions between the connector's own unit-cube frame and world space. The `anchor` point is the
 * centre of the connector's cube face opposite `facing`. `project` and `unproject` scale offsets
 * from that anchor about `center` by `scale`, and each undoes the other. `connectorState` builds
 * the block state to render, and `bounds` builds the box the connector occupies in the world.
 */
package com.solraro.gadgetsandgizmos.lib.power.powergrid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record PowerGridEnergyPort(int index, BlockPos owner, Vec3 center, Direction facing, double scale) {
    /**
     * Rejects a negative index and any scale that is zero, negative, NaN or infinite, so
     * `unproject` can always divide by `scale`. The owner position is stored as its immutable
     * form, so a mutable position passed in cannot move the port later.
     */
    public PowerGridEnergyPort {
        if (index < 0 || scale <= 0.0 || !Double.isFinite(scale)) {
            throw new IllegalArgumentException("Invalid connector geometry");
        }
        owner = owner.immutable();
    }

    /**
     * For example, facing NORTH gives the inward direction SOUTH with step z = +1, so the anchor
     * is (0.5, 0.5, 1.0).
     */
    public Vec3 anchor() {
        Direction inward = facing.getOpposite();
        return new Vec3(0.5 + inward.getStepX() * 0.5, 0.5 + inward.getStepY() * 0.5,
                0.5 + inward.getStepZ() * 0.5);
    }

    public Vec3 project(Vec3 connectorPos) {
        return center.add(connectorPos.subtract(anchor()).scale(scale));
    }

    public Vec3 unproject(Vec3 worldPos) {
        return worldPos.subtract(center).scale(1.0 / scale).add(anchor());
    }

    /**
     * Looks up the block registered as powergrid:device_connector. FACING is set to the reverse of
     * `facing`, and an integer property named "rotation" is set to 1 only when 1 is one of its
     * allowed values. Because each property is checked first, a block without them gets its
     * default state unchanged.
     */
    public BlockState connectorState() {
        Block block = BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath("powergrid", "device_connector"));
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(BlockStateProperties.FACING)) {
            state = state.setValue(BlockStateProperties.FACING, this.facing.getOpposite());
        }
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty rotation
                    && property.getName().equals("rotation")
                    && rotation.getPossibleValues().contains(1)) {
                state = state.setValue(rotation, 1);
            }
        }
        return state;
    }

    /**
     * The box spans 0.5 × scale on each side across the face and 0.25 × scale in depth. It is
     * pushed outward along `facing` by half its depth, so its inner face lies in the plane through
     * `center`. For example, with scale 1 facing UP, y runs from center.y to center.y + 0.25, and
     * x and z run ±0.5.
     */
    public AABB bounds() {
        double half = 0.5 * this.scale;
        double depth = 0.25 * this.scale;
        Vec3 middle = this.center.add(Vec3.atLowerCornerOf(this.facing.getNormal()).scale(depth / 2.0));
        double x = this.facing.getAxis() == Direction.Axis.X ? depth / 2.0 : half;
        double y = this.facing.getAxis() == Direction.Axis.Y ? depth / 2.0 : half;
        double z = this.facing.getAxis() == Direction.Axis.Z ? depth / 2.0 : half;
        return new AABB(middle.x - x, middle.y - y, middle.z - z, middle.x + x, middle.y + y, middle.z + z);
    }
}
