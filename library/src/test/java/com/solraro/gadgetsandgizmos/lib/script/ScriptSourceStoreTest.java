/*
 * Checks a SQLite-backed store of script functions, keyed by an owner kind and id such as "block"
 * and "b1", through saving, listing, guarded source edits and deletion. One test runs every step
 * in order on a single connection, and each step relies on the rows the previous steps left
 * behind.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Script library functions kept in SQLite: sources apart from their definitions, edits checked for conflicts. */
class ScriptSourceStoreTest {
    @Test
    void storesFunctionsAndGuardsSourceEdits(@TempDir Path dir) throws Exception {
        ScriptSourceStore store = new ScriptSourceStore("Scripts", "Source", "SourceRef");
        // A fresh database file in the temporary directory means every run starts empty; the
        // sqlite JDBC driver must be on the test classpath for this URL to open.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("scripts.db"))) {
            // Runs before any other store call here, so the tables exist before the first save.
            store.initialize(connection);
            String id = UUID.randomUUID().toString();
            CompoundTag data = new CompoundTag();
            data.putString("Source", "outputs.x = 1");
            data.putString("Name", "one");
            assertTrue(store.saveFunction(connection, "block", "b1", new ScriptFunction(id, data), false));
            // The same id saved a second time with the last flag set returns false, so an existing
            // function is not saved over in that mode.
            assertFalse(store.saveFunction(connection, "block", "b1", new ScriptFunction(id, data), true));

            List<ScriptFunction> functions = store.functions(connection, "block", "b1");
            assertEquals(1, functions.size());
            assertEquals(data, functions.getFirst().data());
            // Listing is scoped to the owner pair: an unknown id gives an empty list rather than
            // null.
            assertEquals(List.of(), store.functions(connection, "block", "other"));

            // The write names both the source it expects to find and the new source; since the
            // stored text is still "outputs.x = 1", it is SAVED.
            assertEquals(ScriptSourceStore.SourceStatus.SAVED,
                    store.writeSource(connection, "block", "b1", id, "outputs.x = 1", "outputs.x = 2").status());
            // This caller still expects "outputs.x = 1", but the stored source is now "= 2", so
            // the edit is refused and the current text comes back for the caller to merge.
            ScriptSourceStore.SourceWrite stale = store.writeSource(connection, "block", "b1", id, "outputs.x = 1", "outputs.x = 3");
            assertEquals(ScriptSourceStore.SourceStatus.CONFLICT, stale.status());
            assertEquals("outputs.x = 2", stale.source());
            // The expected source matches here, so INVALID comes from the length alone: 32769
            // characters is over the limit.
            assertEquals(ScriptSourceStore.SourceStatus.INVALID,
                    store.writeSource(connection, "block", "b1", id, "outputs.x = 2", "x".repeat(32769)).status());

            assertTrue(store.deleteFunction(connection, "block", "b1", id));
            // Deletion leaves the id in a record of deleted functions instead of forgetting it.
            assertEquals(java.util.Set.of(id), store.deletedFunctions(connection, "block", "b1"));
            // A deleted id stays deleted: saving it again is refused.
            assertFalse(store.saveFunction(connection, "block", "b1", new ScriptFunction(id, data), false));
            // After deletion there is no source to compare against, so the edit reports MISSING
            // rather than CONFLICT.
            assertEquals(ScriptSourceStore.SourceStatus.MISSING,
                    store.writeSource(connection, "block", "b1", id, "outputs.x = 2", "y").status());
        }
    }

}
