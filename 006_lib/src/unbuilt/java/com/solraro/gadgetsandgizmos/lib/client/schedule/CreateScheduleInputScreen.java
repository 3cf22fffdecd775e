/*
 * Screen for editing one Create schedule instruction or wait condition: a selector at the top
 * switches among the allowed types, and the chosen type builds its own configuration widgets into
 * a ModularGuiLine. Inputs that target item slots also show those slots above the player inventory
 * grid, so items can be assigned by clicking. saveFields writes widget values back into the
 * input's data on every re-init, before the item picker opens, on removal and on commit. commit
 * then hands the input to the save callback and returns to the parent. When suggestions exist and
 * a destination text field was built, an autocomplete popup is attached that gets the first chance
 * at mouse, key and scroll events.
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

public final class CreateScheduleInputScreen extends Screen {
    private final Screen parent;
    private IScheduleInput input;
    private final HolderLookup.Provider registries;
    private final Consumer<IScheduleInput> save;
    private final Function<IScheduleInput, List<String>> suggestions;
    private final Predicate<IScheduleInput> allowedType;
    private EditBox destinationField;
    /**
     * The input whose widgets currently fill line; saveFields compares it with input to avoid
     * writing one type's widgets into another.
     */
    private IScheduleInput fieldInput;
    private final ModularGuiLine line = new ModularGuiLine() {
        @Override
        public void add(Pair<AbstractWidget, String> field) {
            super.add(field);
            // An edit box keyed "Text" or "Dock" becomes the suggestion target; if several are
            // added, the last one wins.
            if (field.getFirst() instanceof EditBox box && ("Text".equals(field.getSecond()) || "Dock".equals(field.getSecond()))) {
                destinationField = box;
            }
        }
    };
    private final List<ScrollInput> scrollInputs = new ArrayList<>();
    private DestinationSuggestions destinationSuggestions;
    /**
     * Target slot for inventory clicks and the item picker; reset to 0 on a type switch.
     */
    private int selectedSlot;
    private int left;
    private int top;

    public CreateScheduleInputScreen(Screen parent, IScheduleInput input, HolderLookup.Provider registries, Consumer<CompoundTag> save) {
        // Convenience form: save gets a copy of the edited data, there are no suggestions, and
        // only the input's own id passes allowedType, so the selector offers just that type.
        this(parent, input, registries, edited -> save.accept(edited.getData().copy()), edited -> List.of(), edited -> edited.getId().equals(input.getId()));
    }

    public CreateScheduleInputScreen(Screen parent, IScheduleInput input, HolderLookup.Provider registries, Consumer<IScheduleInput> save, Function<IScheduleInput, List<String>> suggestions, Predicate<IScheduleInput> allowedType) {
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
        // init also reruns on resize and through rebuildWidgets, so edits in the old widgets must
        // reach the data before line is cleared; on the first call fieldInput is null and nothing
        // is saved.
        saveFields();
        // Centers the 310x252 panel but keeps it at least 4 px from the edge: width 400 gives left
        // 45, width 300 gives -5, so left becomes 4.
        left = Math.max(4, (width - 310) / 2);
        top = Math.max(4, (height - 252) / 2);
        line.clear();
        scrollInputs.clear();
        destinationSuggestions = null;
        destinationField = null;
        List<IScheduleInput> types = types();
        // Translation keys are built from the id, such as namespace + ".schedule.condition." +
        // path for a condition.
        List<Component> opts = types.stream().map(type -> Component.translatable(type.getId().getNamespace() + ".schedule." + (type instanceof ScheduleInstruction ? "instruction." : "condition.") + type.getId().getPath())).toList();
        SelectionScrollInput selector = new SelectionScrollInput(left + 12, top + 32, 286, 18);
        Label label = new Label(left + 17, top + 36, Component.empty());
        label.withShadow();
        selector.forOptions(opts).writingTo(label).titled(Component.translatable(this.input instanceof ScheduleInstruction ? "create.schedule.instruction_type" : "create.schedule.condition_type"));
        // types() always includes the current id, so the selector starts on it; if the id appears
        // twice, the later index wins.
        for (int idx = 0; idx < types.size(); idx++) {
            if (types.get(idx).getId().equals(input.getId())) {
                selector.setState(idx);
            }
        }
        // Picking the current type does nothing; any other type replaces input with a fresh
        // instance, and the old widget values are dropped because fieldInput no longer matches.
        selector.calling(idx -> {
            IScheduleInput next = types.get(idx);
            if (next.getId().equals(input.getId())) {
                return;
            }
            this.input = next;
            selectedSlot = 0;
            this.rebuildWidgets();
        });
        addRenderableWidget(label);
        addRenderableWidget(selector);
        scrollInputs.add(selector);
        input.initConfigurationWidgets(new ModularGuiLineBuilder(font, line, left + 12, top + 70));
        // Widgets given to the first callback become interactive; those given to the second are
        // only drawn.
        line.loadValues(input.getData(), widget -> addRenderableWidget(widget), widget -> addRenderableOnly(widget));
        // Marks the new widgets as belonging to this input, which lets saveFields write them back.
        fieldInput = input;
        line.forEach(widget -> {
            if (widget instanceof ScrollInput scroll) {
                scrollInputs.add(scroll);
            }
        });
        // Names are de-duplicated and sorted, and each is paired with 0 to fit the IntAttached
        // list that DestinationSuggestions takes.
        List<IntAttached<String>> names = suggestions.apply(input).stream().distinct().sorted().map(name -> IntAttached.with(0, name)).toList();
        if (destinationField != null && !names.isEmpty()) {
            destinationSuggestions = new DestinationSuggestions(minecraft, this, destinationField, font, names, false, top + 18);
            destinationSuggestions.setAllowSuggestions(true);
            // Each text change refreshes the suggestion list.
            destinationField.setResponder(val -> destinationSuggestions.updateCommandInfo());
        }
        // The search button appears only when the input has item slots to fill.
        if (input.slotsTargeted() > 0) {
            addRenderableWidget(Button.builder(Component.translatable("gui.recipebook.search_hint"), button -> browseItem()).bounds(left + 172, top + 92, 126, 20).build());
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> commit()).bounds(left + 12, top + 225, 136, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose()).bounds(left + 162, top + 225, 136, 20).build());
    }

    /**
     * Makes one fresh instance per registered factory of the same family as input, keeping those
     * allowedType accepts. The current input is put first when no instance shares its id, so the
     * selector can always show it.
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
        // The picker replaces this screen and init reloads the widgets from data when it returns,
        // so unsaved edits would be lost without this.
        saveFields();
        ItemStack current = input.getItem(selectedSlot);
        ResourceLocation selected = current.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(current.getItem());
        // The picked id becomes a one-item stack in whatever slot is selected when the callback
        // runs.
        minecraft.setScreen(new ItemPickerScreen(this, selected, id -> input.setItem(selectedSlot, new ItemStack(BuiltInRegistries.ITEM.get(id)))));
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
        graphics.fill(0, 0, width, height, 0xA0000000);
        graphics.fill(left, top, left + 310, top + 252, 0xFF202C31);
        graphics.drawString(font, input.getSummary().getSecond(), left + 12, top + 12, 0xFFFFFFFF, false);
        graphics.pose().pushPose();
        graphics.pose().translate(0, top + 66, 0);
        line.renderWidgetBG(left + 12, graphics);
        graphics.pose().popPose();
        for (int idx = 0; idx < input.slotsTargeted(); idx++) {
            // Slots are 20 px boxes on a 22 px pitch, so slot 3 starts at left + 78.
            drawSlot(graphics, input.getItem(idx), left + 12 + idx * 22, top + 92, idx == selectedSlot);
        }
        if (minecraft.player != null && input.slotsTargeted() > 0) {
            graphics.drawString(font, Component.translatable("container.inventory"), left + 12, top + 120, 0xFFB6C8D0, false);
            for (int idx = 0; idx < 36; idx++) {
                // Main inventory rows first, hotbar last
                int inventoryIdx = idx < 27 ? idx + 9 : idx - 27;
                // Nine slots per row: idx 10 is drawn in column 1 of row 1.
                drawSlot(graphics, minecraft.player.getInventory().getItem(inventoryIdx), left + 12 + (idx % 9) * 22, top + 133 + (idx / 9) * 22, false);
            }
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        for (int idx = 0; idx < input.slotsTargeted(); idx++) {
            // The hit box matches the drawn 20 px box, and the input's own tooltip lines take
            // priority over the item tooltip.
            if (mouseX >= left + 12 + idx * 22 && mouseX < left + 32 + idx * 22 && mouseY >= top + 92 && mouseY < top + 112) {
                List<Component> tooltip = input.getSecondLineTooltip(idx);
                if (tooltip != null && !tooltip.isEmpty()) {
                    graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
                } else if (!input.getItem(idx).isEmpty()) {
                    graphics.renderTooltip(font, input.getItem(idx), mouseX, mouseY);
                }
            }
        }
        // The area is 9 columns by 22 px (198 px, to left + 210) and 4 rows by 22 px (88 px, to
        // top + 221); the 2 px gaps count as the slot to their left or above.
        if (minecraft.player != null && input.slotsTargeted() > 0 && mouseX >= left + 12 && mouseX < left + 210 && mouseY >= top + 133 && mouseY < top + 221) {
            // A mouse 50 px right and 30 px down from the grid origin gives column 2, row 1, so
            // idx 11, which maps to inventory index 20.
            int idx = (mouseX - left - 12) / 22 + (mouseY - top - 133) / 22 * 9;
            ItemStack stack = minecraft.player.getInventory().getItem(idx < 27 ? idx + 9 : idx - 27);
            if (!stack.isEmpty()) {
                graphics.renderTooltip(font, stack, mouseX, mouseY);
            }
        }
        // Widget tooltips are drawn after super.render so they appear above the widgets.
        line.forEach(widget -> {
            if (widget instanceof TooltipArea area && area.isMouseOver(mouseX, mouseY)) {
                graphics.renderComponentTooltip(font, area.getToolTip(), mouseX, mouseY);
            } else if (widget instanceof ScrollInput scroll && scroll.isMouseOver(mouseX, mouseY)) {
                graphics.renderComponentTooltip(font, scroll.getToolTip(), mouseX, mouseY);
            }
        });
        if (destinationSuggestions != null) {
            destinationSuggestions.render(graphics, mouseX, mouseY);
        }
    }

    private void drawSlot(GuiGraphics graphics, ItemStack stack, int x, int y, boolean selected) {
        // The border color marks the selected slot.
        graphics.fill(x, y, x + 20, y + 20, selected ? 0xFFE59A42 : 0xFF54717C);
        graphics.fill(x + 1, y + 1, x + 19, y + 19, 0xFF142027);
        LayeredItemRenderer.renderVisible(graphics, stack, x + 2, y + 2);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The popup is asked first so clicks on its entries do not reach the widgets beneath it.
        if (destinationSuggestions != null && destinationSuggestions.mouseClicked((int) x, (int) y, button)) {
            return true;
        }
        for (int idx = 0; idx < input.slotsTargeted(); idx++) {
            if (x < left + 12 + idx * 22 || x >= left + 32 + idx * 22 || y < top + 92 || y >= top + 112) {
                continue;
            }
            // The slot becomes selected even when the click leaves its item unchanged.
            selectedSlot = idx;
            // A right click clears the slot; other buttons place one item from the carried stack,
            // if there is one.
            if (button == 1) {
                input.setItem(idx, ItemStack.EMPTY);
            } else if (minecraft.player != null && !minecraft.player.containerMenu.getCarried().isEmpty()) {
                input.setItem(idx, minecraft.player.containerMenu.getCarried().copyWithCount(1));
            }
            return true;
        }
        if (minecraft.player != null && input.slotsTargeted() > 0 && x >= left + 12 && x < left + 210 && y >= top + 133 && y < top + 221) {
            // Uses the same row and column mapping as render; an empty inventory slot sets the
            // selected target to an empty stack.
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
        // Enter, keypad Enter or Ctrl+S confirm the edit
        if (key == 257 || key == 335 || key == 83 && hasControlDown()) {
            commit();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (destinationSuggestions != null && destinationSuggestions.mouseScrolled(scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void removed() {
        // removed also runs on Cancel, so widget values still reach the input's data there; only
        // commit passes the input to save.
        saveFields();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void saveFields() {
        // Widgets still belong to a previous input type after a type switch
        if (fieldInput != input) {
            return;
        }
        // The line saves into a copy, which setData then installs with the registry lookup.
        CompoundTag data = input.getData().copy();
        line.saveValues(data);
        input.setData(registries, data);
    }

    private void commit() {
        // Saving first lets the callback see the latest widget values.
        saveFields();
        save.accept(input);
        onClose();
    }

    @Override
    public void onClose() {
        // minecraft is null until the screen has been initialised.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
