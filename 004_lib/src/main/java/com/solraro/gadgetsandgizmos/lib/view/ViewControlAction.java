/*
 * Maps each kind of view request to its server handler: applying input to a control session,
 * opening a remote view session, or a block interaction.
 */
package com.solraro.gadgetsandgizmos.lib.view;

import net.minecraft.server.level.ServerPlayer;

public enum ViewControlAction {
    CONTROL,
    TAKE_CONTROL,
    INTERACT;

    public boolean apply(
            final ServerPlayer player,
            final ViewReference source,
            final ViewControlInput input) {
        if (player == null || source == null) return false;
        return switch (this) {
            // CONTROL fails without input.
            case CONTROL -> input != null
                    && ViewControlSessions.apply(player, source, input);
            case TAKE_CONTROL -> RemoteViewSessions.open(player, source);
            case INTERACT -> ViewBlockInteractions.interact(player, source);
        };
    }
}
