/*
 * Maps coaster track style ids to the partial models for each track piece, and reads anchor,
 * girder and track style settings out of NBT for client rendering. A static initializer fills two
 * display-name tables and registers one TrackComponents entry per style in STYLES, keyed by
 * lowercase id. Every lookup into STYLES lowercases its input, so ids match regardless of case.
 * Track rendering can swap a stock piece for a styled one through getReplacementModel. Item
 * rendering resolves a style from an ItemStack's custom data and gets back one piece's baked model
 * plus RGB multipliers. Anchor helpers read the block entity's persistent data to pick a custom
 * anchor model, a girder model and a tint.
 */
package top.weldetix.coasterssimulatedextratypes;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.silvergold.simulatedcoasters.track.anchor.CoasterAnchorpointBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

public class MyTrackModels {
	/**
	 * Fixed girder models chosen by getGirderModelForStyle; unlike track pieces they have no entry
	 * in STYLES.
	 */
	public static final PartialModel GIRDER_CIRCULAR = PartialModel.of(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/girder/girder_circular/girder_circular"));
	public static final PartialModel GIRDER_SQUARE = PartialModel.of(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/girder/girder_square/girder_square"));

	/**
	 * Holds one style's four piece models. A slot is null only when registerStyle received a null
	 * path, and getReplacementModel and getModelForComponent skip null slots instead of failing.
	 * Styles such as "wooden" have separate left and right rail models, while same-rails styles
	 * put one model in both rail slots.
	 */
	public record TrackComponents(PartialModel centerBeam, PartialModel tie, PartialModel leftRail, PartialModel rightRail) {
	}

	/**
	 * Keyed by lowercase style id. These maps are declared above the static block because static
	 * initializers run in textual order; moved below it, they would still be null when
	 * registerStyle writes to them.
	 */
	public static final Map<String, TrackComponents> STYLES = new HashMap<>();
	/**
	 * Display names by exact id. The registrations below use the same keys, so each registered
	 * style has a name. Lookups through getCoasterStyleName are case-sensitive, unlike lookups
	 * into STYLES.
	 */
	public static final Map<String, String> COASTER_STYLE_NAMES = new HashMap<>();
	public static final Map<String, String> ANCHOR_STYLE_NAMES = new HashMap<>();
	/**
	 * NeoForge model-data key that can carry an anchor block entity to a baked model.
	 */
	public static final ModelProperty<CoasterAnchorpointBlockEntity> ANCHOR_MODEL_PROP = new ModelProperty<>();

	static {
		COASTER_STYLE_NAMES.put("bm_steel", "B&M Steel");
		COASTER_STYLE_NAMES.put("intamin_box", "Intamin Box");
		COASTER_STYLE_NAMES.put("intamin_triangular", "Intamin Tri");
		COASTER_STYLE_NAMES.put("intamin_no_spine", "Steel Flat Truss");
		COASTER_STYLE_NAMES.put("intamin_heavy", "Intamin Heavy");
		COASTER_STYLE_NAMES.put("intamin_heavy_double_spine", "Intamin Heavy Dbl Spine");
		COASTER_STYLE_NAMES.put("intamin_bb", "Intamin BB");
		COASTER_STYLE_NAMES.put("intamin_bb_double_spine", "Intamin BB Dbl Spine");
		COASTER_STYLE_NAMES.put("steel_no_spine", "Steel Flat");
		COASTER_STYLE_NAMES.put("wooden_oak", "Wooden (Oak)");
		COASTER_STYLE_NAMES.put("wooden", "Wooden (Spruce)");
		COASTER_STYLE_NAMES.put("wooden_birch", "Wooden (Birch)");
		COASTER_STYLE_NAMES.put("wooden_jungle", "Wooden (Jungle)");
		COASTER_STYLE_NAMES.put("wooden_dark_oak", "Wooden (Dark Oak)");
		COASTER_STYLE_NAMES.put("wooden_acacia", "Wooden (Acacia)");
		COASTER_STYLE_NAMES.put("wooden_mangrove", "Wooden (Mangrove)");
		COASTER_STYLE_NAMES.put("wooden_cherry", "Wooden (Cherry)");
		COASTER_STYLE_NAMES.put("wooden_bamboo", "Wooden (Bamboo)");
		COASTER_STYLE_NAMES.put("wooden_crimson", "Wooden (Crimson)");
		COASTER_STYLE_NAMES.put("wooden_warped", "Wooden (Warped)");
		COASTER_STYLE_NAMES.put("wooden_white", "Wooden (White)");
		COASTER_STYLE_NAMES.put("vekoma_nextgen", "Vekoma New-Gen");
		COASTER_STYLE_NAMES.put("arrow_tubular", "Arrow Tubular");
		COASTER_STYLE_NAMES.put("arrow_tubular_taller", "Arrow Tubular (Taller)");
		COASTER_STYLE_NAMES.put("arrow_swinging", "Arrow Swinging Suspended");
		COASTER_STYLE_NAMES.put("arrow_4d", "Arrow 4D Single Spine");
		COASTER_STYLE_NAMES.put("arrow_4d_dbl_spine", "Arrow 4D Dbl Spine");
		COASTER_STYLE_NAMES.put("rmc_ibox", "RMC I-Box");
		COASTER_STYLE_NAMES.put("rmc_ibox_alt", "RMC I-Box (Mixed Rails Test)");
		COASTER_STYLE_NAMES.put("rmc_ibox_steel", "RMC I-Box Steel");
		COASTER_STYLE_NAMES.put("rmc_steel_lifthill", "RMC I-Box Steel Lifthill");
		COASTER_STYLE_NAMES.put("rmc_raptor", "RMC Raptor");
		COASTER_STYLE_NAMES.put("mack_water", "Mack Water Coaster");
		COASTER_STYLE_NAMES.put("mack_water_flat_truss", "Mack Water Coaster Flat Truss");
		COASTER_STYLE_NAMES.put("mack_water_tri_truss", "Mack Water Coaster Tri Truss");
		COASTER_STYLE_NAMES.put("mack_water_channel", "Mack Water Coaster Channel");
		COASTER_STYLE_NAMES.put("mack_bobsled", "Mack Bobsled");
		COASTER_STYLE_NAMES.put("mack_bobsled_lifthill", "Mack Bobsled Lifthill");
		COASTER_STYLE_NAMES.put("togo_steel", "Togo Steel");
		COASTER_STYLE_NAMES.put("schwarzkopf_steel", "Schwarzkopf Steel");
		COASTER_STYLE_NAMES.put("schwarzkopf_loop", "Schwarzkopf Loop");
		COASTER_STYLE_NAMES.put("schwarzkopf_loop_truss", "Schwarzkopf Loop Truss");
		COASTER_STYLE_NAMES.put("invisible", "Invisible");
		COASTER_STYLE_NAMES.put("log_flume", "Log Flume");
		COASTER_STYLE_NAMES.put("log_flume_shallow", "Log Flume Wide");
		COASTER_STYLE_NAMES.put("premier_steel", "Premier Steel");
		COASTER_STYLE_NAMES.put("premier_tri", "Premier Tri");
		COASTER_STYLE_NAMES.put("premier_tall_spine", "Premier Tri Tall Spine");
		COASTER_STYLE_NAMES.put("premier_lsm", "Premier LSM");
		COASTER_STYLE_NAMES.put("support_small", "Support Circular (Small)");
		COASTER_STYLE_NAMES.put("support_medium", "Support Circular (Medium)");
		COASTER_STYLE_NAMES.put("support_large", "Support Circular (Large)");
		COASTER_STYLE_NAMES.put("support_square_small", "Support Square (Small)");
		COASTER_STYLE_NAMES.put("support_square_medium", "Support Square (Medium)");
		COASTER_STYLE_NAMES.put("support_square_large", "Support Square (Large)");
		// getCustomAnchorModel treats "none" as having no custom model, and "circular" and
		// "square" are the only ids that getGirderModelForStyle maps to girder models.
		ANCHOR_STYLE_NAMES.put("none", "None (Default)");
		ANCHOR_STYLE_NAMES.put("invisible", "Invisible");
		ANCHOR_STYLE_NAMES.put("circular", "Circular");
		ANCHOR_STYLE_NAMES.put("square", "Square");

		// Each call resolves its pieces to block/track/<style>/<piece> in this mod's namespace.
		// Because STYLES is a HashMap, a later call with the same key replaces the earlier entry.
		registerStyle("bm_steel", "bm_steel_center_beam", "bm_steel_tie", "bm_steel_rail", "bm_steel_rail");
		registerStyle("intamin_box", "intamin_box_center_beam", "intamin_box_tie", "intamin_box_rail", "intamin_box_rail");
		registerStyle("intamin_triangular", "intamin_triangular_center_beam", "intamin_triangular_tie", "intamin_triangular_left_rail", "intamin_triangular_right_rail");
		registerStyle("intamin_no_spine", "intamin_no_spine_center_beam", "intamin_no_spine_tie", "intamin_no_spine_rail", "intamin_no_spine_rail");
		registerStyle("intamin_heavy", "intamin_heavy_center_beam", "intamin_heavy_tie", "intamin_heavy_rail", "intamin_heavy_rail");
		registerStyle("intamin_heavy_double_spine", "intamin_heavy_double_spine_center_beam", "intamin_heavy_double_spine_tie", "intamin_heavy_double_spine_rail", "intamin_heavy_double_spine_rail");
		registerStyle("intamin_bb", "intamin_bb_center_beam", "intamin_bb_tie", "intamin_bb_rail", "intamin_bb_rail");
		registerStyle("intamin_bb_double_spine", "intamin_bb_double_spine_center_beam", "intamin_bb_double_spine_tie", "intamin_bb_double_spine_rail", "intamin_bb_double_spine_rail");
		registerStyle("steel_no_spine", "steel_no_spine_center_beam", "steel_no_spine_tie", "steel_no_spine_rail", "steel_no_spine_rail");
		registerStyle("wooden_oak", "wooden_oak_center_beam", "wooden_oak_tie", "wooden_oak_left_rail", "wooden_oak_right_rail");
		registerStyle("wooden", "wooden_center_beam", "wooden_tie", "wooden_left_rail", "wooden_right_rail");
		registerStyle("wooden_birch", "wooden_birch_center_beam", "wooden_birch_tie", "wooden_birch_left_rail", "wooden_birch_right_rail");
		registerStyle("wooden_jungle", "wooden_jungle_center_beam", "wooden_jungle_tie", "wooden_jungle_left_rail", "wooden_jungle_right_rail");
		registerStyle("wooden_dark_oak", "wooden_dark_oak_center_beam", "wooden_dark_oak_tie", "wooden_dark_oak_left_rail", "wooden_dark_oak_right_rail");
		registerStyle("wooden_acacia", "wooden_acacia_center_beam", "wooden_acacia_tie", "wooden_acacia_left_rail", "wooden_acacia_right_rail");
		registerStyle("wooden_mangrove", "wooden_mangrove_center_beam", "wooden_mangrove_tie", "wooden_mangrove_left_rail", "wooden_mangrove_right_rail");
		registerStyle("wooden_cherry", "wooden_cherry_center_beam", "wooden_cherry_tie", "wooden_cherry_left_rail", "wooden_cherry_right_rail");
		registerStyle("wooden_bamboo", "wooden_bamboo_center_beam", "wooden_bamboo_tie", "wooden_bamboo_left_rail", "wooden_bamboo_right_rail");
		registerStyle("wooden_crimson", "wooden_crimson_center_beam", "wooden_crimson_tie", "wooden_crimson_left_rail", "wooden_crimson_right_rail");
		registerStyle("wooden_warped", "wooden_warped_center_beam", "wooden_warped_tie", "wooden_warped_left_rail", "wooden_warped_right_rail");
		registerStyle("wooden_white", "wooden_white_center_beam", "wooden_white_tie", "wooden_white_left_rail", "wooden_white_right_rail");
		registerStyle("vekoma_nextgen", "vekoma_nextgen_center_beam", "vekoma_nextgen_tie", "vekoma_nextgen_rail", "vekoma_nextgen_rail");
		registerStyle("arrow_tubular", "arrow_tubular_center_beam", "arrow_tubular_tie", "arrow_tubular_rail", "arrow_tubular_rail");
		registerStyle("arrow_tubular_taller", "arrow_tubular_taller_center_beam", "arrow_tubular_taller_tie", "arrow_tubular_taller_rail", "arrow_tubular_taller_rail");
		registerStyleSameRails("arrow_swinging");
		registerStyle("arrow_4d", "arrow_4d_center_beam", "arrow_4d_tie", "arrow_4d_left_rail", "arrow_4d_right_rail");
		registerStyle("arrow_4d_dbl_spine", "arrow_4d_dbl_spine_center_beam", "arrow_4d_dbl_spine_tie", "arrow_4d_dbl_spine_left_rail", "arrow_4d_dbl_spine_right_rail");
		// The independent-rails helper fills the rail slots with "<id>_left_rail" and
		// "<id>_right_rail".
		registerStyleIndependentRails("rmc_ibox");
		registerStyle("rmc_ibox_alt", "rmc_ibox_alt_center_beam", "rmc_ibox_alt_tie", "rmc_ibox_alt_left_rail", "rmc_ibox_alt_right_rail");
		registerStyleIndependentRails("rmc_ibox_steel");
		registerStyleIndependentRails("rmc_steel_lifthill");
		registerStyleSameRails("rmc_raptor");
		registerStyleIndependentRails("mack_water");
		registerStyleIndependentRails("mack_water_flat_truss");
		registerStyleIndependentRails("mack_water_tri_truss");
		registerStyleSameRails("mack_water_channel");
		registerStyleIndependentRails("mack_bobsled");
		registerStyleIndependentRails("mack_bobsled_lifthill");
		registerStyleSameRails("togo_steel");
		registerStyleSameRails("schwarzkopf_steel");
		registerStyleSameRails("schwarzkopf_loop");
		registerStyleSameRails("schwarzkopf_loop_truss");
		// Every piece of this style points at a model named "empty" in its own folder, so
		// replacement still swaps in a model rather than falling back to the stock piece.
		registerStyle("invisible", "empty", "empty", "empty", "empty");
		// The same-rails helper makes "log_flume" resolve to log_flume_center_beam and
		// log_flume_tie, with log_flume_rail in both rail slots.
		registerStyleSameRails("log_flume");
		registerStyleSameRails("log_flume_shallow");
		registerStyle("premier_steel", "premier_steel_center_beam", "premier_steel_tie", "premier_steel_rail", "premier_steel_rail");
		registerStyle("premier_tri", "premier_tri_center_beam", "premier_tri_tie", "premier_tri_rail", "premier_tri_rail");
		registerStyle("premier_tall_spine", "premier_tall_spine_center_beam", "premier_tall_spine_tie", "premier_tall_spine_rail", "premier_tall_spine_rail");
		registerStyle("premier_lsm", "premier_lsm_center_beam", "premier_lsm_tie", "premier_lsm_rail", "premier_lsm_rail");
		// Support styles supply a real model only in the center-beam slot. The tie and rails use
		// the style folder's "empty" model, so getReplacementModel still replaces every stock
		// piece.
		registerStyle("support_small", "support_small", "empty", "empty", "empty");
		registerStyle("support_medium", "support_medium", "empty", "empty", "empty");
		registerStyle("support_large", "support_large", "empty", "empty", "empty");
		registerStyle("support_square_small", "support_square_small", "empty", "empty", "empty");
		registerStyle("support_square_medium", "support_square_medium", "empty", "empty", "empty");
		registerStyle("support_square_large", "support_square_large", "empty", "empty", "empty");
	}

	/**
	 * Unknown ids come back unchanged, e.g. "foo" returns "foo". The match is exact, so "WOODEN"
	 * also comes back as "WOODEN" even though STYLES would resolve it.
	 */
	public static String getCoasterStyleName(String id) {
		return COASTER_STYLE_NAMES.getOrDefault(id, id);
	}

	/**
	 * Uses the same fallback as getCoasterStyleName, against the anchor name table.
	 */
	public static String getAnchorStyleName(String id) {
		return ANCHOR_STYLE_NAMES.getOrDefault(id, id);
	}

	/**
	 * Builds each piece's location as this mod's namespace plus "block/track/" + styleKey + "/" +
	 * piece. styleKey goes into the path as given but is lowercased for the map key. A null piece
	 * path leaves that slot null instead of creating a model.
	 */
	private static void registerStyle(String styleKey, String beamPath, String tiePath, String leftPath, String rightPath) {
		PartialModel beam = beamPath != null ? PartialModel.of(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + styleKey + "/" + beamPath)) : null;
		PartialModel tie = tiePath != null ? PartialModel.of(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + styleKey + "/" + tiePath)) : null;
		PartialModel left = leftPath != null ? PartialModel.of(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + styleKey + "/" + leftPath)) : null;
		PartialModel right = rightPath != null ? PartialModel.of(ResourceLocation.fromNamespaceAndPath("coasterssimulatedextratypes", "block/track/" + styleKey + "/" + rightPath)) : null;
		STYLES.put(styleKey.toLowerCase(), new TrackComponents(beam, tie, left, right));
	}

	private static void registerStyleIndependentRails(String styleId) {
		registerStyle(styleId, styleId + "_center_beam", styleId + "_tie", styleId + "_left_rail", styleId + "_right_rail");
	}

	private static void registerStyleSameRails(String styleId) {
		registerStyle(styleId, styleId + "_center_beam", styleId + "_tie", styleId + "_rail", styleId + "_rail");
	}

	/**
	 * Returns the styled counterpart of a stock piece by matching substrings of the stock model's
	 * path. Falls back to originalModel when the style is unregistered or the matched slot is
	 * null.
	 */
	public static PartialModel getReplacementModel(String style, PartialModel originalModel) {
		TrackComponents components = STYLES.get(style.toLowerCase());
		if (components == null) return originalModel;
		String path = originalModel.modelLocation().getPath();
		// The checks run in this order, so a path containing both "tie" and "left" resolves to the
		// tie. Example: with style "Wooden", a stock path ending in "left_rail" fails the first
		// two tests and returns the "wooden" left rail. A path matching none of the four words
		// keeps the stock model.
		if (path.contains("center_beam") && components.centerBeam() != null) return components.centerBeam();
		if (path.contains("tie") && components.tie() != null) return components.tie();
		if (path.contains("left") && components.leftRail() != null) return components.leftRail();
		if (path.contains("right") && components.rightRail() != null) return components.rightRail();
		return originalModel;
	}

	/**
	 * Matching ignores case, so "Circular" and "SQUARE" both resolve. Null, "none", "invisible"
	 * and any other id return null, meaning no girder model.
	 */
	public static PartialModel getGirderModelForStyle(String style) {
		if (style == null) {
			return null;
		}
		switch (style.toLowerCase()) {
			case "circular":
				return GIRDER_CIRCULAR;
			case "square":
				return GIRDER_SQUARE;
			default:
				return null;
		}
	}

	/**
	 * A top-level AnchorStyle wins over the one nested in AnchorStyleConfig. An empty string comes
	 * back when neither exists or the tag is null.
	 */
	public static String getAnchorStyleFromTag(CompoundTag tag) {
		if (tag == null) return "";
		if (tag.contains("AnchorStyle")) return tag.getString("AnchorStyle");
		if (tag.contains("AnchorStyleConfig")) {
			CompoundTag anchorConfig = tag.getCompound("AnchorStyleConfig");
			if (anchorConfig.contains("AnchorStyle")) return anchorConfig.getString("AnchorStyle");
		}
		return "";
	}

	/**
	 * Uses the same precedence as getAnchorStyleFromTag: top-level AnchorColor first, then the
	 * nested copy, else 0.
	 */
	public static int getAnchorColorFromTag(CompoundTag tag) {
		if (tag == null) return 0;
		if (tag.contains("AnchorColor")) return tag.getInt("AnchorColor");
		if (tag.contains("AnchorStyleConfig")) {
			CompoundTag anchorConfig = tag.getCompound("AnchorStyleConfig");
			if (anchorConfig.contains("AnchorColor")) return anchorConfig.getInt("AnchorColor");
		}
		return 0;
	}

	/**
	 * Girder lookups reverse the anchor precedence: the value inside AnchorStyleConfig wins, and a
	 * top-level GirderStyle is read only when the nested one is missing.
	 */
	public static String getGirderStyleFromTag(CompoundTag tag) {
		if (tag == null) return "";
		if (tag.contains("AnchorStyleConfig")) {
			CompoundTag anchorConfig = tag.getCompound("AnchorStyleConfig");
			if (anchorConfig.contains("GirderStyle")) return anchorConfig.getString("GirderStyle");
		}
		if (tag.contains("GirderStyle")) return tag.getString("GirderStyle");
		return "";
	}

	/**
	 * Reads the nested GirderColor first, then the top-level one, else returns 0.
	 */
	public static int getGirderColorFromTag(CompoundTag tag) {
		if (tag == null) return 0;
		if (tag.contains("AnchorStyleConfig")) {
			CompoundTag anchorConfig = tag.getCompound("AnchorStyleConfig");
			if (anchorConfig.contains("GirderColor")) return anchorConfig.getInt("GirderColor");
		}
		if (tag.contains("GirderColor")) return tag.getInt("GirderColor");
		return 0;
	}

	/**
	 * Reads the nested Invisible flag first, then the top-level one; false when neither exists.
	 */
	public static boolean getGirderInvisibleFromTag(CompoundTag tag) {
		if (tag == null) return false;
		if (tag.contains("AnchorStyleConfig")) {
			CompoundTag anchorConfig = tag.getCompound("AnchorStyleConfig");
			if (anchorConfig.contains("Invisible")) return anchorConfig.getBoolean("Invisible");
		}
		if (tag.contains("Invisible")) return tag.getBoolean("Invisible");
		return false;
	}

	/**
	 * Returns one shared custom anchor model for any style other than empty or "none" (in any
	 * case); the style value does not choose among models. Returns null for a null anchor, for no
	 * style, or when the model manager holds only its missing model at that location.
	 */
	public static BakedModel getCustomAnchorModel(CoasterAnchorpointBlockEntity anchor) {
		if (anchor == null) return null;
		CompoundTag persistent = anchor.getPersistentData();
		String style = getAnchorStyleFromTag(persistent);
		if (style == null || style.isEmpty() || "none".equalsIgnoreCase(style)) return null;
		BakedModel customModel = Minecraft.getInstance().getModelManager().getModel(ClientModelHandler.CUSTOM_ANCHOR_MRL);
		// Comparing against the missing model lets callers fall back to their own rendering
		// instead of drawing the placeholder.
		if (customModel != null && customModel != Minecraft.getInstance().getModelManager().getMissingModel()) return customModel;
		return null;
	}

	/**
	 * Returns a packed color int, or -1 when no color key is set.
	 */
	public static int getAnchorTintColor(CoasterAnchorpointBlockEntity anchor) {
		if (anchor == null) return -1;
		CompoundTag nbt = anchor.getPersistentData();
		if (nbt == null || nbt.isEmpty()) return -1;
		// When the nested compound exists it replaces nbt entirely, so top-level color keys are
		// then ignored. Keys are tried in the order AnchorColor, GirderColor, BeamColor,
		// CoasterBeamColor; a config holding only BeamColor tints the anchor with that beam color.
		if (nbt.contains("AnchorStyleConfig")) nbt = nbt.getCompound("AnchorStyleConfig");
		if (nbt.contains("AnchorColor")) return nbt.getInt("AnchorColor");
		if (nbt.contains("GirderColor")) return nbt.getInt("GirderColor");
		if (nbt.contains("BeamColor")) return nbt.getInt("BeamColor");
		if (nbt.contains("CoasterBeamColor")) return nbt.getInt("CoasterBeamColor");
		return -1;
	}

	/**
	 * Shared by the four per-piece getters, with the extractor choosing which TrackComponents slot
	 * to render. Any failure to resolve returns the model manager's missing model rather than
	 * null: no custom data, an unknown style, a null slot, or a partial with no baked model.
	 */
	private static BakedModel getModelForComponent(ItemStack stack, Function<TrackComponents, PartialModel> componentExtractor) {
		if (stack == null || !stack.has(DataComponents.CUSTOM_DATA)) {
			return Minecraft.getInstance().getModelManager().getMissingModel();
		}
		// copyTag reads from a copy, so nothing here changes the stack's data.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		String style = "";
		// Style keys are tried in the order Style, CoasterStyle, then the Style inside
		// TrackStyleConfig. If none exists, style stays empty, which matches no registered key, so
		// the lookup misses.
		if (tag.contains("Style")) {
			style = tag.getString("Style");
		} else if (tag.contains("CoasterStyle")) {
			style = tag.getString("CoasterStyle");
		} else if (tag.contains("TrackStyleConfig")) {
			CompoundTag config = tag.getCompound("TrackStyleConfig");
			if (config.contains("Style")) style = config.getString("Style");
		}
		TrackComponents components = STYLES.get(style.toLowerCase());
		if (components != null) {
			var partial = componentExtractor.apply(components);
			if (partial != null && partial.get() != null) return partial.get();
		}
		return Minecraft.getInstance().getModelManager().getMissingModel();
	}

	/**
	 * The piece getters differ only in the slot extractor they pass; for example, getLeftRailModel
	 * on a "wooden" stack returns the wooden left rail's baked model.
	 */
	public static BakedModel getCenterBeamModel(ItemStack stack) {
		return getModelForComponent(stack, TrackComponents::centerBeam);
	}

	public static BakedModel getTieModel(ItemStack stack) {
		return getModelForComponent(stack, TrackComponents::tie);
	}

	public static BakedModel getLeftRailModel(ItemStack stack) {
		return getModelForComponent(stack, TrackComponents::leftRail);
	}

	public static BakedModel getRightRailModel(ItemStack stack) {
		return getModelForComponent(stack, TrackComponents::rightRail);
	}

	/**
	 * Reads a packed 0xRRGGBB int and scales each channel to the range 0..1, ignoring bits above
	 * the low 24. Example: 0xFF8040 gives r 1.0, g 128/255 ≈ 0.502 and b 64/255 ≈ 0.251. With no
	 * custom data or no such key, it returns white {1, 1, 1}.
	 */
	public static float[] getColorRGB(ItemStack stack, String colorKey) {
		if (stack == null || !stack.has(DataComponents.CUSTOM_DATA)) {
			return new float[]{1.0F, 1.0F, 1.0F};
		}
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (tag.contains(colorKey)) {
			int colorInt = tag.getInt(colorKey);
			float r = ((colorInt >> 16) & 0xFF) / 255.0F;
			float g = ((colorInt >> 8) & 0xFF) / 255.0F;
			float b = (colorInt & 0xFF) / 255.0F;
			return new float[]{r, g, b};
		}
		return new float[]{1.0F, 1.0F, 1.0F};
	}

	/**
	 * Beam color comes from the BeamColor key.
	 */
	public static float[] getBeamColorRGB(ItemStack stack) {
		return getColorRGB(stack, "BeamColor");
	}

	public static float[] getTieColorRGB(ItemStack stack) {
		return getColorRGB(stack, "BeamColor");
	}

	/**
	 * Both rails read the single RailColor key, so left and right rails get the same tint.
	 */
	public static float[] getRailColorRGB(ItemStack stack) {
		return getColorRGB(stack, "RailColor");
	}
}
