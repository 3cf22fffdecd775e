/*
 * Turns a player's display target tag into frame data and routes input to it. Virtual references
 * go to VirtualDisplaySources. Other targets are resolved to a block entity, which must exist, not
 * be removed and pass the allowed check. Camera-capable sources yield a reference tag; all others
 * use the registered AccDisplaySource, or the fallback when none is registered. Failures give an
 * empty tag from frame and false from input.
 */
package com.solraro.gadgetsandgizmos.lib.display;

import com.solraro.gadgetsandgizmos.lib.script.ScriptInput;
import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewSource;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/// Resolves display targets to frames and forwards input to them.
public final class DisplayPreviewSources {
  private final Function<CompoundTag, BlockEntity> resolve;
  private final Predicate<BlockEntity> allowed;
  private final Function<BlockEntity, AccDisplaySource> fallback;

  public DisplayPreviewSources(Function<CompoundTag, BlockEntity> resolve,
      Predicate<BlockEntity> allowed, Function<BlockEntity, AccDisplaySource> fallback) {
    this.resolve = resolve;
    this.allowed = allowed;
    this.fallback = fallback;
  }

  /// Returns the target's frame, or an empty tag when the target is unavailable.
  public CompoundTag frame(ServerPlayer player, CompoundTag target, int width, int height) {
    if (VirtualDisplaySources.isReference(target)) {
      return VirtualDisplaySources.frame(player.server, target, width, height, player);
    }
    var source = resolve.apply(target);
    if (source == null || source.isRemoved() || !allowed.test(source)) return new CompoundTag();
    // An available view source returns a camera reference tag instead of rendered content.
    if (source instanceof ViewSource view && view.isViewAvailable()) {
      var reference = new CompoundTag();
      reference.putString("Format", "camera");
      reference.put("ViewSource", ViewReference.of(source).toTag());
      return reference;
    }
    var accSource = AccDisplaySourceRegistry.source(source);
    if (accSource == null) accSource = fallback.apply(source);
    // Requested size is clamped to 1..1600 by 1..1200 before rendering, and the result is
    // unwrapped by content.
    return accSource == null ? new CompoundTag()
        : content(accSource.frame(source, Math.clamp(width, 1, 1600), Math.clamp(height, 1, 1200)));
  }

  public boolean input(ServerPlayer player, CompoundTag target, ScriptInput input) {
    if (VirtualDisplaySources.isReference(target)) {
      return VirtualDisplaySources.input(player.server, target, player, input);
    }
    var source = resolve.apply(target);
    if (source == null || source.isRemoved() || !allowed.test(source)) return false;
    // Looks up the handler in the same order as frame, but has no camera branch.
    var accSource = AccDisplaySourceRegistry.source(source);
    if (accSource == null) accSource = fallback.apply(source);
    return accSource != null && accSource.input(source, input.action(), input.x(), input.y(), input.value());
  }

  /// Unwraps up to eight nested External tags until a format is present.
  public static CompoundTag content(CompoundTag frame) {
    // Unwrapping stops once Format is non-blank or no "External" tag exists, after at most eight
    // levels. A copy is returned so callers cannot change the source frame.
    if (frame == null) return new CompoundTag();
    var current = frame;
    for (int index = 0; index < 8 && current.getString("Format").isBlank() && current.contains("External"); index++) {
      current = current.getCompound("External");
    }
    return current.copy();
  }
}
