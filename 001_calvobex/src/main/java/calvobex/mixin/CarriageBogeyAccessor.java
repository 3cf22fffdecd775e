/*
 * A Mixin accessor that reads four private fields of Create's CarriageBogey: the lerped yaw, pitch
 * and wheel angle, and the bogey block type. Cast a CarriageBogey to this interface to call them.
 */
package calvobex.mixin;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.entity.CarriageBogey;

import net.createmod.catnip.animation.LerpedFloat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a carriage bogey's private state.
 */
@Mixin(value = CarriageBogey.class, remap = false)
public interface CarriageBogeyAccessor {

    @Accessor("yaw")
    LerpedFloat ctf$yaw();

    @Accessor("pitch")
    LerpedFloat ctf$pitch();

    @Accessor("wheelAngle")
    LerpedFloat ctf$wheelAngle();

    @Accessor("type")
    AbstractBogeyBlock<?> ctf$type();
}
