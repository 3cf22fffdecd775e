// Stand-in for NeoForge: a yes / no / leave-it-to-the-default answer, written from this project's calls; not the real API.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;
}
