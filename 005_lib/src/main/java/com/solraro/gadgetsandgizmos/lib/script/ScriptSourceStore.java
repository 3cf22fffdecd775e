/*
 * Stores Lua source text in SQL tables keyed by owner type, owner id, graph role and source id,
 * apart from the NBT that refers to it. Library functions are rows with role 'library': the source
 * column holds the text and definition_nbt holds the compressed function tag with the text
 * removed. The companion _Deleted table remembers removed function ids, so saveFunction will not
 * bring them back. For graph documents, separate swaps each inline source for a reference id and
 * prunes rows nothing refers to, and hydrate reverses the swap. Call initialize first so that both
 * tables and the definition_nbt column exist.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class ScriptSourceStore {
    /**
     * Outcomes of writeSource: SAVED wrote new text, UNCHANGED found the text already equal,
     * CONFLICT found stored text differing from the caller's previous text, MISSING found no
     * library row, and INVALID rejected text over 32768 characters.
     */
    public enum SourceStatus { SAVED, UNCHANGED, CONFLICT, MISSING, UNAVAILABLE, INVALID }
    /**
     * saved() counts UNCHANGED as success, because the stored text already equals what was asked
     * for.
     */
    public record SourceWrite(SourceStatus status, String source) { public boolean saved() { return status == SourceStatus.SAVED || status == SourceStatus.UNCHANGED; } }

    /**
     * Spliced directly into every SQL string, including the "_Deleted" suffix, so the constructor
     * limits it to identifier characters.
     */
    private final String table;
    /**
     * NBT key of inline source text; referenceKey is the key of the row id that replaces it in
     * separated documents.
     */
    private final String sourceKey;
    private final String referenceKey;

    public ScriptSourceStore(String table, String sourceKey, String referenceKey) {
        // Allows only letters, digits and underscores, and no leading digit, so the name cannot
        // change the shape of the generated statements.
        if (!table.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new IllegalArgumentException("Invalid script table name");
        this.table = table;
        this.sourceKey = sourceKey;
        this.referenceKey = referenceKey;
    }

    public void initialize(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Tombstones for deleted library functions, one per owner and function id;
            // saveFunction checks this table before writing.
            statement.execute("CREATE TABLE IF NOT EXISTS " + table + "_Deleted ("
                + "owner_type TEXT NOT NULL, owner_id TEXT NOT NULL, function_id TEXT NOT NULL, "
                + "PRIMARY KEY(owner_type, owner_id, function_id))");
            statement.execute("CREATE TABLE IF NOT EXISTS " + table + " ("
                + "owner_type TEXT NOT NULL, owner_id TEXT NOT NULL, graph_role TEXT NOT NULL, "
                + "source_id TEXT NOT NULL, function_id TEXT NOT NULL, source TEXT NOT NULL, "
                + "PRIMARY KEY(owner_type, owner_id, graph_role, source_id))");
        }
        boolean metadata = false;
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rows.next()) {
                metadata |= "definition_nbt".equals(rows.getString("name"));
            }
        }
        if (!metadata) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("ALTER TABLE " + table + " ADD COLUMN definition_nbt BLOB");
            }
        }
    }

    /**
     * Returns false if the id has a tombstone, or if createOnly is set and a row already exists,
     * because DO NOTHING then changes zero rows. Otherwise it inserts or replaces the library row.
     */
    public boolean saveFunction(Connection connection, String ownerType, String ownerId,
        ScriptFunction function, boolean createOnly) throws SQLException {
        if (deletedFunctions(connection, ownerType, ownerId).contains(function.id())) return false;
        CompoundTag metadata = function.toTag();
        // The text goes to the source column, so it is read from the function's data and then
        // removed from the tag's Data before encoding, which keeps it out of the blob.
        String source = function.data().getString(sourceKey);
        metadata.getCompound("Data").remove(sourceKey);
        byte[] bytes;
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            NbtIo.writeCompressed(metadata, stream);
            bytes = stream.toByteArray();
        } catch (IOException ex) {
            throw new SQLException("Cannot encode script definition", ex);
        }
        // createOnly leaves an existing row untouched. Otherwise only the source and definition
        // are replaced, and the key columns stay the same.
        String onConflict = createOnly
            ? "DO NOTHING"
            : "DO UPDATE SET source=excluded.source, definition_nbt=excluded.definition_nbt";
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO " + table + " (owner_type,owner_id,graph_role,source_id,function_id,source,definition_nbt) "
            + "VALUES (?,?,'library',?,?,?,?) ON CONFLICT " + onConflict)) {
            statement.setString(1, ownerType);
            statement.setString(2, ownerId);
            statement.setString(3, function.id());
            statement.setString(4, function.id());
            statement.setString(5, source);
            statement.setBytes(6, bytes);
            return statement.executeUpdate() > 0;
        }
    }

    /**
     * Re-encodes only the metadata blob and leaves the stored source alone. Returns false when no
     * library row exists for the id.
     */
    public boolean updateDefinition(Connection connection, String ownerType, String ownerId,
        ScriptFunction function) throws SQLException {
        CompoundTag metadata = function.toTag();
        metadata.getCompound("Data").remove(sourceKey);
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            NbtIo.writeCompressed(metadata, bytes);
            try (PreparedStatement statement = connection.prepareStatement("UPDATE " + table
                + " SET definition_nbt=? WHERE owner_type=? AND owner_id=? AND graph_role='library' AND source_id=?")) {
                statement.setBytes(1, bytes.toByteArray());
                statement.setString(2, ownerType);
                statement.setString(3, ownerId);
                statement.setString(4, function.id());
                return statement.executeUpdate() == 1;
            }
        } catch (IOException ex) {
            throw new SQLException("Cannot encode script metadata", ex);
        }
    }

    public boolean deleteFunction(Connection connection, String ownerType, String ownerId, String id) throws SQLException {
        // Throws IllegalArgumentException for an id that is not a UUID, before anything is
        // written.
        UUID.fromString(id);
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO " + table + "_Deleted (owner_type,owner_id,function_id) VALUES (?,?,?) ON CONFLICT DO NOTHING")) {
            statement.setString(1, ownerType);
            statement.setString(2, ownerId);
            statement.setString(3, id);
            statement.executeUpdate();
        }
        try (PreparedStatement statement = connection.prepareStatement(
            "DELETE FROM " + table + " WHERE owner_type=? AND owner_id=? AND function_id=?")) {
            statement.setString(1, ownerType);
            statement.setString(2, ownerId);
            statement.setString(3, id);
            return statement.executeUpdate() > 0;
        }
    }

    public Set<String> deletedFunctions(Connection connection, String ownerType, String ownerId) throws SQLException {
        Set<String> ids = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT function_id FROM " + table
            + "_Deleted WHERE owner_type=? AND owner_id=?")) {
            statement.setString(1, ownerType);
            statement.setString(2, ownerId);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) ids.add(rows.getString(1));
            }
        }
        return Set.copyOf(ids);
    }

    public boolean updateSource(Connection connection, String ownerType, String ownerId, String id, String previous, String source) throws SQLException {
        return writeSource(connection, ownerType, ownerId, id, previous, source).saved();
    }

    public SourceWrite writeSource(Connection connection, String ownerType, String ownerId, String id, String previous, String source) throws SQLException {
        // Text over 32768 characters is refused before any query runs.
        if (source.length() > 32768) return new SourceWrite(SourceStatus.INVALID, null);
        String stored = source(connection, ownerType, ownerId, id);
        if (stored == null) return new SourceWrite(SourceStatus.MISSING, null);
        // The equality check comes before the previous check, so retrying a save that already went
        // through gives UNCHANGED, not CONFLICT. For example, stored "a", previous "a" and source
        // "b" leads to the update, while stored "c" with previous "a" gives CONFLICT carrying "c".
        if (stored.equals(source)) return new SourceWrite(SourceStatus.UNCHANGED, stored);
        if (!stored.equals(previous)) return new SourceWrite(SourceStatus.CONFLICT, stored);
        // Only overwrite if the stored source still matches what the caller last saw
        try (PreparedStatement statement = connection.prepareStatement("UPDATE " + table
            + " SET source=? WHERE owner_type=? AND owner_id=? AND graph_role='library' AND source_id=? AND source=?")) {
            statement.setString(1, source);
            statement.setString(2, ownerType);
            statement.setString(3, ownerId);
            statement.setString(4, id);
            statement.setString(5, previous);
            if (statement.executeUpdate() == 1) return new SourceWrite(SourceStatus.SAVED, source);
        }
        // Reads again after a failed update, to tell a deleted row (MISSING) from a changed one
        // (CONFLICT with the current text).
        stored = source(connection, ownerType, ownerId, id);
        return new SourceWrite(stored == null ? SourceStatus.MISSING : SourceStatus.CONFLICT, stored);
    }

    private String source(Connection connection, String ownerType, String ownerId, String id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT source FROM " + table
            + " WHERE owner_type=? AND owner_id=? AND graph_role='library' AND source_id=?")) {
            statement.setString(1, ownerType);
            statement.setString(2, ownerId);
            statement.setString(3, id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    /**
     * Rebuilds library functions in function_id order. Rows without a definition blob are skipped,
     * the source column is put back under sourceKey, and any failure to decode aborts the whole
     * list.
     */
    public List<ScriptFunction> functions(Connection connection, String ownerType, String ownerId) throws SQLException {
        List<ScriptFunction> functions = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT definition_nbt,source FROM " + table
            + " WHERE owner_type=? AND owner_id=? AND graph_role='library' ORDER BY function_id")) {
            statement.setString(1, ownerType);
            statement.setString(2, ownerId);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    byte[] bytes = rows.getBytes(1);
                    if (bytes == null) continue;
                    try {
                        // unlimitedHeap applies no size limit while the compressed tag is read.
                        CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
                        tag.getCompound("Data").putString(sourceKey, rows.getString(2));
                        functions.add(ScriptFunction.fromTag(tag));
                    } catch (IOException | IllegalArgumentException ex) {
                        throw new SQLException("Cannot decode script definition", ex);
                    }
                }
            }
        }
        return List.copyOf(functions);
    }

    /**
     * Works on a copy of the document. Each inline source under sourceKey becomes a row and a
     * referenceKey id, and afterwards every row in this role whose id the result no longer
     * mentions is deleted in one batch.
     */
    public CompoundTag separate(Connection connection, String ownerType, String ownerId, String role, CompoundTag document) throws SQLException {
        // Starts with the ids already stored, so walk skips inserting them; walk also adds the ids
        // it creates.
        Set<String> existing = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT source_id FROM " + table
            + " WHERE owner_type=? AND owner_id=? AND graph_role=?")) {
            statement.setString(1, ownerType);
            statement.setString(2, ownerId);
            statement.setString(3, role);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) existing.add(rows.getString(1));
            }
        }
        CompoundTag res = document.copy();
        walk(connection, ownerType, ownerId, role, res, "", false, existing, new HashMap<>());
        Set<String> retained = new HashSet<>();
        // Collects every reference in the result, including ones already in the input, so rows for
        // earlier references survive the pruning.
        references(res, retained);
        // Drop stored sources no longer referenced by the document
        existing.removeAll(retained);
        if (!existing.isEmpty()) {
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table
                + " WHERE owner_type=? AND owner_id=? AND graph_role=? AND source_id=?")) {
                for (String id : existing) {
                    delete.setString(1, ownerType);
                    delete.setString(2, ownerId);
                    delete.setString(3, role);
                    delete.setString(4, id);
                    delete.addBatch();
                }
                delete.executeBatch();
            }
        }
        return res;
    }

    private void references(Tag tag, Set<String> retained) {
        // Searches lists and compounds at every depth for string values under referenceKey.
        if (tag instanceof ListTag list) list.forEach(entry -> references(entry, retained));
        else if (tag instanceof CompoundTag data) {
            if (data.contains(referenceKey, Tag.TAG_STRING)) retained.add(data.getString(referenceKey));
            data.getAllKeys().forEach(key -> references(data.get(key), retained));
        }
    }

    /**
     * Returns a copy in which every referenceKey is replaced by its stored text. The call throws
     * SQLException if any referenced row is missing, and the caller's document is not changed.
     */
    public CompoundTag hydrate(Connection connection, String ownerType, String ownerId, String role, CompoundTag document) throws SQLException {
        CompoundTag res = document.copy();
        walk(connection, ownerType, ownerId, role, res, "", true, new HashSet<>(), new HashMap<>());
        return res;
    }

    /**
     * True when any compound at any depth holds a string under sourceKey.
     */
    public boolean embedded(Tag tag) {
        if (tag instanceof CompoundTag data) return data.contains(sourceKey, Tag.TAG_STRING)
            || data.getAllKeys().stream().anyMatch(key -> embedded(data.get(key)));
        return tag instanceof ListTag list && list.stream().anyMatch(this::embedded);
    }

    /**
     * Recursive pass shared by separate (hydrate false) and hydrate (hydrate true). identity is
     * the nearest enclosing Id or LuaFunctionId, handed down to children; it seeds new source ids
     * and fills function_id.
     */
    private void walk(Connection connection, String ownerType, String ownerId, String role, Tag tag, String identity, boolean hydrate, Set<String> existing, Map<Source, String> identities) throws SQLException {
        if (tag instanceof ListTag list) {
            for (Tag entry : list) walk(connection, ownerType, ownerId, role, entry, identity, hydrate, existing, identities);
            return;
        }
        if (!(tag instanceof CompoundTag data)) return;
        if (data.contains("Id", Tag.TAG_STRING)) identity = data.getString("Id");
        // On a compound that has both keys, LuaFunctionId takes precedence over Id.
        if (data.contains("LuaFunctionId", Tag.TAG_STRING)) identity = data.getString("LuaFunctionId");
        if (hydrate && data.contains(referenceKey, Tag.TAG_STRING)) {
            try (PreparedStatement statement = connection.prepareStatement("SELECT source FROM " + table
                + " WHERE owner_type=? AND owner_id=? AND graph_role=? AND source_id=?")) {
                statement.setString(1, ownerType);
                statement.setString(2, ownerId);
                statement.setString(3, role);
                statement.setString(4, data.getString(referenceKey));
                try (ResultSet rows = statement.executeQuery()) {
                    if (!rows.next()) throw new SQLException("Missing stored Lua source " + data.getString(referenceKey));
                    data.putString(sourceKey, rows.getString(1));
                }
            }
            // The reference is removed only after the text was found, so on failure the document
            // keeps its reference.
            data.remove(referenceKey);
        } else if (!hydrate && data.contains(sourceKey, Tag.TAG_STRING)) {
            String source = data.getString(sourceKey);
            // Source ids are derived from the owning identity and the source text, so equal sources share a row
            String id = identities.computeIfAbsent(new Source(identity, source), key -> UUID.nameUUIDFromBytes(
                (key.identity() + '\0' + key.source()).getBytes(StandardCharsets.UTF_8)).toString());
            // add returns false for ids stored before or already inserted in this pass, so the
            // insert is skipped. ON CONFLICT covers a row with the same key that exists anyway.
            if (existing.add(id)) try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table
                + " (owner_type, owner_id, graph_role, source_id, function_id, source) VALUES (?,?,?,?,?,?) ON CONFLICT DO NOTHING")) {
                statement.setString(1, ownerType);
                statement.setString(2, ownerId);
                statement.setString(3, role);
                statement.setString(4, id);
                // The identity becomes function_id, so deleteFunction on that id also removes
                // these graph rows.
                statement.setString(5, identity);
                statement.setString(6, source);
                statement.executeUpdate();
            }
            data.remove(sourceKey);
            data.putString(referenceKey, id);
        }
        // Recurses into every child with the current identity. The string just written at this
        // level is not a compound, so the recursion ignores it.
        for (String key : new ArrayList<>(data.getAllKeys())) walk(connection, ownerType, ownerId, role, data.get(key), identity, hydrate, existing, identities);
    }

    /**
     * Cache key for derived source ids inside one walk.
     */
    private record Source(String identity, String source) {}
}
