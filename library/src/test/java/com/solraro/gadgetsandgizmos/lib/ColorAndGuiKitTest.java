/*
 * Checks colour effect presets and several pure helpers of the GUI kit, each with worked numbers.
 * Presets are checked for stop sorting and end pinning, sampling, tag round trips and fallbacks.
 * The GUI kit is checked for list scroll clamping, scrollbar dragging, the layering of fluids in a
 * tank, frustum culling of boxes and the deduplicating section update queue. A fake fluid handler
 * and fluids of chosen density are built at the end of the class and feed only the tank layout
 * test.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.gadgetsandgizmos.lib.client.render.FluidTankLayerLayout;
import com.solraro.gadgetsandgizmos.lib.client.render.SectionUpdateQueue;
import com.solraro.gadgetsandgizmos.lib.client.ui.GuiScrollbar;
import com.solraro.gadgetsandgizmos.lib.client.ui.ListScrollState;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset;
import com.solraro.gadgetsandgizmos.lib.geometry.ClipBounds;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset.Mode;
import com.solraro.gadgetsandgizmos.lib.color.ColorEffectPreset.Stop;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** Colour effect presets and the GUI kit's list scrolling, tank layers and section queue. */
class ColorAndGuiKitTest {
    @Test
    void presetsPinTheirEndStopsAndSurviveTheirTag() {
        // Given out of order, with two stops at 0.2: a stable sort keeps red before green at 0.2,
        // then the first stop moves to 0 and the last to 1.
        ColorEffectPreset preset = new ColorEffectPreset(Mode.GRADIENT, 0x1ff0000, List.of(new Stop(0.7f, 0x0000ff), new Stop(0.2f, 0xff0000), new Stop(0.2f, 0x00ff00)), false, true);
        // Sorted stably, then the ends pinned to 0 and 1.
        assertEquals(List.of(new Stop(0, 0xff0000), new Stop(0.2f, 0x00ff00), new Stop(1, 0x0000ff)), preset.stops());
        assertEquals(0xff0000, preset.color());
        assertEquals(0x00ff00, preset.samplePosition(0.2f));
        // A NaN position samples the first stop.
        assertEquals(0xff0000, preset.samplePosition(Float.NaN));
        // A frozen gradient samples its own position whatever the time.
        assertEquals(preset.samplePosition(0.6f), preset.sample(1234, 0.6f, 3));
        // Writing to a tag and reading it back gives an equal preset.
        assertEquals(preset, ColorEffectPreset.read(preset.write()));

        // Two stops at position 0 are refused here, unlike the pair at 0.2 above, and so is a stop
        // at an infinite position.
        assertThrows(IllegalArgumentException.class, () -> new ColorEffectPreset(Mode.GRADIENT, 0, List.of(new Stop(0, 0), new Stop(0, 1), new Stop(0.7f, 2))));
        assertThrows(IllegalArgumentException.class, () -> new Stop(Float.POSITIVE_INFINITY, 0));
        CompoundTag broken = preset.write();
        // An unknown mode name makes read fall back to DEFAULT instead of throwing.
        broken.putString("Mode", "RAINBOW");
        assertEquals(ColorEffectPreset.DEFAULT, ColorEffectPreset.read(broken));

        // These two colours differ only in the top byte, and fromColors still gives a solid
        // preset.
        assertEquals(Mode.SOLID, ColorEffectPreset.fromColors(List.of(0xff123456, 0x123456), false).mode());
        ColorEffectPreset three = ColorEffectPreset.fromColors(List.of(1, 2, 3), true);
        // Three colours are spread evenly, so the middle stop sits at 0.5; the true flag makes the
        // preset additive.
        assertEquals(0.5f, three.stops().get(1).position());
        assertTrue(three.additive());
        assertEquals(ColorEffectPreset.DEFAULT, ColorEffectPreset.fromColors(List.of(), false));
    }

    @Test
    void listScrollingStaysInRangeAndShowsWholeRows() {
        ListScrollState list = new ListScrollState();
        // Ten rows of 20 make 200 of content in a 150 view, so the offset can reach at most 200 -
        // 150 = 50.
        list.configure(10, 20, 150);
        assertEquals(50, list.maximumOffset());
        list.scrollBy(1000);
        assertEquals(50, list.offset());
        list.ensureVisible(0);
        assertEquals(0, list.offset());
        // Row 8 spans 160 to 180; showing it whole needs an offset of 180 - 150 = 30, and 30 / 20
        // puts row 1 first.
        list.ensureVisible(8);
        assertEquals(30, list.offset());
        assertEquals(1, list.firstVisibleIndex());
        // A NaN fraction is ignored and the offset stays at 30.
        list.scrollToFraction(Double.NaN);
        assertEquals(30, list.offset());
        // Three rows are 60 high, less than the view, so the maximum and the offset drop to 0 and
        // the fraction reads 0.0.
        list.configure(3, 20, 150);
        assertEquals(0, list.offset());
        assertEquals(0.0, list.fraction());
    }

