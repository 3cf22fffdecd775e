// Stand-in for CC: Tweaked: the computer a Lua API is loaded into, written from this project's calls; not the real API.
package dan200.computercraft.api.lua;

public interface IComputerSystem extends dan200.computercraft.api.peripheral.IComputerAccess {
    /** The computer's level. */
    net.minecraft.server.level.ServerLevel getLevel();

    /** The computer's block position. */
    net.minecraft.core.BlockPos getPosition();

    /** Something the computer carries, or null. */
    default <T> T getComponent(dan200.computercraft.api.component.ComputerComponent<T> component) {
        return null;
    }

    /** The computer's label, or null. */
    default String getLabel() {
        return null;
    }
}
