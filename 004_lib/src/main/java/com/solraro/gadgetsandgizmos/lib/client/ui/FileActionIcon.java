/*
 * Defines the file-action toolbar icons, each with a text label and a vector-style drawing made
 * only from outlines, lines and fills in the given color. Each icon draws into roughly a 15×15
 * pixel box whose top-left corner is (x, y). No textures are used, so any tint works.
 */
package com.solraro.gadgetsandgizmos.lib.client.ui;

import net.minecraft.client.gui.GuiGraphics;

enum FileActionIcon {
    /**
     * TO_STORAGE is declared here but left out of toolbar(), so it is only reachable by naming it
     * directly.
     */
    NEW_FILE("New File"), DELETE("Delete"), COPY("Copy"), PASTE("Paste"), CUT("Cut"), ADD_GRAPH("Add to Graph"), TO_STORAGE("Copy to disk");
    final String label;

    /**
     * Returns a fresh array on each call, so callers may reorder or change it without affecting
     * other callers. The order here is the left-to-right toolbar order.
     */
    static FileActionIcon[] toolbar() {
        return new FileActionIcon[]{NEW_FILE, DELETE, COPY, PASTE, CUT, ADD_GRAPH};
    }

    FileActionIcon(String label) {
        this.label = label;
    }

    /**
     * Every shape is placed at a fixed offset from (x, y). Moving the icon only needs a new
     * origin, and changing an offset changes that icon alone.
     */
    void draw(GuiGraphics g, int x, int y, int color) {
        switch (this) {
            case NEW_FILE -> {
                g.renderOutline(x + 2, y + 1, 8, 11, color);
                g.hLine(x + 7, x + 13, y + 9, color);
                g.vLine(x + 10, y + 5, y + 13, color);
            }
            case DELETE -> {
                g.hLine(x + 2, x + 11, y + 3, color);
                g.hLine(x + 5, x + 8, y + 1, color);
                g.renderOutline(x + 3, y + 5, 8, 8, color);
                g.vLine(x + 6, y + 6, y + 11, color);
                g.vLine(x + 8, y + 6, y + 11, color);
            }
            case COPY -> {
                g.renderOutline(x + 2, y + 1, 8, 10, color);
                g.renderOutline(x + 5, y + 4, 8, 10, color);
            }
            case PASTE -> {
                g.renderOutline(x + 2, y + 3, 10, 11, color);
                g.fill(x + 5, y + 1, x + 10, y + 5, color);
                g.hLine(x + 5, x + 9, y + 8, color);
                g.hLine(x + 5, x + 9, y + 10, color);
            }
            case CUT -> {
                g.renderOutline(x + 1, y + 9, 5, 5, color);
                g.renderOutline(x + 9, y + 9, 5, 5, color);
                // Steps one pixel diagonally nine times from each side, giving two crossing
                // blades. They meet at i = 4, where both fills cover (x+7, y+6).
                for (int i = 0; i < 9; i++) {
                    g.fill(x + 3 + i, y + 2 + i, x + 4 + i, y + 3 + i, color);
                    g.fill(x + 11 - i, y + 2 + i, x + 12 - i, y + 3 + i, color);
                }
            }
            case ADD_GRAPH -> {
                g.renderOutline(x + 1, y + 4, 6, 7, color);
                g.renderOutline(x + 10, y + 1, 5, 5, color);
                g.renderOutline(x + 10, y + 10, 5, 5, color);
                g.hLine(x + 7, x + 9, y + 7, color);
                g.vLine(x + 9, y + 2, y + 13, color);
            }
            case TO_STORAGE -> {
                g.renderOutline(x + 1, y + 1, 13, 13, color);
                g.renderOutline(x + 4, y + 2, 7, 4, color);
                g.renderOutline(x + 4, y + 9, 7, 5, color);
            }
        }
    }
}
