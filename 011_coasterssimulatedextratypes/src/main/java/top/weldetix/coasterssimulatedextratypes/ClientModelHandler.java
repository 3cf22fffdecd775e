/*
 * Customises how coaster anchor blocks and track pieces are drawn on the client, through handlers
 * on NeoForge's mod event bus. Anchor blocks get a tint from MyTrackModels.getAnchorTintColor and
 * a block entity renderer. Before baking, a long list of standalone models is registered so that
 * they get baked even though no blockstate points at them: an anchor ring, girders, several models
 * named empty, and center beam, rail and tie parts for each track style. After baking, each baked
 * anchor model in the simulatedcoasters namespace is replaced by an AnchorBlockBakedModelWrapper
 * around the original. The handlers keep no mutable state between them, and the public constants
 * let other code find the extra anchor model under the same location that is registered here.
 */
package top.weldetix.coasterssimulatedextratypes;

import dev.silvergold.simulatedcoasters.SimulatedCoastersBlocks;
import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

import top.weldetix.coasterssimulatedextratypes.client.AnchorBlockEntityRenderer;

@EventBusSubscriber(modid = "coasterssimulatedextratypes", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientModelHandler {

    // 自定义锚点环模型路径
    public static final ResourceLocation CUSTOM_ANCHOR_RL = ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track_anchorpoint_empty_circular");
    /**
     * standalone wraps the plain path in a ModelResourceLocation with the standalone variant. That
     * is the form used for models registered through ModelEvent.RegisterAdditional and later read
     * from the baked model map, so a lookup has to use this constant or an equal location.
     */
    public static final ModelResourceLocation CUSTOM_ANCHOR_MRL = ModelResourceLocation.standalone(CUSTOM_ANCHOR_RL);

    // ==========================================
    // 1. 方块自身着色
    // ==========================================
    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // This lambda is the color handler for the anchorpoint block's tinted quads. It is
        // registered only for COASTER_ANCHORPOINT, so no other block ever reaches it.
        event.register((state, level, pos, tintIndex) -> {
            // The handler's level and pos arguments are nullable, so they are checked before
            // getBlockEntity is called on them. Only tint index 0 is customised; a quad with any
            // other tint index falls through to plain white.
            if (level != null && pos != null && tintIndex == 0) {
                // The block entity is read each time the color is computed, so the tint follows
                // the anchor's current state. If no block entity is present at that position, the
                // instanceof test below fails and white is returned.
                BlockEntity be = level.getBlockEntity(pos);
                // The pattern match rejects null and any other block entity type and binds the
                // anchor in the same step, so MyTrackModels is only ever handed a
                // CoasterAnchorpointBlockEntity.
                if (be instanceof CoasterAnchorpointBlockEntity anchor) {
                    // 返回锚点的着色颜色
                    return MyTrackModels.getAnchorTintColor(anchor);
                }
            }
            // Every ARGB channel is at its maximum, so the tint multiplier leaves the texture's
            // colors unchanged and any case not handled above renders untinted.
            return 0xFFFFFFFF; // 默认纯白
        }, SimulatedCoastersBlocks.COASTER_ANCHORPOINT.get());
    }

    /**
     * Registers AnchorBlockEntityRenderer for the anchorpoint block entity. The cast narrows the
     * registered type's generic parameter to CoasterAnchorpointBlockEntity so that it matches the
     * renderer built by AnchorBlockEntityRenderer::new. The game calls that constructor reference
     * with the renderer context when it builds its block entity renderers.
     */
    @SubscribeEvent
    public static void registerBER(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers event) {
        // 为锚点方块实体注册我们的渲染器
        event.registerBlockEntityRenderer(
                (net.minecraft.world.level.block.entity.BlockEntityType<CoasterAnchorpointBlockEntity>) SimulatedCoastersBlocks.COASTER_ANCHORPOINT_BE
                        .get(),
                AnchorBlockEntityRenderer::new);
    }

    // ==========================================
    // 2. 烘焙模型替换 (锚点模型包装)
    // ==========================================
    @SubscribeEvent
    public static void onModifyBakingResult(net.neoforged.neoforge.client.event.ModelEvent.ModifyBakingResult event) {
        // This runs after baking, so the map already holds every baked model, including the
        // standalone ones added in onRegisterAdditionalModels. Writing into this map changes which
        // model the game draws for a given location.
        java.util.Map<net.minecraft.client.resources.model.ModelResourceLocation, net.minecraft.client.resources.model.BakedModel> models = event
                .getModels();

        // Inside the loop, values are written only under the key of the entry being visited. No
        // key is added or removed while iterating, so the key set keeps the same size throughout.
        for (java.util.Map.Entry<net.minecraft.client.resources.model.ModelResourceLocation, net.minecraft.client.resources.model.BakedModel> entry : models
                .entrySet()) {
            // Each variant of a block has its own key here, so each matching variant receives its
            // own wrapper around its own original baked model.
            net.minecraft.client.resources.model.ModelResourceLocation mrl = entry.getKey();
            // The string has the form namespace, colon, path, then '#' and the variant, so the
            // namespace test below includes the colon. Trace:
            // "simulatedcoasters:coaster_anchorpoint#..." passes both tests and is wrapped.
            // "coasterssimulatedextratypes:block/track_anchorpoint_empty_circular#..." contains
            // "track_anchorpoint" but not "simulatedcoasters:", so the custom ring model keeps its
            // plain baked form. Because both tests are substring checks, any simulatedcoasters
            // model whose string contains either word is wrapped too.
            String s = mrl.toString();

            // 拦截原模组的所有锚点模型
            if (s.contains("simulatedcoasters:")
                    && (s.contains("coaster_anchorpoint") || s.contains("track_anchorpoint"))) {
                // 用 Wrapper 包装原模型
                models.put(mrl, new top.weldetix.coasterssimulatedextratypes.client.AnchorBlockBakedModelWrapper(
                        entry.getValue()));
            }
        }
    }

    /**
     * Registers the three parts of a track style whose two rails share one model: center beam,
     * rail and tie. Each path is block/track/<style>/<style>_<part>. For style "bm_steel" the
     * first one is coasterssimulatedextratypes:block/track/bm_steel/bm_steel_center_beam. Code
     * that reads these models back must build exactly the same strings.
     */
    private static void registerSameRails(ModelEvent.RegisterAdditional event, String style) {
        // By the usual resource convention this path resolves to
        // assets/coasterssimulatedextratypes/models/block/track/<style>/<style>_center_beam.json.
        // fromNamespaceAndPath throws on characters that are not valid in a path, so style must be
        // lowercase and contain no spaces.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + style + "/" + style + "_center_beam")));
        // Only a single shared _rail model is registered for this layout, so there is no
        // _left_rail or _right_rail location for such a style.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + style + "/" + style + "_rail")));
        // The tie is registered last here, but each call registers one independent location, so
        // the order of these calls does not tie them together.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + style + "/" + style + "_tie")));
    }

    /**
     * Works like registerSameRails but for styles with separate left and right rail models, so
     * each style gets four registrations: center beam, left rail, right rail and tie. For
     * "rmc_ibox" the rails are block/track/rmc_ibox/rmc_ibox_left_rail and
     * block/track/rmc_ibox/rmc_ibox_right_rail. No plain _rail location exists for such a style.
     */
    private static void registerIndependentRails(ModelEvent.RegisterAdditional event, String style) {
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + style + "/" + style + "_center_beam")));
        // The left and right rails are separate files, so a style using this helper must ship both
        // JSON models, not one shared rail.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + style + "/" + style + "_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + style + "/" + style + "_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + style + "/" + style + "_tie")));
    }

    /**
     * This fires before baking. A standalone model that is listed here is baked and placed in the
     * map under its standalone location, and onModifyBakingResult later sees it there too. A
     * location that is not listed here does not appear under that key.
     */
    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // The custom anchor ring uses this mod's namespace, which keeps it outside the
        // simulatedcoasters filter in onModifyBakingResult.
        event.register(CUSTOM_ANCHOR_MRL);

        // Register girder custom models and the empty track model
        event.register(ModelResourceLocation
                .standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/girder/girder_circular/girder_circular")));
        // The girder paths repeat the folder name as the file name, so the square girder is
        // block/girder/girder_square/girder_square, matching the circular one above.
        event.register(ModelResourceLocation
                .standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/girder/girder_square/girder_square")));
        // This model named empty sits directly under block/track. It is a different location from
        // block/track/invisible/empty and from the empty models in the support folders, so each
        // one is baked as a separate entry.
        event.register(ModelResourceLocation
                .standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/empty")));

        // 1. BM Steel
        registerSameRails(event, "bm_steel");
        // 3. Intamin Box
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_box/intamin_box_center_beam")));
        // These lines list by hand the same three locations that registerSameRails(event,
        // "intamin_box") would produce, following the shared-rail pattern.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_box/intamin_box_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_box/intamin_box_tie")));
        // 4. Intamin Triangular
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_triangular/intamin_triangular_center_beam")));
        // Intamin Triangular has separate left and right rail files, which follows the same
        // four-part layout as registerIndependentRails.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_triangular/intamin_triangular_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_triangular/intamin_triangular_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_triangular/intamin_triangular_tie")));
        // 5. Intamin No Spine
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_no_spine/intamin_no_spine_center_beam")));
        // The no-spine Intamin variant keeps the three-part shared-rail layout, with its own
        // folder and file prefix.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_no_spine/intamin_no_spine_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_no_spine/intamin_no_spine_tie")));
        // 6. Intamin Heavy
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_heavy/intamin_heavy_center_beam")));
        // The heavy variant's parts live only under intamin_heavy, so they do not share any model
        // with plain intamin_box.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_heavy/intamin_heavy_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_heavy/intamin_heavy_tie")));
        // 7. Intamin Heavy Double Spine
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_heavy_double_spine/intamin_heavy_double_spine_center_beam")));
        // The double-spine folder name repeats in full in every file name, which makes these paths
        // the longest in the method.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_heavy_double_spine/intamin_heavy_double_spine_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_heavy_double_spine/intamin_heavy_double_spine_tie")));
        // 8. Intamin BB
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_bb/intamin_bb_center_beam")));
        // The BB style uses the three-part layout with one rail model for both sides.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_bb/intamin_bb_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_bb/intamin_bb_tie")));
        // 9. Intamin BB Double Spine
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_bb_double_spine/intamin_bb_double_spine_center_beam")));
        // The BB double spine is registered apart from BB above and uses its own prefix for all
        // three parts.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_bb_double_spine/intamin_bb_double_spine_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/intamin_bb_double_spine/intamin_bb_double_spine_tie")));
        // 10. Steel No Spine
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/steel_no_spine/steel_no_spine_center_beam")));
        // Steel No Spine uses the shared-rail pattern, giving center_beam, rail and tie under
        // steel_no_spine.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/steel_no_spine/steel_no_spine_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/steel_no_spine/steel_no_spine_tie")));

        // 11. Wooden Styles
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_oak/wooden_oak_center_beam")));
        // Every wooden style below uses four parts with separate left and right rails, each kind
        // of wood in its own folder with its folder name as the file prefix.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_oak/wooden_oak_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_oak/wooden_oak_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_oak/wooden_oak_tie")));

        // The plain "wooden" folder has no wood-type suffix, which sets it apart from the
        // wood-specific folders around it.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden/wooden_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden/wooden_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden/wooden_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden/wooden_tie")));

        // Birch follows the same four-part wooden layout, with wooden_birch as both folder and
        // prefix.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_birch/wooden_birch_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_birch/wooden_birch_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_birch/wooden_birch_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_birch/wooden_birch_tie")));

        // Jungle uses the four-part wooden layout under wooden_jungle.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_jungle/wooden_jungle_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_jungle/wooden_jungle_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_jungle/wooden_jungle_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_jungle/wooden_jungle_tie")));

        // For dark oak, the underscore in the wood name is part of both the folder and the file
        // prefix.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_dark_oak/wooden_dark_oak_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_dark_oak/wooden_dark_oak_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_dark_oak/wooden_dark_oak_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_dark_oak/wooden_dark_oak_tie")));

        // Acacia registers four parts like the other wooden styles.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_acacia/wooden_acacia_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_acacia/wooden_acacia_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_acacia/wooden_acacia_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_acacia/wooden_acacia_tie")));

        // Mangrove follows the same four-part pattern under wooden_mangrove.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_mangrove/wooden_mangrove_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_mangrove/wooden_mangrove_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_mangrove/wooden_mangrove_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_mangrove/wooden_mangrove_tie")));

        // Cherry uses separate left and right rails like every wooden style here.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_cherry/wooden_cherry_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_cherry/wooden_cherry_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_cherry/wooden_cherry_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_cherry/wooden_cherry_tie")));

        // Bamboo is registered with the same four-part wooden layout.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_bamboo/wooden_bamboo_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_bamboo/wooden_bamboo_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_bamboo/wooden_bamboo_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_bamboo/wooden_bamboo_tie")));

        // Crimson uses the four-part wooden layout under wooden_crimson.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_crimson/wooden_crimson_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_crimson/wooden_crimson_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_crimson/wooden_crimson_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_crimson/wooden_crimson_tie")));

        // Warped follows the same pattern, with wooden_warped as folder and prefix.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_warped/wooden_warped_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_warped/wooden_warped_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_warped/wooden_warped_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_warped/wooden_warped_tie")));

        // White, the last wooden style, also has center beam, left rail, right rail and tie.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_white/wooden_white_center_beam")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_white/wooden_white_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_white/wooden_white_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/wooden_white/wooden_white_tie")));

        // Vekoma Nextgen
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/vekoma_nextgen/vekoma_nextgen_center_beam")));
        // Vekoma Nextgen returns to the three-part layout with a single shared rail model.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/vekoma_nextgen/vekoma_nextgen_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/vekoma_nextgen/vekoma_nextgen_tie")));

        // ARROW TUBULAR
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_tubular/arrow_tubular_center_beam")));
        // Arrow Tubular is three-part, and its folder is separate from the taller variant below.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_tubular/arrow_tubular_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_tubular/arrow_tubular_tie")));

        // ARROW TUBULAR TALLER
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_tubular_taller/arrow_tubular_taller_center_beam")));
        // The taller variant has its own folder and prefix, so changing these models leaves
        // arrow_tubular unaffected.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_tubular_taller/arrow_tubular_taller_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_tubular_taller/arrow_tubular_taller_tie")));

        // ARROW SWINGING
        registerSameRails(event, "arrow_swinging");

        // ARROW 4D
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_4d/arrow_4d_center_beam")));
        // Arrow 4D needs distinct left and right rail models, so four locations are registered.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_4d/arrow_4d_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_4d/arrow_4d_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_4d/arrow_4d_tie")));

        // ARROW 4D DOUBLE SPINE
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_4d_dbl_spine/arrow_4d_dbl_spine_center_beam")));
        // The folder and prefix use the shortened name arrow_4d_dbl_spine, and lookups must use
        // that exact spelling.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_4d_dbl_spine/arrow_4d_dbl_spine_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_4d_dbl_spine/arrow_4d_dbl_spine_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/arrow_4d_dbl_spine/arrow_4d_dbl_spine_tie")));

        // RMC IBOX
        registerIndependentRails(event, "rmc_ibox");
        // RMC IBOX ALT
        event.register(ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/rmc_ibox_alt/rmc_ibox_alt_center_beam")));
        // The alt variant follows the four-part independent-rail pattern, with each call wrapped
        // over two lines.
        event.register(ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/rmc_ibox_alt/rmc_ibox_alt_left_rail")));
        event.register(ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/rmc_ibox_alt/rmc_ibox_alt_right_rail")));
        event.register(ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/rmc_ibox_alt/rmc_ibox_alt_tie")));

        // RMC IBOX STEEL
        registerIndependentRails(event, "rmc_ibox_steel");

        // RMC STEEL LIFTHILL
        registerIndependentRails(event, "rmc_steel_lifthill");

        // RMC RAPTOR
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/rmc_raptor/rmc_raptor_center_beam")));
        // RMC Raptor uses one shared rail model, unlike the RMC I-Box styles above it, which use
        // split rails.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/rmc_raptor/rmc_raptor_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/rmc_raptor/rmc_raptor_tie")));

        // MACK WATER
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water/mack_water_center_beam")));
        // Mack Water registers separate left and right rails.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water/mack_water_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water/mack_water_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water/mack_water_tie")));

        // MACK WATER FLAT TRUSS
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water_flat_truss/mack_water_flat_truss_center_beam")));
        // The flat-truss variant keeps the four-part layout under its own mack_water_flat_truss
        // prefix.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water_flat_truss/mack_water_flat_truss_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water_flat_truss/mack_water_flat_truss_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water_flat_truss/mack_water_flat_truss_tie")));

        // MACK WATER TRI TRUSS
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water_tri_truss/mack_water_tri_truss_center_beam")));
        // The tri-truss variant registers the same four parts under mack_water_tri_truss.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water_tri_truss/mack_water_tri_truss_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water_tri_truss/mack_water_tri_truss_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_water_tri_truss/mack_water_tri_truss_tie")));

        // MACK WATER CHANNEL
        registerSameRails(event, "mack_water_channel");

        // MACK BOBSLED
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_bobsled/mack_bobsled_center_beam")));
        // Mack Bobsled has separate left and right rail models.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_bobsled/mack_bobsled_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_bobsled/mack_bobsled_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_bobsled/mack_bobsled_tie")));

        // MACK BOBSLED LIFTHILL
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_bobsled_lifthill/mack_bobsled_lifthill_center_beam")));
        // The lifthill version is a separate four-part set, so the bobsled and its lift hill can
        // look different.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_bobsled_lifthill/mack_bobsled_lifthill_left_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_bobsled_lifthill/mack_bobsled_lifthill_right_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/mack_bobsled_lifthill/mack_bobsled_lifthill_tie")));

        // 12. ToGo Steel
        registerSameRails(event, "togo_steel");

        // 13. Schwarzkopf Steel
        registerSameRails(event, "schwarzkopf_steel");
        // Both Schwarzkopf loop styles use the three-part shared-rail helper, each with its own
        // folder.
        registerSameRails(event, "schwarzkopf_loop");
        registerSameRails(event, "schwarzkopf_loop_truss");
        // invisible/empty is a single model with no center beam, rail or tie parts, and its
        // location differs from block/track/empty.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/invisible/empty")));

        // 14. Log Flume
        registerSameRails(event, "log_flume");
        // The shallow flume gets its own three-part set and does not reuse log_flume's models.
        registerSameRails(event, "log_flume_shallow");

        // 15. Premier Styles
        // Premier Tri
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_tri/premier_tri_center_beam")));
        // Premier Tri is registered by hand in the three-part shared-rail form.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_tri/premier_tri_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_tri/premier_tri_tie")));
        // Premier LSM
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_lsm/premier_lsm_center_beam")));
        // Premier LSM follows the same three-part pattern.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_lsm/premier_lsm_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_lsm/premier_lsm_tie")));
        // Premier Tall Spine
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_tall_spine/premier_tall_spine_center_beam")));
        // Premier Tall Spine registers center beam, rail and tie under its own prefix.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_tall_spine/premier_tall_spine_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_tall_spine/premier_tall_spine_tie")));
        // Premier Steel
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_steel/premier_steel_center_beam")));
        // Premier Steel is the last track style and uses the shared-rail layout.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_steel/premier_steel_rail")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/premier_steel/premier_steel_tie")));

        // 16. Supports
        // Small Support
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_small/support_small")));
        // Each support folder holds a main model named after the folder plus a model named empty.
        // These names do not follow the _center_beam, _rail and _tie suffix pattern.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_small/empty")));
        // Medium Support
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_medium/support_medium")));
        // The medium support has the same pair: a model named after its folder and an empty one.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_medium/empty")));
        // Large Support
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_large/support_large")));
        // The large support also registers its main model and the empty model from its own folder.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_large/empty")));
        // Small Square Support
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_square_small/support_square_small")));
        // The square supports repeat the round supports' pair layout under support_square_*
        // folders.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_square_small/empty")));
        // Medium Square Support
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_square_medium/support_square_medium")));
        // Every empty model lives in its own folder, so each one is a separate location and a
        // separate baked model.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_square_medium/empty")));
        // Large Square Support
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_square_large/support_square_large")));
        // The large square support's empty model is the last standalone registration, so it is
        // baked along with everything listed above.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes","block/track/support_square_large/empty")));
    }
}
