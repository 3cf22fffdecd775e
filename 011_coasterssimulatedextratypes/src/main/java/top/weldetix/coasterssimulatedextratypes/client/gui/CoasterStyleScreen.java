/*
 * Lets the player choose a track style, four part colors and two extra flags for the coaster tool
 * item, then sends them to the server in one C2SUpdateCoasterToolPacket. init reads the item's
 * custom data and rebuilds every widget each time a category or style button is clicked. Typed hex
 * text and checkbox states survive a rebuild because the old widget fields are read before they
 * are replaced. activeColorPicker switches the screen between the main view (0), an HSV picker
 * bound to one color field (1–4) and an extras popup (5), and render and mouseClicked both branch
 * on it. Saving parses the hex fields and gives unchecked parts their inherited color.
 */
package top.weldetix.coasterssimulatedextratypes.client.gui;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

import top.weldetix.coasterssimulatedextratypes.network.C2SUpdateCoasterToolPacket;

/**
 * The stack passed in is only read here, through copies of its custom data; the chosen settings
 * leave the screen only through the packet sent on save.
 */
public class CoasterStyleScreen extends Screen {
    /**
     * Supplies the stored style, colors and extras flags on every init.
     */
    private final ItemStack toolStack;

    // Manufacturer -> (display name -> style id)
    private static final Map<String, Map<String, String>> CATEGORIES = new LinkedHashMap<>() {{
        // Insertion order of these LinkedHashMaps fixes the button order, and a category's first
        // entry becomes the style selected when that category is clicked. The Default entry's
        // empty id is the "None" style, which disables the color inputs and makes save send zero
        // for every color.
        put("Default", new LinkedHashMap<>() {{ put("None (Default)", ""); }});
        put("B&M", new LinkedHashMap<>() {{ put("B&M Steel", "bm_steel"); }});
        put("Intamin", new LinkedHashMap<>() {{
            put("Box Truss", "intamin_box");
            put("Tri Truss", "intamin_triangular");
            put("Heavy", "intamin_heavy");
            put("Heavy Dbl Spine", "intamin_heavy_double_spine");
            put("BB", "intamin_bb");
            put("BB Dbl Spine", "intamin_bb_double_spine");
        }});
        put("Vekoma", new LinkedHashMap<>() {{ put("New-Gen", "vekoma_nextgen"); }});
        put("Arrow", new LinkedHashMap<>() {{
            put("Tubular", "arrow_tubular");
            put("Tubular (Taller)", "arrow_tubular_taller");
            put("4D Dbl Spine", "arrow_4d_dbl_spine");
            put("4D Single Spine", "arrow_4d");
            put("Swinging Suspended", "arrow_swinging");
        }});
        put("Premier Rides", new LinkedHashMap<>() {{
            put("Tri", "premier_tri");
            put("Tri Tall Spine", "premier_tall_spine");
            put("LSM", "premier_lsm");
            put("Steel", "premier_steel");
        }});
        put("RMC", new LinkedHashMap<>() {{
            put("I-Box", "rmc_ibox");
            put("I-Box Steel", "rmc_ibox_steel");
            put("I-Box Steel Lifthill", "rmc_steel_lifthill");
            put("I-Box (Mixed Rails Test)", "rmc_ibox_alt");
            put("Raptor", "rmc_raptor");
        }});
        put("Mack Rides", new LinkedHashMap<>() {{
            put("Water Coaster", "mack_water");
            put("Water Flat Truss", "mack_water_flat_truss");
            put("Water Tri Truss", "mack_water_tri_truss");
            put("Water Channel", "mack_water_channel");
            put("Bobsled", "mack_bobsled");
            put("Bobsled Lifthill", "mack_bobsled_lifthill");
        }});
        put("TOGO", new LinkedHashMap<>() {{ put("Steel", "togo_steel"); }});
        put("Schwarzkopf", new LinkedHashMap<>() {{
            put("Steel", "schwarzkopf_steel");
            put("Loop", "schwarzkopf_loop");
            put("Loop Truss", "schwarzkopf_loop_truss");
        }});
        put("Wooden", new LinkedHashMap<>() {{
            put("Oak", "wooden_oak");
            put("Spruce", "wooden");
            put("Birch", "wooden_birch");
            put("Jungle", "wooden_jungle");
            put("Dark Oak", "wooden_dark_oak");
            put("Acacia", "wooden_acacia");
            put("Mangrove", "wooden_mangrove");
            put("Cherry", "wooden_cherry");
            put("Bamboo", "wooden_bamboo");
            put("Crimson", "wooden_crimson");
            put("Warped", "wooden_warped");
            put("White", "wooden_white");
        }});
        put("Other", new LinkedHashMap<>() {{
            put("Invisible", "invisible");
            put("Steel Flat", "steel_no_spine");
            put("Steel Flat Truss", "intamin_no_spine");
            put("Log Flume", "log_flume");
            put("Log Flume Wide", "log_flume_shallow");
        }});
        put("Supports", new LinkedHashMap<>() {{
            put("Small", "support_small");
            put("Medium", "support_medium");
            put("Large", "support_large");
            put("Square (Small)", "support_square_small");
            put("Square (Medium)", "support_square_medium");
            put("Square (Large)", "support_square_large");
        }});
    }};
    /**
     * These stay selected when the stored style id matches no entry in CATEGORIES.
     */
    private String selectedCategory = "B&M";
    private String selectedStyleId = "bm_steel";
    /**
     * Guards the one-time read of the stored style, because init runs again after every button
     * click and a second read would undo the player's new selection.
     */
    private boolean isInitialized = false;

