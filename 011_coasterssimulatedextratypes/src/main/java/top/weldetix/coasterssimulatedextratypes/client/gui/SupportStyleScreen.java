package top.weldetix.coasterssimulatedextratypes.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

import top.weldetix.coasterssimulatedextratypes.MyTrackModels;
import top.weldetix.coasterssimulatedextratypes.network.C2SUpdateSupportToolPacket;

/**
 * Screen for choosing the support style of anchors and its two colours. It reads the tool stack's
 * custom data only to seed its fields; saving sends the choice to the server, which writes it in
 * the keys SupportStyleToolItem reads: AnchorStyle, AnchorColor, GirderColor and
 * MatchSupportColor, and names the stack after the style.
 */
public class SupportStyleScreen extends Screen {
    /** Button order; display names come from MyTrackModels.ANCHOR_STYLE_NAMES. */
    private static final List<String> STYLES = List.of("none", "invisible", "circular", "square");

    private final ItemStack toolStack;
    private String selectedStyle = "none";
    private boolean isInitialized = false;

    private EditBox anchorColorInput;
    private EditBox girderColorInput;
    private Checkbox matchAnchorColorCheckbox;

    public SupportStyleScreen(ItemStack stack) {
        super(Component.literal("Anchor Style Configurator"));
        this.toolStack = stack;
    }

    @Override
    protected void init() {
        int leftX = this.width / 2 - 130;
        int topY = this.height / 2 - 80;

        CompoundTag tag = toolStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // The stored style is read only on the first init; style clicks rebuild the screen.
        if (!isInitialized) {
            String stored = tag.getString("AnchorStyle").toLowerCase();
            selectedStyle = STYLES.contains(stored) ? stored : "none";
            isInitialized = true;
        }

        // A missing girder colour falls back to the anchor colour, which falls back to white.
        int currentAnchor = tag.contains("AnchorColor") ? tag.getInt("AnchorColor") : 0xFFFFFF;
        int currentGirder = tag.contains("GirderColor") ? tag.getInt("GirderColor") : currentAnchor;
        boolean match = tag.contains("MatchSupportColor") ? tag.getBoolean("MatchSupportColor") : currentGirder == currentAnchor;

        int styleY = topY + 20;
        for (String styleId : STYLES) {
            boolean isSelected = styleId.equals(selectedStyle);
            addRenderableWidget(Button.builder(Component.literal((isSelected ? "§b✔ " : "") + MyTrackModels.getAnchorStyleName(styleId)), b -> {
                selectedStyle = styleId;
                this.clearWidgets();
                this.init();
            }).bounds(leftX, styleY, 120, 18).build());
            styleY += 20;
        }

        int rightX = leftX + 130;
        // Typed values survive the rebuild after a style click.
        String anchorHex = anchorColorInput != null ? anchorColorInput.getValue() : String.format("%06X", 0xFFFFFF & currentAnchor);
        anchorColorInput = new EditBox(font, rightX, topY + 30, 75, 20, Component.literal("Anchor Hex"));
        anchorColorInput.setMaxLength(6);
        anchorColorInput.setValue(anchorHex);
        addRenderableWidget(anchorColorInput);

        boolean matchSelected = matchAnchorColorCheckbox != null ? matchAnchorColorCheckbox.selected() : match;
        matchAnchorColorCheckbox = Checkbox.builder(Component.literal("Girder Matches Anchor"), font)
                .pos(rightX, topY + 55)
                .selected(matchSelected)
                .onValueChange((checkbox, selected) -> updateFieldStates())
                .build();
        addRenderableWidget(matchAnchorColorCheckbox);

        String girderHex = girderColorInput != null ? girderColorInput.getValue() : String.format("%06X", 0xFFFFFF & currentGirder);
        girderColorInput = new EditBox(font, rightX, topY + 90, 75, 20, Component.literal("Girder Hex"));
        girderColorInput.setMaxLength(6);
        girderColorInput.setValue(girderHex);
        addRenderableWidget(girderColorInput);

        addRenderableWidget(Button.builder(Component.literal("Save"), b -> saveAndClose()).bounds(rightX, topY + 125, 55, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> this.onClose()).bounds(rightX + 60, topY + 125, 55, 20).build());

        updateFieldStates();
    }

    /** Only the circular and square styles have colours, the same rule as the tool's tooltip. */
    private boolean hasColors() {
        return "circular".equals(selectedStyle) || "square".equals(selectedStyle);
    }

    private void updateFieldStates() {
        boolean colors = hasColors();
        anchorColorInput.setEditable(colors);
        matchAnchorColorCheckbox.active = colors;
        girderColorInput.setEditable(colors && !matchAnchorColorCheckbox.selected());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int leftX = this.width / 2 - 130;
        int topY = this.height / 2 - 80;
        int rightX = leftX + 130;
        guiGraphics.drawString(this.font, "§lAnchor Style", leftX, topY + 5, 0xFFFFFF);
        guiGraphics.drawString(this.font, "§lColors", rightX, topY + 5, 0xFFFFFF);
        guiGraphics.drawString(this.font, "Anchor Color", rightX, topY + 20, 0xFFFFFF);
        guiGraphics.drawString(this.font, "Girder Color", rightX, topY + 80, 0xFFFFFF);

        if (hasColors()) {
            int anchorColor = parseHex(anchorColorInput.getValue(), 0xFFFFFF);
            int girderColor = matchAnchorColorCheckbox.selected() ? anchorColor : parseHex(girderColorInput.getValue(), anchorColor);
            guiGraphics.fill(rightX + 80, topY + 30, rightX + 98, topY + 50, 0xFF000000);
            guiGraphics.fill(rightX + 81, topY + 31, rightX + 97, topY + 49, anchorColor);
            guiGraphics.fill(rightX + 80, topY + 90, rightX + 98, topY + 110, 0xFF000000);
            guiGraphics.fill(rightX + 81, topY + 91, rightX + 97, topY + 109, girderColor);
        }
    }

    /**
     * Sends the choice to the server, which writes it onto the tool stack. Colours are sent only
     * for circular and square (0 for the others, which reads as unset), so black is sent as
     * 0xFF010101.
     */
    private void saveAndClose() {
        boolean match = matchAnchorColorCheckbox.selected();
        int anchorColor = 0;
        int girderColor = 0;
        if (hasColors()) {
            anchorColor = parseHex(anchorColorInput.getValue(), 0xFFFFFF);
            girderColor = match ? anchorColor : parseHex(girderColorInput.getValue(), anchorColor);
            if ((anchorColor & 0xFFFFFF) == 0) anchorColor = 0xFF010101;
            if ((girderColor & 0xFFFFFF) == 0) girderColor = 0xFF010101;
        }

        PacketDistributor.sendToServer(new C2SUpdateSupportToolPacket(selectedStyle, anchorColor, girderColor, match));
        this.onClose();
    }

    /** Same rule as CoasterStyleScreen: "#" and "0x" are stripped and alpha is forced to 0xFF. */
    private int parseHex(String input, int defaultColor) {
        if (input == null || input.isBlank()) return defaultColor;
        try {
            String clean = input.replace("#", "").replace("0x", "").trim();
            return ((int) Long.parseLong(clean, 16)) | 0xFF000000;
        } catch (NumberFormatException e) {
            return defaultColor | 0xFF000000;
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
