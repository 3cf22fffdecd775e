/*
 * Mod entry point that registers the server-side blast physics config and subscribes the explosion
 * handler, so detonations are forwarded to the craft impulse code.
 */
package com.nordalix.aeronauticsblastphysics;

import com.mojang.logging.LogUtils;
import com.nordalix.aeronauticsblastphysics.config.BlastPhysicsConfig;
import com.nordalix.aeronauticsblastphysics.physics.ExplosionImpulseHandler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(AeronauticsBlastPhysics.MOD_ID)
public final class AeronauticsBlastPhysics {
    public static final String MOD_ID = "aeronautics_blast_physics";
    public static final Logger LOGGER = LogUtils.getLogger();

    public AeronauticsBlastPhysics(final IEventBus modEventBus, final ModContainer container) {
        // A SERVER config type means the values are read live through get() at each detonation
        // rather than cached here.
        container.registerConfig(ModConfig.Type.SERVER, BlastPhysicsConfig.SERVER_SPEC);
        // Explosion detonation events are posted on the game bus, not the mod bus passed to this
        // constructor.
        NeoForge.EVENT_BUS.addListener(ExplosionImpulseHandler::onExplosionDetonate);
        LOGGER.info("Create Aeronautics: Blast Physics initialized");
    }
}