    // Inputs for colors (RRGGBB hex)
    private EditBox beamColorInput;
    private EditBox railColorInput;
    private EditBox tieColorInput;
    private EditBox rail2ColorInput;
    /**
     * When a checkbox is unchecked, render and save use that part's inherited color and ignore the
     * text in its field.
     */
    private Checkbox enableCustomRailCheckbox;
    private Checkbox enableCustomTieCheckbox;
    private Checkbox enableCustomRail2Checkbox;

    // State for managing the active color picker
    private int activeColorPicker = 0; // 0 = none, 1 = base, 2 = rail, 3 = tie, 4 = right rail, 5 = extras
    /**
     * Each slider value lies in 0..1, as Color.RGBtoHSB produces; a hue of 0.5 is shown as 180°.
     */
    private float sliderHue = 0;
    private float sliderSat = 1;
    private float sliderVal = 1;
    private boolean isDraggingSlider = false;
    /**
     * -1 means no slider is held; 0, 1 and 2 select hue, saturation and value in
     * updateSliderFromMouse.
     */
    private int activeSliderIndex = -1;
    /**
     * Kept as fields so their visibility can follow the rail checkboxes after init.
     */
    private Button b_swapCoreColors;
    private Button b_swapRailColors;
    private Checkbox enableTieSkipCheckbox;
    private Checkbox enableReverseTieDirCheckbox;

    public CoasterStyleScreen(ItemStack stack) {
        super(Component.literal("Coaster Style Configurator"));
        this.toolStack = stack;
    }

    // Adjust this offset value to move the entire UI up or down.
    // Negative values move it up, positive values move it down.
    private int yOffset = -15;
    /**
     * Vertical offset of the tie, right rail, Extras and Save/Cancel rows below topY.
     */
    private static final int extrasTop = 110;

