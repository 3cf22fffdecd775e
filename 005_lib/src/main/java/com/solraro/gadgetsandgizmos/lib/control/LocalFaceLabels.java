/*
 * Maps a face direction name, ignoring case, to the label shown to players, treating north as the
 * back and south as the front.
 */
package com.solraro.gadgetsandgizmos.lib.control;

import java.util.Locale;

/** Gameplay labels for local face directions. */
public final class LocalFaceLabels {
    private LocalFaceLabels() {}

    public static String label(String direction) {
        if (direction == null) return "";
        return switch (direction.toLowerCase(Locale.ROOT)) {
            case "north" -> "BACK";
            case "south" -> "FRONT";
            case "east" -> "RIGHT";
            case "west" -> "LEFT";
            case "up" -> "UP";
            case "down" -> "DOWN";
            case "all" -> "ALL";
            // Unknown names come back unchanged, in their original case.
            default -> direction;
        };
    }
}
