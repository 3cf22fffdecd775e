package calvobex.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The two fields ClimberTargets needs from a navigation, which Mojang keeps private.
 */
@Mixin(PathNavigation.class)
public interface PathNavigationAccessor {

    /**
     * Read-only; the names must match the vanilla fields. WallClimberNavigationMixin casts its
     * navigation to this interface.
     */
    @Accessor("mob")
    Mob ctf$mob();

    @Accessor("speedModifier")
    double ctf$speedModifier();
}