    @Override
    protected void init() {
        // Layout has three columns at leftX, leftX + 120 and leftX + 250; a 480-wide screen gives
        // leftX 50 and rightX 300.
        int leftX = this.width / 2 - 190;
        // On a 300-high screen topY is 150 - 125 - 15 = 10.
        int topY = this.height / 2 - 125 + yOffset;

        if (!isInitialized) {
            CompoundTag tag = toolStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            String currentStyle = tag.getString("CoasterStyle");
            findCurrentStyleData(currentStyle);
            isInitialized = true;
        }

        // Read again on every init to seed colors and extras flags; the stack itself is not
        // changed by this screen.
        CompoundTag tag = toolStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Missing keys fall back along a chain: rail and tie inherit beam, and right rail inherits
        // rail. With only beam 0x3366FF stored, all four parts start at 3366FF.
        int currentBeam = tag.contains("CoasterBeamColor") ? tag.getInt("CoasterBeamColor") : 0xFFFFFF;
        int currentRail = tag.contains("CoasterRailColor") ? tag.getInt("CoasterRailColor") : currentBeam;
        int currentTie = tag.contains("TieColor") ? tag.getInt("TieColor") : currentBeam;
        int currentRail2 = tag.contains("Rail2Color") ? tag.getInt("Rail2Color") : currentRail;

        // On the first init a part counts as custom only when its stored color differs from the
        // color it would inherit; rebuilds keep what the checkboxes show.
        boolean customRailColor = enableCustomRailCheckbox != null ? enableCustomRailCheckbox.selected() : currentRail != currentBeam;
        boolean customTieColor = enableCustomTieCheckbox != null ? enableCustomTieCheckbox.selected() : currentTie != currentBeam;
        boolean customRail2Color = enableCustomRail2Checkbox != null ? enableCustomRail2Checkbox.selected() : currentRail2 != currentRail;

        int rightX = leftX + 250;

        // Base Color
        String beamHex = beamColorInput != null ? beamColorInput.getValue() : String.format("%06X", (0xFFFFFF & currentBeam));
        // On first init the hex text comes from the stored color masked to 24 bits, so a stored
        // 0xFF010101 shows as "010101"; on rebuilds the old box's text is carried over.
        beamColorInput = new EditBox(font, rightX, topY + 30, 75, 20, Component.literal("Base Hex"));
        // Six characters hold RRGGBB; a typed '#' prefix would use one of them.
        beamColorInput.setMaxLength(6);
        beamColorInput.setValue(beamHex);
        addRenderableWidget(beamColorInput);
        // The number passed to openColorPicker selects the field: 1 base, 2 rail, 3 tie, 4 right
        // rail, matching the table there and the apply branch in mouseClicked.
        addRenderableWidget(Button.builder(Component.literal("Pick"), b -> openColorPicker(1)).bounds(rightX + 80, topY + 30, 35, 20).build());

        // Rail Color
        String railHex = railColorInput != null ? railColorInput.getValue() : String.format("%06X", (0xFFFFFF & currentRail));
        railColorInput = new EditBox(font, rightX, topY + 80, 75, 20, Component.literal("Rail Hex"));
        railColorInput.setMaxLength(6);
        railColorInput.setValue(railHex);
        addRenderableWidget(railColorInput);
        addRenderableWidget(Button.builder(Component.literal("Pick"), b -> openColorPicker(2)).bounds(rightX + 80, topY + 80, 35, 20).build());

        // Tie Color
        String tieHex = tieColorInput != null ? tieColorInput.getValue() : String.format("%06X", (0xFFFFFF & currentTie));
        tieColorInput = new EditBox(font, rightX, topY + extrasTop + 20, 75, 20, Component.literal("Tie Hex"));
        tieColorInput.setMaxLength(6);
        tieColorInput.setValue(tieHex);
        addRenderableWidget(tieColorInput);
        addRenderableWidget(Button.builder(Component.literal("Pick"), b -> openColorPicker(3)).bounds(rightX + 80, topY + extrasTop + 20, 35, 20).build());

        // Right Rail Color
        String rail2Hex = rail2ColorInput != null ? rail2ColorInput.getValue() : String.format("%06X", (0xFFFFFF & currentRail2));
        rail2ColorInput = new EditBox(font, rightX, topY + extrasTop + 70, 75, 20, Component.literal("Right Rail Hex"));
        rail2ColorInput.setMaxLength(6);
        rail2ColorInput.setValue(rail2Hex);
        addRenderableWidget(rail2ColorInput);
        addRenderableWidget(Button.builder(Component.literal("Pick"), b -> openColorPicker(4)).bounds(rightX + 80, topY + extrasTop + 70, 35, 20).build());
        // Swaps the raw text of base and rail, not parsed colors, so an unparseable entry moves
        // with it; it does nothing while the rail color is not custom.
        b_swapCoreColors = addRenderableWidget(Button.builder(Component.literal("Swap"), b -> {
            if(!enableCustomRailCheckbox.selected()) return;
            String tmp = railColorInput.getValue();
            railColorInput.setValue(beamColorInput.getValue());
            beamColorInput.setValue(tmp);
        }).bounds(rightX + 140, topY + 55, 35, 20).build());
        // Same text swap between the rail and right rail fields, gated on the right rail checkbox.
        b_swapRailColors = addRenderableWidget(Button.builder(Component.literal("Swap"), b -> {
            if(!enableCustomRail2Checkbox.selected()) return;
            String tmp = railColorInput.getValue();
            railColorInput.setValue(rail2ColorInput.getValue());
            rail2ColorInput.setValue(tmp);
        }).bounds(rightX + 140, topY + extrasTop + 70, 35, 20).build());

        // Opens the extras popup, which shows only the two tie checkboxes.
        addRenderableWidget(Button.builder(Component.literal("Extras"), b -> openExtrasMenu()).bounds(rightX, topY + extrasTop + 95, 50, 20).build());

        // Checkboxes
        enableCustomRailCheckbox = Checkbox.builder(Component.literal("Rail Color"), font)
                .pos(rightX, topY + 60)
                .selected(customRailColor)
                .onValueChange((checkbox, selected) -> {
                    // Keeps the rail field's editability and the swap button in step with the
                    // checkbox between rebuilds.
                    railColorInput.setEditable(selected);
                    b_swapCoreColors.visible = selected;
                })
                .build();
        addRenderableWidget(enableCustomRailCheckbox);

        enableCustomTieCheckbox = Checkbox.builder(Component.literal("Tie Color"), font)
                .pos(rightX, topY + extrasTop)
                .selected(customTieColor)
                .onValueChange((checkbox, selected) -> tieColorInput.setEditable(selected))
                .build();
        addRenderableWidget(enableCustomTieCheckbox);

        enableCustomRail2Checkbox = Checkbox.builder(Component.literal("Alt Rail Color"), font)
                .pos(rightX, topY + extrasTop + 50)
                .selected(customRail2Color)
                .onValueChange((checkbox, selected) -> {
                    rail2ColorInput.setEditable(selected);
                    b_swapRailColors.visible = selected;
                })
                .build();
        addRenderableWidget(enableCustomRail2Checkbox);

        boolean useTieSkip = tag.contains("UseTieSkip") ? tag.getBoolean("UseTieSkip") : false;
        // Both listeners are empty; the checkbox states are only read in saveAndClose. Both
        // checkboxes take their state from the stored tag each time init runs.
        enableTieSkipCheckbox = Checkbox.builder(Component.literal("Skip Every Other Tie (Experimental)"), font).pos(leftX + 100, topY + 105).selected(useTieSkip).onValueChange((checkbox, selected) -> {
        }).build();
        addRenderableWidget(enableTieSkipCheckbox);

        boolean useReverseTieDir = tag.contains("UseReverseTieDir") ? tag.getBoolean("UseReverseTieDir") : false;
        enableReverseTieDirCheckbox = Checkbox.builder(Component.literal("Reverse Tie Direction (Experimental)"), font).pos(leftX + 100, topY + 125).selected(useReverseTieDir).onValueChange((checkbox, selected) -> {
        }).build();
        addRenderableWidget(enableReverseTieDirCheckbox);

        // Initial editability from the checkbox states; updateFieldStates at the end of init can
        // override it for the None style.
        railColorInput.setEditable(customRailColor);
        tieColorInput.setEditable(customTieColor);
        rail2ColorInput.setEditable(customRail2Color);

        // Must come after both swap buttons and all checkboxes exist, since the helper
        // dereferences them.
        this.updateWhichWidgetsAreVisible();

        // Save / Cancel
        addRenderableWidget(Button.builder(Component.literal("Save"), b -> saveAndClose()).bounds(rightX, topY + extrasTop + 125, 55, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> this.onClose()).bounds(rightX + 60, topY + extrasTop + 125, 55, 20).build());

        // The buttons built here call clearWidgets and init again, so each click rebuilds the
        // whole screen.
        buildCategoryAndStyleButtons(leftX, topY);
        // Runs last so the None-style lock overrides the editability set earlier in init.
        updateFieldStates();
    }

