/*
 * Declares a single common config value, a biomass efficiency multiplier, and copies it into a
 * static field whenever the config event fires. The spec must be built only after every value is
 * defined on the shared builder.
 */
package mc.hrajtostudio.createbiomass;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = CreateBiomass.MODID, bus = EventBusSubscriber.Bus.MOD)
public class Config
{
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The value is bounded to the range 0.1 to 10.0 with a default of 1.0, and the spec enforces
     * this range on the stored value.
     */
    private static final ModConfigSpec.DoubleValue BIOMASS_EFFICIENCY = BUILDER
            .comment("Efficiency multiplier for biomass fuel")
            .defineInRange("biomassEfficiency", 1.0d, 0.1d, 10.0d);

    public static final ModConfigSpec SPEC = BUILDER.build();

    public static double biomassEfficiency;

    @SubscribeEvent
    static void onLoad(final ModConfigEvent event)
    {
        // This handler runs on each ModConfigEvent, which covers both load and reload. Until the
        // first event fires, the field holds Java's default of 0.0.
        biomassEfficiency = BIOMASS_EFFICIENCY.get();
    }
}
