/*
 * Tests two separate pieces of the library. The first is controller input, which becomes a map
 * from binding id to value that HardwareControllerSnapshot writes to and reads back from a network
 * buffer. The second is ItemSearchQuery, which compiles a search string into a predicate over item
 * entries. Binding ids come either from a controller state or from forDevice, which places a
 * device key between the namespace and the input name.
 */
package com.solraro.gadgetsandgizmos.lib.control.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solraro.gadgetsandgizmos.lib.client.ui.ItemSearchQuery;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** Controller readings travel as binding ids, and entries are searched by query terms. */
class HardwareControllerSnapshotTest {
    @Test
    void readingsRoundTripUnderTheirDeviceBindings() {
        Map<String, Double> values = new LinkedHashMap<>();
        // The state's first axis value, 0.5, is read back under hardware:left_x, and the pressed
        // first button appears under hardware:a as 1.0.
        values.putAll(HardwareControllerBindings.values(new HardwareControllerState(0, "Pad", true,
                new double[] {0.5, -1, 0, 0, 0, 0}, new boolean[] {true})));
        values.put(HardwareControllerBindings.forDevice("hardware:button_3", "guid/0"), 1.0);
        values.put("hardware:custom_input", 0.25);
        assertEquals(0.5, values.get("hardware:left_x"));
        assertEquals(1.0, values.get("hardware:a"));
        // forDevice puts the device key after the namespace, so "hardware:button_3" with "guid/0"
        // becomes "hardware:guid/0/button_3".
        assertEquals("hardware:guid/0/button_3", HardwareControllerBindings.forDevice("hardware:button_3", "guid/0"));

        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        HardwareControllerSnapshot.write(buffer, values);
        // Map equality compares entries, so every id and value must survive the write and read.
        assertEquals(values, HardwareControllerSnapshot.read(buffer));

        Map<String, Double> tooMany = new LinkedHashMap<>();
        // The loop uses <=, so it adds MAX_VALUES + 1 entries, one over the limit, and write must
        // throw.
        for (int index = 0; index <= HardwareControllerSnapshot.MAX_VALUES; index++) tooMany.put("hardware:x" + index, 0.0);
        assertThrows(IllegalArgumentException.class, () -> HardwareControllerSnapshot.write(new FriendlyByteBuf(Unpooled.buffer()), tooMany));
        // The ids are given as axis_2 then a, and options returns them as a then axis_2.
        assertEquals(List.of("hardware:a", "hardware:axis_2"), HardwareControllerBindings.options(List.of("hardware:axis_2", "hardware:a"))
                .stream().map(HardwareControllerBindings.BindingOption::id).toList());
    }

    @Test
    void searchTermsMatchNameModTagsAndNegation() {
        ItemSearchQuery.Entry oak = new ItemSearchQuery.Entry("minecraft:oak_log", "Oak Log", "minecraft", List.of("minecraft:logs"));
        ItemSearchQuery.Entry birch = new ItemSearchQuery.Entry("minecraft:birch_log", "Birch Log", "minecraft", List.of("minecraft:logs"));
        ItemSearchQuery.Entry gear = new ItemSearchQuery.Entry("create:cogwheel", "Cogwheel", "create", List.of());
        // The terms combine as mod "@MINE" (matched despite its case), tag "#logs", and the
        // exclusion "-birch", so the oak log is the only entry left.
        Predicate<ItemSearchQuery.Entry> logs = ItemSearchQuery.compile("@MINE #logs -birch");
        assertEquals(List.of(oak), List.of(oak, birch, gear).stream().filter(logs).toList());
        // "create:cog" matches only the cogwheel, whose id is "create:cogwheel".
        assertEquals(List.of(gear), List.of(oak, birch, gear).stream().filter(ItemSearchQuery.compile("create:cog")).toList());
        // A query of blanks filters nothing out, so all three entries pass.
        assertEquals(3, List.of(oak, birch, gear).stream().filter(ItemSearchQuery.compile("  ")).count());
    }
}