    @Test
    void scrollbarDragsKeepTheGrabPoint() {
        GuiScrollbar bar = new GuiScrollbar(0xff000000, 0xffffffff);
        bar.configure(0, 0, 8, 100, 10, 5, 20);
        // The thumb spans 40..60; grabbed at 45 and dragged to 85 its top lands on 80: the end.
        assertTrue(bar.mouseClicked(4, 45, 0));
        assertTrue(bar.mouseDragged(85, 0));
        assertEquals(10, bar.value());
        // The bare track centres the thumb on the cursor.
        assertTrue(bar.mouseReleased());
        assertTrue(bar.mouseClicked(4, 10, 0));
        assertEquals(0, bar.value());
        // A click with button 1, or at x 20, is not taken.
        assertFalse(bar.mouseClicked(4, 10, 1));
        assertFalse(bar.mouseClicked(20, 10, 0));
        // With -5 in place of 10 the value clamps to 0, and a drag is not taken while no thumb is
        // held.
        bar.configure(0, 0, 8, 100, -5, 3, 20);
        assertEquals(0, bar.value());
        assertFalse(bar.mouseDragged(50, 0));
        // Six arguments with a zero third value are rejected.
        assertThrows(IllegalArgumentException.class, () -> bar.configure(0, 0, 0, 100, 1, 0));
    }

    @Test
    void tankLayersStackLiquidsDensestFirstAndGasesOnTop() {
        // Densities of 13000, 1000 and -10: the negative one is stacked as the gas on top.
        FluidStack water = new FluidStack(fluid(1000), 400);
        FluidStack mercury = new FluidStack(fluid(13000), 100);
        FluidStack steam = new FluidStack(fluid(-10), 500);
        IFluidHandler tank = handler(List.of(water, steam, mercury));
        List<FluidTankLayerLayout.Layer> layers = FluidTankLayerLayout.layout(tank, 2000, 0.5f);
        assertEquals(List.of(mercury.getFluid(), water.getFluid(), steam.getFluid()), layers.stream().map(layer -> layer.fluid().getFluid()).toList());
        // Over a capacity of 2000, mercury fills 100 / 2000 = 0.05 and water 400 / 2000 more,
        // reaching 0.25; steam hangs from the top, 1.0 - 500 / 2000 = 0.75.
        assertEquals(0.05, layers.get(0).top(), 1e-9);
        assertEquals(0.25, layers.get(1).top(), 1e-9);
        assertEquals(0.75, layers.get(2).bottom(), 1e-9);
        assertEquals(1.0, layers.get(2).top(), 1e-9);
        // A NaN third argument gives no layers.
        assertTrue(FluidTankLayerLayout.layout(tank, 2000, Float.NaN).isEmpty());
    }

    @Test
    void clipBoundsCullOnlyBoxesWhollyOutsideOnePlane() {
        // A 90-degree view with aspect 1, so at each depth the view is as wide on each side as it
        // is deep.
        Matrix4f clip = new Matrix4f().perspective((float) Math.toRadians(90), 1, 0.1f, 100);
        // In front of the camera (looking down -Z): kept; behind it or far to one side: culled.
        assertTrue(ClipBounds.intersects(clip, -1, -1, -6, 1, 1, -4));
        assertFalse(ClipBounds.intersects(clip, -1, -1, 4, 1, 1, 6));
        // At a depth of 4 to 6 the view reaches about 6 to each side, so a box from x 20 to 22 is
        // wholly outside the right plane.
        assertFalse(ClipBounds.intersects(clip, 20, -1, -6, 22, 1, -4));
        // Corners outside different planes don't cull a box that spans the view.
        assertTrue(ClipBounds.intersects(clip, -50, -50, -10, 50, 50, -9));
    }

    @Test
    void sectionQueueKeepsFirstOrderAndImmediateFlags() {
        SectionUpdateQueue queue = new SectionUpdateQueue();
        queue.add(1, -4, 2, true);
        queue.add(-3, 5, 7, false);
        // Adding the same section again with false neither moves it nor clears its earlier true
        // flag.
        queue.add(1, -4, 2, false);
        List<String> seen = new ArrayList<>();
        queue.drain((x, y, z, immediate) -> seen.add(x + "," + y + "," + z + "," + immediate));
        assertEquals(List.of("1,-4,2,true", "-3,5,7,false"), seen);
        queue.add(0, 0, 0, false);
        // The consumer's exception propagates out of drain.
        assertThrows(IllegalStateException.class, () -> queue.drain((x, y, z, immediate) -> {
            throw new IllegalStateException();
        }));
        seen.clear();
        // The section that was being drained when the consumer threw is still delivered on the
        // next drain.
        queue.drain((x, y, z, immediate) -> seen.add(x + "," + y + "," + z));
        assertEquals(List.of("0,0,0"), seen);
    }

    private static Fluid fluid(int density) {
        // Fluids that differ only in density, built through the test host.
        return Host.fluid(FluidType.Properties.create().descriptionId("fluid.test").density(density));
    }

    private static IFluidHandler handler(List<FluidStack> contents) {
        // A fixed handler reporting each stack by index and a capacity of 2000 per tank; fill and
        // drain do nothing, since the layout only reads the contents.
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                return contents.size();
            }

            @Override
            public FluidStack getFluidInTank(int tank) {
                return contents.get(tank);
            }

            @Override
            public int getTankCapacity(int tank) {
                return 2000;
            }

            @Override
            public boolean isFluidValid(int tank, FluidStack stack) {
                return true;
            }

            @Override
            public int fill(FluidStack resource, FluidAction action) {
                return 0;
            }

            @Override
            public FluidStack drain(FluidStack resource, FluidAction action) {
                return FluidStack.EMPTY;
            }

            @Override
            public FluidStack drain(int maxDrain, FluidAction action) {
                return FluidStack.EMPTY;
            }
        };
    }
}
