/*
 * Mod entry point: when constructed, it registers Config's spec as a SERVER config with the mod
 * container, which makes the tank and boiler limits loadable, and logs one line.
 */
package net.zalnefen.createbiggertanks;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(BiggerTanks.MODID)
public class BiggerTanks {
    public static final String MODID = "createbiggertanks";
    private static final Logger LOGGER = LogUtils.getLogger();

    public BiggerTanks(ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.SERVER, Config.SPEC);
        LOGGER.info("Bigger Tanks loaded");
    }
}
