/*
 * Draws a drop-down header with a list of options that can each be toggled, and every option
 * starts selected. render rebuilds the button and row rectangles each frame, and mouseClicked
 * tests against those stored rectangles, so clicks only hit what the last render drew.
 * Escape-style keyPressed and close shut the list and clear the stored geometry.
 */
package com.solraro.gadgetsandgizmos.lib.client.tablet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;

public final class TabletMultiSelectDropdown {

    private final List<Option> options;
    /**
     * Insertion-ordered set of selected option ids, whose size the header compares with the option
     * count.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private final List<TabletLayout.Rect> rows = new ArrayList<>();
    private TabletLayout.Rect button = new TabletLayout.Rect(0,0,0,0);
    private boolean open, projected;

    public TabletMultiSelectDropdown(List<Option> options) {
        this.options = List.copyOf(options);
        this.options.forEach(val -> this.selected.add(val.id()));
    }

    public void render(TabletAppClientContext ctx, int x, int y, int width, String label) {
        projected = ctx.ui().projected();
        button = new TabletLayout.Rect(ctx.left()+x, ctx.top()+y, width, 20);
        rows.clear();
        GuiGraphics graphics = ctx.graphics();
        graphics.pose().pushPose();
        // Pushes the whole widget 400 units forward in z so it draws over content rendered
        // earlier.
        graphics.pose().translate(0,0,400);
        // The header reads All when every option is selected and None when none are, otherwise the
        // count, so 2 of 5 selected shows 2.
        draw(ctx, button, label+": "+(selected.size()==options.size()?"All":selected.isEmpty()?"None":selected.size())+" \u25be", false);
        if(open) for(int i=0;i<options.size();i++){
            Option option = options.get(i);
            // Rows stack below the 20-high button with a 2-unit gap, putting row 0 at top+22 and
            // row 1 at top+42.
            TabletLayout.Rect row = new TabletLayout.Rect(button.left(), button.top()+22+i*20, width, 20);
            rows.add(row);
            draw(ctx,row,(selected.contains(option.id())?"[x] ":"[ ] ")+option.label(),selected.contains(option.id()));
        }
        graphics.pose().popPose();
    }

    public boolean mouseClicked(double x, double y, int mouseButton) {
        // Button 0 is always accepted, and button 1 only when the last render was projected.
        if(mouseButton != 0 && !(mouseButton == 1 && projected)) return false;
        if(button.contains(x,y)){ this.open=!this.open; return true; }
        if(open) {
            for(int i=0;i<rows.size();i++) {
                if(!rows.get(i).contains(x,y)) continue;
                String id = options.get(i).id();
                if(!selected.remove(id)) selected.add(id);
                return true;
            }
            // A click outside the button and rows closes the list but returns false, so the click
            // can still reach other widgets.
            open=false;
        }
        return false;
    }

    public boolean keyPressed(int key) {
        if(key==256&&open){ close(); return true; }
        return false;
    }

    public Set<String> selectedIds() { return Set.copyOf(selected); }
    public void close(){ open=false; rows.clear(); button=new TabletLayout.Rect(0,0,0,0); }

    private static void draw(TabletAppClientContext ctx, TabletLayout.Rect area, String text, boolean selected) {
        ctx.graphics().fill(area.left(), area.top(), area.left()+area.width(), area.top()+area.height(), area.contains(ctx.mouseX(),ctx.mouseY())?ctx.app().accentColor():(selected?0xFF365572:0xFF304D66));
        ctx.graphics().drawString(ctx.font(), ctx.font().plainSubstrByWidth(text,Math.max(1,area.width()-8)), area.left()+4, area.top()+6, 0xFFF1F6FB,false);
    }

    public record Option(String id, String label){}

}