    /**
     * Visibility rules for the main view, applied on every init and whenever an overlay closes;
     * the extras checkboxes are shown only inside the extras popup.
     */
    private void updateWhichWidgetsAreVisible(){
        b_swapCoreColors.visible = enableCustomRailCheckbox.selected();
        b_swapRailColors.visible = enableCustomRail2Checkbox.selected();
        enableTieSkipCheckbox.visible = false;
        enableReverseTieDirCheckbox.visible = false;
    }

    /**
     * Builds the category column at leftX and the style column at leftX + 120, each with rows 20
     * px apart starting at topY + 20.
     */
    private void buildCategoryAndStyleButtons(int leftX, int topY) {
        int catY = topY + 20;
        for (String cat : CATEGORIES.keySet()) {
            boolean isSelected = cat.equals(selectedCategory);

            addRenderableWidget(
                    Button.builder(Component.literal((isSelected ? "§a> " : "") + cat), b -> {
                        selectedCategory = cat;
                        Map<String, String> subMap = CATEGORIES.get(cat);
                        // Takes the category's first style in insertion order, so clicking Arrow
                        // selects arrow_tubular. clearWidgets before init keeps the new widgets
                        // from stacking on the old ones.
                        selectedStyleId = subMap.values().iterator().next();
                        this.clearWidgets();
                        this.init();
                    }).bounds(leftX, catY, 110, 18).build()
            );
            catY += 20;
        }

        int styleY = topY + 20;
        // An unknown category yields an empty map, so no style buttons are drawn instead of
        // failing.
        Map<String, String> currentSubStyles = CATEGORIES.getOrDefault(selectedCategory, Collections.emptyMap());
        for (Map.Entry<String, String> entry : currentSubStyles.entrySet()) {
            String styleName = entry.getKey();
            String styleId = entry.getValue();

            // Case-insensitive, like the lookup in findCurrentStyleData.
            boolean isSelected = styleId.equalsIgnoreCase(selectedStyleId);

            addRenderableWidget(
                    Button.builder(Component.literal((isSelected ? "§b✔ " : "") + styleName), b -> {
                        selectedStyleId = styleId;
                        this.clearWidgets();
                        this.init();
                    }).bounds(leftX + 120, styleY, 120, 18).build()
            );
            styleY += 20;
        }
    }

