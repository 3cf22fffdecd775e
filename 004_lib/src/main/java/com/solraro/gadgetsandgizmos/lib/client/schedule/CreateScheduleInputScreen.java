/*
 * Shows an editor for one Create train schedule instruction or wait condition. The user can switch
 * between allowed types, edit the configuration widgets of the chosen type and fill its target
 * item slots. init rebuilds the whole screen from the current input: the type selector, the
 * ModularGuiLine built by the input itself, optional destination suggestions and the buttons.
 * saveFields writes field values back into the input's data on reinit, before the item picker
 * opens, on removal and on commit. commit then passes the input to the save callback and returns
 * to the parent screen.
 */
package com.solraro.gadgetsandgizmos.lib.client.schedule;

import com.solraro.gadgetsandgizmos.lib.client.ui.ItemPickerScreen;
import com.solraro.gadgetsandgizmos.lib.client.ui.LayeredItemRenderer;
import com.simibubi.create.content.trains.schedule.DestinationSuggestions;
import com.simibubi.create.content.trains.schedule.IScheduleInput;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import com.simibubi.create.foundation.gui.ModularGuiLine;
import com.simibubi.create.foundation.gui.ModularGuiLineBuilder;
import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.ScrollInput;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;
import com.simibubi.create.foundation.gui.widget.TooltipArea;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.createmod.catnip.data.IntAttached;
import net.createmod.catnip.data.Pair;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class CreateScheduleInputScreen extends Screen{
    private final Screen parent;
    private final Consumer<IScheduleInput> save;
    private final Function<IScheduleInput, List<String>> suggestions;
    private final Predicate<IScheduleInput> allowedType;
    /**
     * Records the EditBox labelled "Text" or "Dock" as it is added, so init can attach destination
     * suggestions to it. init clears destinationField before rebuilding, so a box from an earlier
     * layout is never kept.
     */
    private final ModularGuiLine line = new ModularGuiLine() {
        @Override
        public void add(Pair<AbstractWidget, String> field) {
            super.add(field);
            if(field.getFirst() instanceof EditBox editBox
                    && ("Text".equals(field.getSecond())
                    || "Dock".equals(field.getSecond()))) {
                destinationField = editBox;
            }
        }
    };
    private final List<ScrollInput> scrollInputs = new ArrayList<>();
    private final HolderLookup.Provider registries;
    private int left;
    private int top;
    private IScheduleInput input;
    private EditBox destinationField;
    /**
     * The input whose values the widgets in line were loaded from. saveFields writes only when it
     * still equals input, so after a type switch the old type's fields are not written into the
     * new type's data.
     */
    private IScheduleInput fieldInput;
    private DestinationSuggestions destinationSuggestions;
    /**
     * Index of the target slot that item clicks and the picker write into. It goes back to 0
     * whenever the type changes.
     */
    private int selectedSlot;

    public CreateScheduleInputScreen(Screen parent, IScheduleInput input, HolderLookup.Provider registries, Consumer<CompoundTag> save) {
        // Simple form: the callback receives a copy of the data tag, no suggestions are offered,
        // and only types with the same id as the starting input are allowed.
        this(parent, input, registries, edited -> save.accept(edited.getData().copy()),
                edited -> List.of(), edited -> edited.getId().equals(input.getId()));
    }

    public CreateScheduleInputScreen(Screen parent, IScheduleInput input, HolderLookup.Provider registries,
            Consumer<IScheduleInput> save, Function<IScheduleInput, List<String>> suggestions,
            Predicate<IScheduleInput> allowedType) {
        super(input.getSummary().getSecond());
        this.parent = parent;
        this.input = input;
        this.registries = registries;
        this.save = save;
        this.suggestions = suggestions;
        this.allowedType = allowedType;
    }

    @Override
    protected void init() {
        // init also runs again on resize and on a type change, so the current field values are
        // stored before the widgets are thrown away.
        saveFields();
        // Centres the 310 by 252 panel while keeping it at least 4 pixels from the left and top
        // edges.
        left = Math.max(4, (width - 310) / 2);
        top = Math.max(4, (height - 252) / 2);
        line.clear();
        scrollInputs.clear();
        destinationSuggestions = null;
        destinationField = null;
        List<IScheduleInput> types = types();
        List<Component> opts = types.stream()
                .<Component>map(type -> Component.translatable(type.getId().getNamespace() + ".schedule."
                        + (type instanceof ScheduleInstruction ? "instruction." : "condition.") + type.getId().getPath()))
                .toList();
        SelectionScrollInput selector = new SelectionScrollInput(left + 12, top + 32, 286, 18);
        Label label = new Label(left + 17, top + 36, Component.empty());
        label.withShadow();
        selector.forOptions(opts).writingTo(label)
                .titled(Component.translatable(input instanceof ScheduleInstruction
                        ? "create.schedule.instruction_type"
                        : "create.schedule.condition_type"));

        // Points the selector at the entry whose id matches the current input; types() makes sure
        // such an entry exists.
        for (int idx = 0; idx < types.size(); idx++) {
            if (types.get(idx).getId().equals(input.getId())) {
                selector.setState(idx);
            }
        }

        selector.calling(idx -> {
            IScheduleInput next = types.get(idx);
            // Picking the current type again keeps the existing data instead of swapping in a
            // fresh instance.
            if (next.getId().equals(input.getId())) {
                return;
            }
            // input changes before rebuildWidgets, so the saveFields inside init sees fieldInput
            // != input and skips writing the old widgets.
            input = next;
            selectedSlot = 0;
            rebuildWidgets();
        });
        addRenderableWidget(label);
        addRenderableWidget(selector);
        scrollInputs.add(selector);

        ModularGuiLineBuilder builder = new ModularGuiLineBuilder(font, line, left + 12, top + 70);
        input.initConfigurationWidgets(builder);
        line.loadValues(input.getData(), child -> addRenderableWidget(child),
                child -> addRenderableOnly(child));
        // Set only after loadValues has filled the widgets from this input's data.
        fieldInput = input;
        line.forEach(widget -> {
            if (widget instanceof ScrollInput scrollInput) {
                scrollInputs.add(scrollInput);
            }
        });

        // Suggestions are deduplicated and sorted before being wrapped for DestinationSuggestions.
        // Nothing is shown when the list is empty or the layout has no destination box.
        List<IntAttached<String>> names = suggestions.apply(input).stream().distinct().sorted()
                .map(name -> IntAttached.with(0, name)).toList();
        if (destinationField != null && !names.isEmpty()) {
            destinationSuggestions = new DestinationSuggestions(minecraft, this, destinationField, font, names, false,
                    top + 18);
            destinationSuggestions.setAllowSuggestions(true);
            destinationField.setResponder(val -> destinationSuggestions.updateCommandInfo());
        }

        if (input.slotsTargeted() > 0) {
            addRenderableWidget(Button.builder(Component.translatable("gui.recipebook.search_hint"), button -> browseItem())
                    .bounds(left + 172, top + 92, 126, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gadgetsngizmos.text.done"), button -> commit())
                .bounds(left + 12, top + 225, 136, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gadgetsngizmos.text.cancel"), button -> onClose())
                .bounds(left + 162, top + 225, 136, 20).build());
    }

    /**
     * Builds a fresh instance from each registered factory of the same kind (instruction or
     * condition) that allowedType accepts. The current input is put first if its id is missing, so
     * the selector can always show it.
     */
    private List<IScheduleInput> types() {
        List<IScheduleInput> res = new ArrayList<>();
        if (input instanceof ScheduleInstruction) {
            for (Pair<ResourceLocation, Supplier<? extends ScheduleInstruction>> type : Schedule.INSTRUCTION_TYPES) {
                addType(res, type.getSecond());
            }
        } else {
            for (Pair<ResourceLocation, Supplier<? extends ScheduleWaitCondition>> type : Schedule.CONDITION_TYPES) {
                addType(res, type.getSecond());
            }
        }
        if (res.stream().noneMatch(type -> type.getId().equals(input.getId()))) {
            res.addFirst(input);
        }
        return res;
    }

    private void addType(List<IScheduleInput> types, Supplier<? extends IScheduleInput> factory) {
        IScheduleInput type = factory.get();
        if (allowedType.test(type)) {
            types.add(type);
        }
    }

    private void browseItem() {
        // Field edits go into the input's data before the picker takes over and its callback
        // changes the item.
        saveFields();
        ItemStack current = input.getItem(selectedSlot);
        ResourceLocation selected = current.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(current.getItem());
        minecraft.setScreen(new ItemPickerScreen(this, selected,
                id -> input.setItem(selectedSlot, new ItemStack(BuiltInRegistries.ITEM.get(id)))));
    }

    @Override
    public void tick() {
        scrollInputs.forEach(ScrollInput::tick);
        if (destinationSuggestions != null) {
            destinationSuggestions.tick();
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render draws its own dark overlay before the panel.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xA0_00_00_00);
        graphics.fill(left, top, left + 310, top + 252, 0xFF_20_2C_31);
        graphics.drawString(font, input.getSummary().getSecond(), left + 12, top + 12, 0xFF_FF_FF_FF, false);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, top + 66, 0.0F);
        line.renderWidgetBG(left + 12, graphics);
        graphics.pose().popPose();

        // Target slots are 20-pixel squares laid out every 22 pixels from left + 12, top + 92. The
        // highlighted one is selectedSlot.
        for (int idx = 0; idx < input.slotsTargeted(); idx++) {
            drawSlot(graphics, input.getItem(idx), left + 12 + idx * 22, top + 92, idx == selectedSlot);
        }

        if (minecraft.player != null && input.slotsTargeted() > 0) {
            graphics.drawString(font, Component.translatable("container.inventory"), left + 12, top + 120, 0xFF_B6_C8_D0, false);
            // Draws a 9 by 4 grid. Display indexes 0 to 26 map to inventory slots 9 to 35, and 27
            // to 35 map to hotbar slots 0 to 8.
            for (int idx = 0; idx < 36; idx++) {
                // Main inventory rows first, hotbar as the last row
                int inventoryIdx = idx < 27 ? idx + 9 : idx - 27;
                drawSlot(graphics, minecraft.player.getInventory().getItem(inventoryIdx),
                        left + 12 + (idx % 9) * 22, top + 133 + (idx / 9) * 22, false);
            }
        }

        // Tooltips are drawn after the widgets so they appear on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        for (int idx = 0; idx < input.slotsTargeted(); idx++) {
            if (mouseX >= left + 12 + idx * 22 && mouseX < left + 32 + idx * 22
                    && mouseY >= top + 92 && mouseY < top + 112) {
                List<Component> tooltip = input.getSecondLineTooltip(idx);
                if (tooltip != null && !tooltip.isEmpty()) {
                    graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                } else if (!input.getItem(idx).isEmpty()) {
                    graphics.renderTooltip(font, input.getItem(idx), mouseX, mouseY);
                }
            }
        }

        // The hover area covers the whole 198 by 88 grid, so the 2-pixel gaps count toward the
        // cell on their upper left.
        if (minecraft.player != null && input.slotsTargeted() > 0
                && mouseX >= left + 12 && mouseX < left + 210
                && mouseY >= top + 133 && mouseY < top + 221) {
            // The column comes from x and the row from y, 22 pixels each. For example, 45 pixels
            // right and 70 down gives column 2, row 3, display index 29, which is hotbar slot 2.
            int idx = (mouseX - left - 12) / 22 + ((mouseY - top - 133) / 22) * 9;
            ItemStack stack = minecraft.player.getInventory().getItem(idx < 27 ? idx + 9 : idx - 27);
            if (!stack.isEmpty()) {
                graphics.renderTooltip(font, stack, mouseX, mouseY);
            }
        }
        line.forEach(widget -> {
            if (widget instanceof TooltipArea tooltipArea && tooltipArea.isMouseOver(mouseX, mouseY)) {
                graphics.renderComponentTooltip(font, tooltipArea.getToolTip(), mouseX, mouseY);
            } else if (widget instanceof ScrollInput scrollInput && scrollInput.isMouseOver(mouseX, mouseY)) {
                graphics.renderComponentTooltip(font, scrollInput.getToolTip(), mouseX, mouseY);
            }
        });
        if (destinationSuggestions != null) {
            destinationSuggestions.render(graphics, mouseX, mouseY);
        }
    }

    private void drawSlot(GuiGraphics graphics, ItemStack stack, int x, int y, boolean selected) {
        graphics.fill(x, y, x + 20, y + 20, selected ? 0xFF_E5_9A_42 : 0xFF_54_71_7C);
        graphics.fill(x + 1, y + 1, x + 19, y + 19, 0xFF_14_20_27);
        LayeredItemRenderer.renderVisible(graphics, stack, x + 2, y + 2);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The suggestion list is given the click first, because it can overlap other widgets.
        if (destinationSuggestions != null
                && destinationSuggestions.mouseClicked((int) x, (int) y, button)) {
            return true;
        }
        for (int idx = 0; idx < input.slotsTargeted(); idx++) {
            if (x < left + 12 + idx * 22 || x >= left + 32 + idx * 22 || y < top + 92 || y >= top + 112) {
                continue;
            }
            // Any click on a slot selects it. A right click empties it, and another button fills
            // it with one item from the stack held on the cursor, if there is one.
            selectedSlot = idx;
            if (button == 1) {
                input.setItem(idx, ItemStack.EMPTY);
            } else if (minecraft.player != null
                    && !minecraft.player.containerMenu.getCarried().isEmpty()) {
                input.setItem(idx, minecraft.player.containerMenu.getCarried().copyWithCount(1));
            }
            return true;
        }
        if (minecraft.player != null && input.slotsTargeted() > 0
                && x >= left + 12 && x < left + 210
                && y >= top + 133 && y < top + 221) {
            // Uses the same cell arithmetic and hotbar-last mapping as the hover tooltip, and
            // copies one item from that inventory slot into the selected target slot.
            int idx = (int) (x - left - 12) / 22 + ((int) (y - top - 133) / 22) * 9;
            int inventoryIdx = idx < 27 ? idx + 9 : idx - 27;
            input.setItem(selectedSlot, minecraft.player.getInventory().getItem(inventoryIdx).copyWithCount(1));
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (destinationSuggestions != null && destinationSuggestions.keyPressed(key, scanCode, modifiers)) {
            return true;
        }
        // Enter, keypad Enter and Ctrl+S all commit, but only after the suggestion
        // list has turned the key down.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || (key == GLFW.GLFW_KEY_S && hasControlDown())) {
            commit();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        if (destinationSuggestions != null && destinationSuggestions.mouseScrolled(sy)) {
            return true;
        }
        return super.mouseScrolled(x, y, sx, sy);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // Runs whenever the screen is replaced, including for the item picker and on cancel, so
        // field values always reach the input's own data.
        saveFields();
    }

    private void saveFields() {
        if (fieldInput != input) {
            return;
        }
        // Values are saved into a copy, and setData then hands it to the input together with the
        // registries.
        CompoundTag data = input.getData().copy();
        line.saveValues(data);
        input.setData(registries, data);
    }

    private void commit() {
        saveFields();
        // Only commit calls save. Cancel and Escape go through onClose alone.
        save.accept(input);
        onClose();
    }

    @Override
    public void onClose() {
        // minecraft is only set once the screen has been initialised, so this check covers an
        // onClose call before init.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
