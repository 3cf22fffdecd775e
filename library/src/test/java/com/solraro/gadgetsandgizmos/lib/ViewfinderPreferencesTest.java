/*
 * Checks that per-source viewfinder settings survive being written to a list of strings and read
 * back, and that malformed entries are ignored. Settings are stored for two references, and the
 * written list gets two bad entries appended. The list is then read into a fresh instance and
 * queried with a fallback. Writing that instance again must give the original list.
 */
package com.solraro.gadgetsandgizmos.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solraro.gadgetsandgizmos.lib.view.ViewReference;
import com.solraro.gadgetsandgizmos.lib.view.ViewfinderPreferences;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The per-source viewfinder settings, kept in ViewfinderConfig's list of text entries. */
class ViewfinderPreferencesTest {
    /**
     * The fallback passed to get, chosen to differ from both stored values so a lookup that falls
     * back can be told apart from one that finds an entry.
     */
    private static final ViewfinderPreferences.Settings DEFAULTS = new ViewfinderPreferences.Settings(true, false);

    @Test
    void settingsSurviveTheConfigListAndBadEntriesAreSkipped() {
        ViewReference world = new ViewReference(ResourceLocation.withDefaultNamespace("overworld"), null, new BlockPos(1, 64, -3));
        // A reference with a UUID in its second slot, unlike the null one above, so both forms of
        // reference must round-trip.
        ViewReference onShip = new ViewReference(ResourceLocation.withDefaultNamespace("the_nether"), UUID.randomUUID(), new BlockPos(0, 2, 0));
        ViewfinderPreferences written = new ViewfinderPreferences();
        written.set(world, new ViewfinderPreferences.Settings(false, true));
        written.set(onShip, new ViewfinderPreferences.Settings(true, true));

        // Copied into an ArrayList so the test can append entries without depending on whether
        // write's list can be changed.
        List<String> entries = new ArrayList<>(written.write());
        entries.add("not a tag");
        // Well-formed apart from Frame, and its Pos long decodes with BlockPos.of to the skipped
        // reference below.
        entries.add("{Dimension:\"minecraft:overworld\",Pos:5L,Frame:1,Grid:0b}");
        ViewfinderPreferences read = new ViewfinderPreferences();
        read.read(entries);

        assertEquals(new ViewfinderPreferences.Settings(false, true), read.get(world, DEFAULTS));
        assertEquals(new ViewfinderPreferences.Settings(true, true), read.get(onShip, DEFAULTS));
        // The last entry's Frame is an int, not a byte flag, so that source keeps the defaults.
        ViewReference skipped = new ViewReference(ResourceLocation.withDefaultNamespace("overworld"), null, BlockPos.of(5L));
        assertEquals(DEFAULTS, read.get(skipped, DEFAULTS));
        // Equal output shows both bad entries were dropped on read rather than kept as text.
        assertEquals(written.write(), read.write());
    }
}
