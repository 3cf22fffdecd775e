/*
 * Registers item colour handlers on the mod event bus for the coaster style tool and the anchor
 * style tool. Each handler copies the stack's CUSTOM_DATA tag, or an empty one when absent, and
 * maps a tint layer index to a colour from that tag. It returns an opaque ARGB value for the
 * layer, or -1 to leave the layer untinted.
 */
package top.weldetix.coasterssimulatedextratypes.client;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

import top.weldetix.coasterssimulatedextratypes.CoastersSimulatedExtraTypes;
import top.weldetix.coasterssimulatedextratypes.MyTrackModels;

@EventBusSubscriber(modid = "coasterssimulatedextratypes", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientEvents {

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tintIndex) -> {
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();

            // A missing key reads as -1, which marks that colour as unset.
            int beamColor = tag.contains("CoasterBeamColor") ? tag.getInt("CoasterBeamColor") : -1;
            int railColor = tag.contains("CoasterRailColor") ? tag.getInt("CoasterRailColor") : -1;
            int tieColor = tag.contains("TieColor") ? tag.getInt("TieColor") : -1;
            int rail2Color = tag.contains("Rail2Color") ? tag.getInt("Rail2Color") : -1;
            // When tie and second-rail colours are unset or equal to the beam and rail colours,
            // layer 2 shows the beam and layers 3 and 4 show the rail; otherwise the layers map to
            // beam, rail, tie and second rail in order.
            boolean noExtraColors = (tieColor == -1 || tieColor == beamColor) && (rail2Color == -1 || rail2Color == railColor);
            if (tintIndex == 1 || (noExtraColors && tintIndex == 2)){
                // OR-ing in 0xFF000000 forces full alpha onto the stored RGB value, so beam
                // 0x3366CC returns 0xFF3366CC.
                if (beamColor != -1) return 0xFF000000 | beamColor;
            } else if (tintIndex == 2 || (noExtraColors && (tintIndex == 3 || tintIndex == 4))) {
                if (railColor != -1) return 0xFF000000 | railColor;
            } else if (tintIndex == 3) {
                if (tieColor != -1){
                    return 0xFF000000 | tieColor;
                }
            } else if (tintIndex == 4) {
                if (rail2Color != -1){
                    return 0xFF000000 | rail2Color;
                }
            }

            return -1;
        }, CoastersSimulatedExtraTypes.COASTER_STYLE_TOOL.get());

        event.register((stack, tintIndex) -> {
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            String style = MyTrackModels.getAnchorStyleFromTag(tag);

            // An anchor tool with no style, an empty style, "none" or "invisible" leaves all
            // layers untinted.
            if (style == null) return -1;
            if (style.isEmpty() || "none".equalsIgnoreCase(style) || "invisible".equalsIgnoreCase(style)) {
                return -1;
            }

            if (tintIndex == 1) {
                // Here 0 marks an unset colour, which is also what getInt returns for a missing
                // key; layer 1 takes AnchorColor and layer 2 takes GirderColor.
                int color = tag.getInt("AnchorColor");
                if (color != 0) return 0xFF000000 | color;
            } else if (tintIndex == 2) {
                int color = tag.getInt("GirderColor");
                if (color != 0) return 0xFF000000 | color;
            }

            return -1;
        }, CoastersSimulatedExtraTypes.ANCHOR_STYLE_TOOL.get());
    }
}
