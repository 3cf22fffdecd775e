/*
 * canApply returns true only when every listed mod id is loaded and the target class file can be
 * found through the Mixin service. isModLoaded checks the loading-time mod list when it exists and
 * falls back to the runtime ModList otherwise.
 */
package com.solraro.gadgetsandgizmos.lib.compat;

import java.io.IOException;
import java.io.InputStream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.LoadingModList;

import org.spongepowered.asm.service.MixinService;

/** Gates optional mixins on their target mod and target class being present. */
public final class MixinCompatibility {
  private MixinCompatibility() {}

  public static boolean isModLoaded(String modId) {
    LoadingModList loadingModList = LoadingModList.get();
    if (loadingModList != null) {
      return loadingModList.getModFileById(modId) != null;
    }

    ModList modList = ModList.get();
    return modList != null && modList.isLoaded(modId);
  }

  public static boolean canApply(String targetClassName, String... requiredMods) {
    for (String modId : requiredMods) {
      if (!isModLoaded(modId)) return false;
    }

    String resource = targetClassName.replace('.', '/') + ".class";
    // The stream is only checked for existence and then closed, and an IOException counts as the
    // class being absent.
    try (InputStream stream = MixinService.getService().getResourceAsStream(resource)) {
      return stream != null;
    } catch (IOException ignored) {
      return false;
    }
  }
}
