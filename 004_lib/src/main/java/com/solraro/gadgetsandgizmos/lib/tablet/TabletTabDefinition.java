/*
 * One tab of a tablet app: its id (what the app's state and actions name) and the title shown on
 * its tab button.
 */
package com.solraro.gadgetsandgizmos.lib.tablet;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record TabletTabDefinition(String id, Component title) {
    public TabletTabDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
    }
}