    private void openColorPicker(int targetField) {
        // Picking is refused for a part whose custom-color checkbox is off, because that part
        // inherits its color.
        if (targetField == 2 && !enableCustomRailCheckbox.selected()) return;
        if (targetField == 3 && !enableCustomTieCheckbox.selected()) return;
        if (targetField == 4 && !enableCustomRail2Checkbox.selected()) return;

        // Indexed by field number; slot 0 is null, so a call with 0 returns without opening
        // anything.
        String[] map = {null, beamColorInput.getValue(), railColorInput.getValue(), tieColorInput.getValue(), rail2ColorInput.getValue()};
        String hex = map[targetField];
        if (hex == null) return;

        activeColorPicker = targetField;
        // The field's text seeds the sliders; "FF0000" parses to 0xFFFF0000, which splits into r
        // 255, g 0, b 0 and converts to hue 0, saturation 1, value 1.
        int color = parseHex(hex, 0xFFFFFF);

        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        float[] hsv = Color.RGBtoHSB(r, g, b, null);
        sliderHue = hsv[0];
        sliderSat = hsv[1];
        sliderVal = hsv[2];

        // Every widget is hidden; render draws the picker itself and mouseClicked handles its hits
        // by coordinates.
        setAllWidgetsVisible(false);
    }

    /**
     * Unlike the color picker, this mode lets clicks reach widgets through super.mouseClicked, so
     * the two checkboxes shown here stay usable.
     */
    private void openExtrasMenu() {
        activeColorPicker = 5;
        this.setAllWidgetsVisible(false);
        this.enableTieSkipCheckbox.visible = true;
        this.enableReverseTieDirCheckbox.visible = true;
    }

    private void closeColorPicker() {
        activeColorPicker = 0;
        // Showing everything and then reapplying updateWhichWidgetsAreVisible re-hides the extras
        // checkboxes and any swap button whose checkbox is off.
        this.setAllWidgetsVisible(true);
    }

    /**
     * Walks children(), which addRenderableWidget fills, and touches only AbstractWidget entries.
     */
    private void setAllWidgetsVisible(boolean visible) {
        for (GuiEventListener child : this.children()) {
            if (child instanceof AbstractWidget widget) {
                widget.visible = visible;
            }
        }
        if(visible) {
            this.updateWhichWidgetsAreVisible();
        }
    }

    /**
     * With the None style selected (empty id), every color input and custom checkbox is locked.
     */
    private void updateFieldStates() {
        boolean isNone = "".equals(selectedStyleId);
        boolean enableRail = enableCustomRailCheckbox.selected();
        boolean enableTie = enableCustomTieCheckbox.selected();
        boolean enableRail2 = enableCustomRail2Checkbox.selected();

        beamColorInput.setEditable(!isNone);
        railColorInput.setEditable(!isNone && enableRail);
        tieColorInput.setEditable(!isNone && enableTie);
        rail2ColorInput.setEditable(!isNone && enableRail2);

        enableCustomRailCheckbox.active = !isNone;
        enableCustomTieCheckbox.active = !isNone;
        enableCustomRail2Checkbox.active = !isNone;
    }

