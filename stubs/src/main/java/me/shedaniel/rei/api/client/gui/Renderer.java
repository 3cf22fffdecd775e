// Stand-in for REI: something REI can draw, written from this project's calls; not the real API.
package me.shedaniel.rei.api.client.gui;

public interface Renderer {
}
