// Stand-in for REI: a widget of a shown recipe, written from this project's calls; not the real API.
package me.shedaniel.rei.api.client.gui.widgets;

public abstract class Widget {
}