    /**
     * Linear search over all categories; the first case-insensitive match sets both the category
     * and the map's own spelling of the id, and no match leaves the defaults.
     */
    private void findCurrentStyleData(String currentStyleId) {
        for (var catEntry : CATEGORIES.entrySet()) {
            for (var styleEntry : catEntry.getValue().entrySet()) {
                if (styleEntry.getValue().equalsIgnoreCase(currentStyleId)) {
                    selectedCategory = catEntry.getKey();
                    selectedStyleId = styleEntry.getValue();
                    return;
                }
            }
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int leftX = this.width / 2 - 190;
        int topY = this.height / 2 - 125 + yOffset;

        // Widgets are drawn first so labels, swatches and overlays paint on top of them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        if (activeColorPicker == 0) {
            guiGraphics.drawString(this.font, "§lManufacturer", leftX, topY + 5, 0xFFFFFF);
            guiGraphics.drawString(this.font, "§lTrack Style", leftX + 120, topY + 5, 0xFFFFFF);
            guiGraphics.drawString(this.font, "§lColors & Config", leftX + 250, topY + 5, 0xFFFFFF);

            guiGraphics.drawString(this.font, "Base Color", leftX + 250, topY + 20, 0xFFFFFF);

            int rightX = leftX + 250;
            // Mirrors save's inheritance so the preview matches what will be sent; with the rail
            // unchecked and the base at "3366FF", the rail swatch color is 0xFF3366FF.
            int beamColor = parseHex(beamColorInput.getValue(), 0xFFFFFF);
            int railColor = !enableCustomRailCheckbox.selected() ? beamColor : parseHex(railColorInput.getValue(), beamColor);
            int tieColor = !enableCustomTieCheckbox.selected() ? beamColor : parseHex(tieColorInput.getValue(), beamColor);
            int rail2Color = !enableCustomRail2Checkbox.selected() ? railColor : parseHex(rail2ColorInput.getValue(), railColor);

            // Each swatch is an 18×20 black frame with the color filled 1 px inside it; the part
            // swatches appear only when their custom checkbox is on.
            guiGraphics.fill(rightX + 120, topY + 30, rightX + 138, topY + 50, 0xFF000000);
            guiGraphics.fill(rightX + 121, topY + 31, rightX + 137, topY + 49, beamColor);

            if(enableCustomRailCheckbox.selected()){
                guiGraphics.fill(rightX + 120, topY + 80, rightX + 138, topY + 100, 0xFF000000);
                guiGraphics.fill(rightX + 121, topY + 81, rightX + 137, topY + 99, railColor);
            }

            if(enableCustomTieCheckbox.selected()){
                guiGraphics.fill(rightX + 120, topY + extrasTop + 20, rightX + 138, topY + extrasTop + 40, 0xFF000000);
                guiGraphics.fill(rightX + 121, topY + extrasTop + 21, rightX + 137, topY + extrasTop + 39, tieColor);
            }

            if(enableCustomRail2Checkbox.selected()){
                guiGraphics.fill(rightX + 120, topY + extrasTop + 70, rightX + 138, topY + extrasTop + 90, 0xFF000000);
                guiGraphics.fill(rightX + 121, topY + extrasTop + 71, rightX + 137, topY + extrasTop + 89, rail2Color);
            }
        } else if (activeColorPicker == 5){
            renderExtrasMenu(guiGraphics, mouseX, mouseY);
        }
        else {
            renderColorPickerOverlay(guiGraphics, mouseX, mouseY);
        }
    }

    private void renderExtrasMenu(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int w = 190;
        int h = 26;
        // With w 190, popupX equals the picker's width / 2 - 95, so the close-button bounds tested
        // in mouseClicked fit both popups.
        int popupX = this.width / 2 - w / 2;
        int popupY = this.height / 2 - 65;

        guiGraphics.fill(0, 0, this.width, this.height, 0xA0000000);

        guiGraphics.fill(popupX, popupY, popupX + w, popupY + h, 0xFF181818);
        guiGraphics.fill(popupX + 1, popupY + 1, popupX + w - 1, popupY + h - 1, 0xFF2A2A2A);

        guiGraphics.drawString(this.font, "Extras", popupX + 10, popupY + 10, 0xFFFFFF);

        // The red close box spans popupX + 168 to popupX + 184; mouseClicked's hit test starts at
        // popupX + 170.
        guiGraphics.fill(popupX + w - 16 - 6, popupY + 6, popupX + w - 6, popupY + 20, 0xFFC0392B);
        guiGraphics.drawString(this.font, "X", popupX + w - 16, popupY + 9, 0xFFFFFF);
    }

    private void renderColorPickerOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int popupX = this.width / 2 - 95;
        int popupY = this.height / 2 - 65;

        guiGraphics.fill(0, 0, this.width, this.height, 0xA0000000);

        guiGraphics.fill(popupX, popupY, popupX + 190, popupY + 130, 0xFF181818);
        guiGraphics.fill(popupX + 1, popupY + 1, popupX + 189, popupY + 129, 0xFF2A2A2A);

        guiGraphics.drawString(this.font, "HSV Color Picker", popupX + 10, popupY + 10, 0xFFFFFF);

        // Bounds match the close-button hit test in mouseClicked.
        guiGraphics.fill(popupX + 170, popupY + 6, popupX + 184, popupY + 20, 0xFFC0392B);
        guiGraphics.drawString(this.font, "X", popupX + 174, popupY + 9, 0xFFFFFF);

        // Color.HSBtoRGB returns the color with alpha 0xFF, so the preview fill is opaque.
        int currentRgb = Color.HSBtoRGB(sliderHue, sliderSat, sliderVal);
        guiGraphics.fill(popupX + 135, popupY + 30, popupX + 175, popupY + 70, 0xFF000000);
        guiGraphics.fill(popupX + 136, popupY + 31, popupX + 174, popupY + 69, currentRgb);

        // Truncating casts, so a hue of 0.999 shows as 359°.
        int hueDegrees = (int)(sliderHue * 360);
        int satPercent = (int)(sliderSat * 100);
        int valPercent = (int)(sliderVal * 100);

