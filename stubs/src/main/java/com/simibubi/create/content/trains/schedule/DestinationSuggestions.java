// Stand-in for Create client: the station-name suggestions of the schedule editor, written from this project's calls; not the real API.
package com.simibubi.create.content.trains.schedule;

public class DestinationSuggestions {
    private String previous;
    private final net.minecraft.client.gui.components.EditBox textBox;
    private final java.util.List<net.createmod.catnip.data.IntAttached<String>> viableStations;
    private boolean allowSuggestions;
    private java.util.List<String> matches = java.util.List.of();

    public DestinationSuggestions(net.minecraft.client.Minecraft minecraft, net.minecraft.client.gui.screens.Screen screen,
            net.minecraft.client.gui.components.EditBox textBox, net.minecraft.client.gui.Font font,
            java.util.List<net.createmod.catnip.data.IntAttached<String>> viableStations, boolean anchorToBottom, int yOffset) {
        this.textBox = textBox;
        this.viableStations = viableStations;
    }

    public void setAllowSuggestions(boolean allow) {
        allowSuggestions = allow;
    }

    /** Recomputes the station names that start with the box's text (case-insensitive). */
    public void updateCommandInfo() {
        String value = textBox.getValue();
        if (value.equals(previous)) return;
        previous = value;
        String prefix = value.toLowerCase(java.util.Locale.ROOT);
        matches = viableStations.stream().map(net.createmod.catnip.data.IntAttached::getValue)
            .filter(name -> name.toLowerCase(java.util.Locale.ROOT).startsWith(prefix)).toList();
    }

    /** The names offered now. */
    public java.util.List<String> matches() {
        return allowSuggestions ? matches : java.util.List.of();
    }

    public void tick() {
    }

    public void render(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY) {
    }

    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        return false;
    }

    /** Tab fills the box with the first offered name. */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key == 258 && !matches().isEmpty()) {
            textBox.setValue(matches().get(0));
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double delta) {
        return false;
    }
}
