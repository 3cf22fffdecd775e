/*
 * Targets the centre beam model class but adds no fields, methods or injections.
 */
package top.weldetix.coasterssimulatedextratypes.mixin;

import dev.silvergold.simulatedcoasters.client.track.CoasterTrackCenterBeamModel;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = CoasterTrackCenterBeamModel.class, remap = false)
public class CoasterTrackCenterBeamModelMixin {
}
