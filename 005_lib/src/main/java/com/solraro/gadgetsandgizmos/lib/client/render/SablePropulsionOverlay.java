/*
 * Registers a goggles overlay that lists a Sable propeller's thrust, airflow and air pressure.
 * Registration runs in client setup through enqueueWork, so it happens on the main thread rather
 * than the parallel setup thread. The provider returns an empty list for any block entity that
 * isn't a propeller.
 */
package com.solraro.gadgetsandgizmos.lib.client.render;

import com.solraro.gadgetsandgizmos.lib.compat.OptionalSubscriber;
import com.solraro.gadgetsandgizmos.lib.physics.ForceUnits;

import dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@OptionalSubscriber(
    modid = "gadgetsngizmos",
    value = Dist.CLIENT,
    bus = EventBusSubscriber.Bus.MOD
)
public final class SablePropulsionOverlay {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent evt) {
        evt.enqueueWork(() -> BlockTelemetryOverlays.register(
            ResourceLocation.fromNamespaceAndPath(
                "gadgetsngizmos",
                "propulsion"
            ),
            (blockEntity, namespace) -> blockEntity instanceof BlockEntityPropeller propeller
                ? List.of(
                    Component.translatable(namespace + ".physics_goggles.propulsion"),
                    Component.translatable(
                        namespace + ".physics_goggles.thrust",
                        ForceUnits.thrust(Math.abs(propeller.getScaledThrust()))
                    ),
                    Component.translatable(
                        namespace + ".physics_goggles.airflow",
                        format(propeller.getAirflow())
                    ),
                    Component.translatable(
                        namespace + ".physics_goggles.air_pressure",
                        format(propeller.getCurrentAirPressure())
                    )
                )
                : List.of()
        ));
    }

    /**
     * Formats each component with two decimals, so (1, 0.5, -2) becomes "1.00, 0.50, -2.00".
     */
    private static String vectorString(Vec3 vec) {
        return String.format(Locale.ROOT, "%.2f, %.2f, %.2f", vec.x, vec.y, vec.z);
    }

    private static String format(double val) {
        // Locale.ROOT keeps a dot as the decimal separator in every language; 3.14159 becomes
        // "3.14".
        return String.format(Locale.ROOT, "%.2f", val);
    }
}
