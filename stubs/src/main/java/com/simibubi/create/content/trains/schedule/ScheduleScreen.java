// Stand-in for Create client: the train schedule editor screen (plain; the library mixes into init, removed, getViableStations and startEditing), written from this project's calls; not the real API.
package com.simibubi.create.content.trains.schedule;

import java.util.List;
import net.createmod.catnip.data.IntAttached;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ScheduleScreen extends AbstractContainerScreen<ScheduleMenu> {
    private DestinationSuggestions destinationSuggestions;

    public ScheduleScreen(ScheduleMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void removed() {
        super.removed();
    }

    /** The stations offered as destinations (none in the stand-in). */
    protected List<IntAttached<String>> getViableStations(IScheduleInput field) {
        return List.of();
    }

    /** Opens the editor of one schedule entry (plain in the stand-in). */
    protected void startEditing() {
    }
}
