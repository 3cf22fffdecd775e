/*
 * Stores compressed tag documents in an SQLite table as a short per-document history, with a
 * SHA-256 hex digest beside each blob. The constructor fixes the table name, install creates the
 * table and index, and save and load then work inside a caller-owned transaction. save appends a
 * row only when the content differs from the newest intact row, then trims to the two newest rows.
 * load tries the newest row first and falls back to the older one when the checksum or decoding
 * fails, so one damaged write does not lose the document.
 */
package com.solraro.gadgetsandgizmos.lib.database;

import com.solraro.gadgetsandgizmos.lib.nbt.CompressedTagCodec;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public final class SqliteDocumentSnapshots {
    private final String table;

    public SqliteDocumentSnapshots(String table) {
        // The name is concatenated straight into every SQL string, so only identifier characters
        // are accepted; for example "snap_1" passes and "1snap" or "a-b" are rejected.
        if (table == null || !table.matches("[a-zA-Z_][a-zA-Z0-9_]*")) {
            throw new IllegalArgumentException("Invalid snapshot table name");
        }
        this.table = table;
    }

    public void install(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS " + table
              + " (sequence INTEGER PRIMARY KEY AUTOINCREMENT, document_id TEXT NOT NULL,"
              + " content_hash TEXT NOT NULL, document BLOB NOT NULL)");
            // The composite index matches the newest-first lookups by document_id in save and
            // load.
            s.execute("CREATE INDEX IF NOT EXISTS " + table + "_document ON "
              + table + " (document_id, sequence DESC)");
        }
    }

    public boolean contains(Connection c, String id) throws SQLException {
        try (PreparedStatement s = c.prepareStatement(
          "SELECT 1 FROM " + table + " WHERE document_id=? LIMIT 1")) {
            s.setString(1, id);
            try (ResultSet r = s.executeQuery()) { return r.next(); }
        }
    }

    public void save(Connection c, String id, CompoundTag document) throws SQLException {
        // The insert and the trim below must commit together, otherwise a crash between them could
        // leave extra or missing history rows.
        if (c.getAutoCommit()) {
            throw new SQLException("Document snapshots require an owning transaction");
        }
        final byte[] bytes;
        try { bytes = CompressedTagCodec.encode(document); }
        catch (IOException | RuntimeException encodingFailure) {
            throw new SQLException("Cannot encode document checkpoint", encodingFailure);
        }
        String hash = hash(bytes);
        try (PreparedStatement current = c.prepareStatement("SELECT content_hash, document FROM "
          + table + " WHERE document_id=? ORDER BY sequence DESC LIMIT 1")) {
            current.setString(1, id);
            try (ResultSet r = current.executeQuery()) {
                // Both the stored hash column and a fresh hash of the stored bytes must match, so
                // a newest row whose blob was damaged is rewritten rather than kept.
                if (r.next() && hash.equals(r.getString(1))
                  && hash.equals(hash(r.getBytes(2)))) {
                    return;
                }
            }
        }
        try (PreparedStatement insert = c.prepareStatement("INSERT INTO " + table
          + " (document_id, content_hash, document) VALUES (?, ?, ?)")) {
            insert.setString(1, id);
            insert.setString(2, hash);
            insert.setBytes(3, bytes);
            insert.executeUpdate();
        }
        // Keeps only the two highest sequences for this id, so after the insert the newest and one
        // previous snapshot remain as a fallback.
        try (PreparedStatement trim = c.prepareStatement("DELETE FROM " + table
          + " WHERE document_id=? AND sequence NOT IN (SELECT sequence FROM "
          + table + " WHERE document_id=? ORDER BY sequence DESC LIMIT 2)")) {
            trim.setString(1, id);
            trim.setString(2, id);
            trim.executeUpdate();
        }
    }

    @Nullable
    public CompoundTag load(Connection c, String id) throws SQLException {
        // Remembers the last failure so it is thrown only if no row at all could be read.
        SQLException corruption = null;
        try (PreparedStatement s = c.prepareStatement("SELECT content_hash, document FROM "
          + table + " WHERE document_id=? ORDER BY sequence DESC")) {
            s.setString(1, id);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    try {
                        byte[] bytes = r.getBytes(2);
                        // A row whose bytes do not hash to its stored digest is treated like a
                        // decoding failure, and the loop moves on to the next older row.
                        if (!r.getString(1).equals(hash(bytes))) {
                            throw new IOException("Document checkpoint checksum mismatch");
                        }
                        return CompressedTagCodec.decode(bytes);
                    } catch (IOException | RuntimeException corrupt) {
                        corruption = new SQLException("Cannot read document checkpoint", corrupt);
                    }
                }
            }
        }
        if (corruption != null) throw corruption;
        // Reached only when the id has no rows.
        return null;
    }

    /**
     * Returns the lowercase hex SHA-256 of the bytes, the same form that save stores in
     * content_hash.
     */
    private static String hash(byte[] bytes) throws SQLException {
        if (bytes == null) return "";
        try {
            return HexFormat.of().formatHex(
              MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new SQLException("SHA-256 is unavailable", impossible);
        }
    }
}
