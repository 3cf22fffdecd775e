// Stand-in for Simulated: the screen showing a contraption's diagram (plain: draws nothing), written from this project's calls; not the real API.
package dev.simulated_team.simulated.content.entities.diagram.screen;

import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DiagramScreen extends Screen {
    private boolean paperVisible;
    private float lastPaperOffset;
    private float paperOffset;
    private float lastTabOffset;
    private float tabOffset;
    private float renderTime;

    public DiagramScreen(Component title) {
        super(title);
    }

    private void updateViewportOrientation() {
    }

    private void rotateDiagram(int diagramX, int diagramY) {
    }

    private void renderContents(SubLevel subLevel, float deltaTracker) {
    }

    private void freeFramebuffers() {
    }
}
