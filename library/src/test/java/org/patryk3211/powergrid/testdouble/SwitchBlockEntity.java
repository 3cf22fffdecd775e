/*
 * Test block entity that records how a switch is driven. setState stores the state and counts each
 * call in stateWrites. setNormallyClosed stores the flag and also inverts the stored state,
 * without counting a write. Current and sparking are fixed at 2.5 and true, whatever the state.
 */
package org.patryk3211.powergrid.testdouble;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Test double of a PowerGrid switch: the library's probe finds PowerGrid block entities by their package. */
public class SwitchBlockEntity extends BlockEntity {
    public static final Block BLOCK = new Block(BlockBehaviour.Properties.of());
    private static final BlockEntityType<SwitchBlockEntity> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(BLOCK));
    private boolean switchState;
    private boolean normallyClosed;
    public int stateWrites;

    public SwitchBlockEntity(BlockPos pos) {
        super(TYPE, pos, BLOCK.defaultBlockState());
    }

    public void setState(boolean state) {
        switchState = state;
        stateWrites++;
    }

    public boolean isNormallyClosed() {
        return normallyClosed;
    }

    public void setNormallyClosed(boolean value) {
        normallyClosed = value;
        switchState = !switchState;
    }

    public float getCurrent() {
        return 2.5f;
    }

    public boolean isSparking() {
        return true;
    }
}