        drawHueSlider(guiGraphics, popupX + 10, popupY + 30, "Hue: " + hueDegrees + "°", sliderHue);
        drawSlider(guiGraphics, popupX + 10, popupY + 50, "Sat: " + satPercent + "%", sliderSat, 0xFFE67E22);
        drawSlider(guiGraphics, popupX + 10, popupY + 70, "Val: " + valPercent + "%", sliderVal, 0xFFF1C40F);

        guiGraphics.fill(popupX + 10, popupY + 98, popupX + 180, popupY + 118, 0xFF27AE60);
        guiGraphics.drawString(this.font, "Apply Color", popupX + 65, popupY + 103, 0xFFFFFF);

        // Dragging is applied here every frame from the current mouse x, which keeps the held
        // slider following the cursor until mouseReleased clears the flag.
        if (isDraggingSlider && activeSliderIndex >= 0) {
            updateSliderFromMouse(mouseX, popupX + 10);
        }
    }

    /**
     * The hue bar is 70 one-pixel columns, each at full saturation and value; column 35 shows hue
     * 0.5.
     */
    private void drawHueSlider(GuiGraphics guiGraphics, int x, int y, String label, float value){
        guiGraphics.drawString(this.font, label, x, y, 0xFFFFFF);
        int barX = x + 50;
        int barY = y + 2;
        int barWidth = 70;

        for(int i = 0; i < barWidth; i++){
            float h = (float)i / barWidth;
            int rgb = Color.HSBtoRGB(h, 1.0f, 1.0f);
            guiGraphics.fill(barX + i, barY, barX + i + 1, barY + 6, rgb);
        }

        // The marker is 4 px wide and centered on value × 70, so a value of 1 puts it at the bar's
        // right end.
        int fillWidth = (int)(value * barWidth);
        guiGraphics.fill(barX + fillWidth - 2, barY - 2, barX + fillWidth + 2, barY + 8, 0xFFFFFFFF);
    }

    private void drawSlider(GuiGraphics guiGraphics, int x, int y, String label, float value, int barColor){
        guiGraphics.drawString(this.font, label, x, y, 0xFFFFFF);
        int barX = x + 50;
        int barY = y + 2;
        int barWidth = 70;

        guiGraphics.fill(barX, barY, barX + barWidth, barY + 6, 0xFF101010);
        int fillWidth = (int)(value * barWidth);
        guiGraphics.fill(barX, barY, barX + fillWidth, barY + 6, barColor);
        guiGraphics.fill(barX + fillWidth - 2, barY - 2, barX + fillWidth + 2, barY + 8, 0xFFFFFFFF);
    }

    /**
     * sliderStartX is the label's x; the bar starts 50 px to its right, as in the draw methods. A
     * mouse at barX + 35 gives 0.5, and positions outside the bar clamp to 0 or 1.
     */
    private void updateSliderFromMouse(double mouseX, int sliderStartX) {
        int barX = sliderStartX + 50;
        int barWidth = 70;

        float val = (float)((mouseX - barX) / barWidth);
        val = Math.max(0, Math.min(1, val));

        if (activeSliderIndex == 0) sliderHue = val;
        else if (activeSliderIndex == 1) sliderSat = val;
        else if (activeSliderIndex == 2) sliderVal = val;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // True for any overlay, picker (1–4) or extras (5).
        if (activeColorPicker > 0) {
            int popupX = this.width / 2 - 95;
            int popupY = this.height / 2 - 65;

            if (mouseX >= popupX + 170 && mouseX <= popupX + 184 && mouseY >= popupY + 6 && mouseY <= popupY + 20) {
                closeColorPicker();
                return true;
            }

            // Slider and Apply hit tests exist only for the color picker.
            if (activeColorPicker != 5) {
                int barX = popupX + 60;
                int barWidth = 70;

                if (mouseX >= barX && mouseX <= barX + barWidth) {
                    // Each hit band runs 12 px high, from 2 px above the label to the bottom of
                    // the 6-px bar drawn at popupY + 32.
                    if (mouseY >= popupY + 28 && mouseY <= popupY + 40) {
                        activeSliderIndex = 0;
                        isDraggingSlider = true;
                        updateSliderFromMouse(mouseX, popupX + 10);
                        return true;
                    }
                    if (mouseY >= popupY + 48 && mouseY <= popupY + 60) {
                        activeSliderIndex = 1;
                        isDraggingSlider = true;
                        updateSliderFromMouse(mouseX, popupX + 10);
                        return true;
                    }
                    if (mouseY >= popupY + 68 && mouseY <= popupY + 80) {
                        activeSliderIndex = 2;
                        isDraggingSlider = true;
                        updateSliderFromMouse(mouseX, popupX + 10);
                        return true;
                    }
                }

                if (mouseX >= popupX + 10 && mouseX <= popupX + 180 && mouseY >= popupY + 98 && mouseY <= popupY + 118) {
                    // Alpha is masked off so "%06X" always yields exactly six digits.
                    int rgb = Color.HSBtoRGB(sliderHue, sliderSat, sliderVal) & 0xFFFFFF;
                    String hex = String.format("%06X", rgb);

                    // Picking a base color also writes it into unchecked rail and tie fields, so
                    // they already hold the base color if their checkbox is turned on later.
                    if (activeColorPicker == 1) {
                        beamColorInput.setValue(hex);
                        if (!enableCustomRailCheckbox.selected()) railColorInput.setValue(hex);
                        if (!enableCustomTieCheckbox.selected()) tieColorInput.setValue(hex);
                    } else if (activeColorPicker == 2) {
                        railColorInput.setValue(hex);
                        if (!enableCustomRail2Checkbox.selected()) {
                            rail2ColorInput.setValue(hex);
                        }
                    } else if (activeColorPicker == 3) {
                        tieColorInput.setValue(hex);
                    } else if (activeColorPicker == 4) {
                        rail2ColorInput.setValue(hex);
                    }

                    closeColorPicker();
                    return true;
                }
                // While the picker is open, every other click is consumed and hidden widgets
                // receive nothing.
                return true;
            }
        }
        // The main view and the extras popup reach the normal widget handling here.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button anywhere ends a slider drag.
        isDraggingSlider = false;
        activeSliderIndex = -1;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void saveAndClose() {
        boolean isNone = "".equals(selectedStyleId);
        String styleId = isNone ? "" : selectedStyleId;

        // With the None style every color is sent as 0, since the rail, tie and right rail values
        // all derive from this one.
        int beamColor = isNone ? 0 : parseHex(beamColorInput.getValue(), 0xFFFFFF);

        boolean enableCustomRail = enableCustomRailCheckbox.selected();
        // Same inheritance as render: unchecked rail and tie take the base color, and an unchecked
        // right rail takes the rail color.
        int railColor = (isNone || !enableCustomRail) ? beamColor : parseHex(railColorInput.getValue(), beamColor);

        boolean enableCustomTie = enableCustomTieCheckbox.selected();
        int tieColor = (isNone || !enableCustomTie) ? beamColor : parseHex(tieColorInput.getValue(), beamColor);

        boolean enableCustomR2 = enableCustomRail2Checkbox.selected();
        int rail2Color = (isNone || !enableCustomR2) ? railColor : parseHex(rail2ColorInput.getValue(), railColor);

        // Pure black is replaced with a near-black value
        if (!isNone) {
            // parseHex always sets the alpha byte, so a typed "000000" arrives here as 0xFF000000
            // and is sent as 0xFF010101.
            if (beamColor == 0x00000000 || beamColor == 0xFF000000) beamColor = 0xFF010101;
            if (railColor == 0x00000000 || railColor == 0xFF000000) railColor = 0xFF010101;
            if (tieColor == 0x00000000 || tieColor == 0xFF000000) tieColor = 0xFF010101;
            if (rail2Color == 0x00000000 || rail2Color == 0xFF000000) rail2Color = 0xFF010101;
        }

        // The two experimental flags travel to the server in this separate compound rather than as
        // packet fields.
        CompoundTag extras = new CompoundTag();
        extras.putBoolean("UseTieSkip", enableTieSkipCheckbox.selected());
        extras.putBoolean("UseReverseTieDir", enableReverseTieDirCheckbox.selected());

        // The server applies the new settings; this screen does not edit the stack locally.
        PacketDistributor.sendToServer(
                new C2SUpdateCoasterToolPacket(styleId, beamColor, railColor, tieColor, rail2Color, extras)
        );

        this.onClose();
    }

    /**
     * Blank or null input returns the default exactly as given, without adding alpha, while
     * unparseable input returns the default with alpha 0xFF added.
     */
    private int parseHex(String input, int defaultColor) {
        if (input == null || input.isBlank()) return defaultColor;
        try {
            // Strips '#' and a lowercase "0x" prefix, so "#1A2B3C" parses the same as "1A2B3C".
            String clean = input.replace("#", "").replace("0x", "").trim();
            // Parsing as a long and casting keeps the low 32 bits, and the OR forces full alpha:
            // "1A2B3C" becomes 0xFF1A2B3C.
            return ((int) Long.parseLong(clean, 16)) | 0xFF000000;
        } catch (NumberFormatException e) {
            return defaultColor | 0xFF000000;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while this screen is open.
        return false;
    }
}
