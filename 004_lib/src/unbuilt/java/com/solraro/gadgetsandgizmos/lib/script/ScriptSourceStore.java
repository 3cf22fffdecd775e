/*
 * Stores Lua script source in a SQL table keyed by owner type, owner id, graph role and source id,
 * with a second table of deleted function ids. Each library function gets one row: the source goes
 * in a text column and the rest of its tag is compressed into definition_nbt. saveFunction,
 * updateDefinition and writeSource maintain those rows, and functions rebuilds them. For other
 * documents, separate swaps each embedded source for a reference to a content-addressed row and
 * prunes unused rows; hydrate reverses that. initialize must run first so both tables and the
 * added column exist.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class ScriptSourceStore {
   private final String table;
   private final String sourceKey;
   private final String referenceKey;

   public ScriptSourceStore(String table, String sourceKey, String referenceKey) {
      // The table name is concatenated into every SQL statement rather than bound, so only
      // identifier-shaped names are accepted: "Scripts_1" passes, while "1scripts" or "a-b" throws
      // here.
      if (!table.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new IllegalArgumentException("Invalid script table name");
      this.table = table;
      this.sourceKey = sourceKey;
      this.referenceKey = referenceKey;
   }

   public void initialize(Connection connection) throws SQLException {
      try (Statement statement = connection.createStatement()) {
         // Tombstone table with one row per deleted function id per owner; saveFunction checks it
         // so a deleted library function is never written again.
         statement.execute("CREATE TABLE IF NOT EXISTS " + table + "_Deleted (owner_type TEXT NOT NULL, owner_id TEXT NOT NULL, function_id TEXT NOT NULL, PRIMARY KEY(owner_type, owner_id, function_id))");
         statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (owner_type TEXT NOT NULL, owner_id TEXT NOT NULL, graph_role TEXT NOT NULL, source_id TEXT NOT NULL, function_id TEXT NOT NULL, source TEXT NOT NULL, PRIMARY KEY(owner_type, owner_id, graph_role, source_id))");
      }
      boolean metadata = false;
      try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
         while (rows.next()) metadata |= "definition_nbt".equals(rows.getString("name"));
      }
      if (!metadata) try (Statement statement = connection.createStatement()) {
         statement.execute("ALTER TABLE " + table + " ADD COLUMN definition_nbt BLOB");
      }
   }

   public boolean saveFunction(Connection connection, String ownerType, String ownerId, ScriptFunction function, boolean createOnly) throws SQLException {
      // A tombstoned id returns false before anything is written, for both create-only and
      // overwriting saves.
      if (deletedFunctions(connection, ownerType, ownerId).contains(function.id())) return false;
      CompoundTag metadata = function.toTag();
      // The source is taken out of the serialized Data compound so it lives only in the source
      // column; functions puts it back under the same key.
      String source = function.data().getString(sourceKey);
      metadata.getCompound("Data").remove(sourceKey);
      byte[] bytes;
      String action;
      try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
         NbtIo.writeCompressed(metadata, stream);
         bytes = stream.toByteArray();
         action = createOnly ? "DO NOTHING" : "DO UPDATE SET source=excluded.source, definition_nbt=excluded.definition_nbt";
      } catch (IOException ex) {
         throw new SQLException("Cannot encode script definition", ex);
      }
      // The conflict target is the table's primary key; create-only saves leave an existing row untouched.
      String conflict = action;
      // Library rows always use graph_role 'library' and the function id as both source_id and
      // function_id. With DO NOTHING a conflicting insert changes no rows, so executeUpdate
      // returns 0 and the method reports false.
      try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + " (owner_type,owner_id,graph_role,source_id,function_id,source,definition_nbt) VALUES (?,?,'library',?,?,?,?) ON CONFLICT " + conflict)) {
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
    * Rewrites only the metadata blob of an existing library row and leaves its source alone. It
    * never inserts and ignores tombstones; true only when exactly one row matched.
    */
   public boolean updateDefinition(Connection connection, String ownerType, String ownerId, ScriptFunction function) throws SQLException {
      CompoundTag metadata = function.toTag();
      metadata.getCompound("Data").remove(sourceKey);
      try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
         NbtIo.writeCompressed(metadata, bytes);
         try (PreparedStatement statement = connection.prepareStatement("UPDATE " + table + " SET definition_nbt=? WHERE owner_type=? AND owner_id=? AND graph_role='library' AND source_id=?")) {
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
      // A non-UUID id throws IllegalArgumentException before any write.
      UUID.fromString(id);
      // The tombstone is recorded even when no row exists, and repeated deletes are absorbed by
      // the conflict clause.
      try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + table + "_Deleted (owner_type,owner_id,function_id) VALUES (?,?,?) ON CONFLICT DO NOTHING")) {
         statement.setString(1, ownerType);
         statement.setString(2, ownerId);
         statement.setString(3, id);
         statement.executeUpdate();
      }
      // There is no graph_role filter, so rows of every role whose function_id equals the id are
      // removed, not only the library row. Returns true when at least one row went.
      try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE owner_type=? AND owner_id=? AND function_id=?")) {
         statement.setString(1, ownerType);
         statement.setString(2, ownerId);
         statement.setString(3, id);
         return statement.executeUpdate() > 0;
      }
   }

   public Set<String> deletedFunctions(Connection connection, String ownerType, String ownerId) throws SQLException {
      Set<String> ids = new HashSet<>();
      try (PreparedStatement statement = connection.prepareStatement("SELECT function_id FROM " + table + "_Deleted WHERE owner_type=? AND owner_id=?")) {
         statement.setString(1, ownerType);
         statement.setString(2, ownerId);
         try (ResultSet rows = statement.executeQuery()) { while (rows.next()) ids.add(rows.getString(1)); }
      }
      return Set.copyOf(ids);
   }

   public enum SourceStatus { SAVED, UNCHANGED, CONFLICT, MISSING, UNAVAILABLE, INVALID }
   /**
    * saved() also counts UNCHANGED as success, since the stored text already equals the requested
    * text.
    */
   public record SourceWrite(SourceStatus status, String source) { public boolean saved() { return status == SourceStatus.SAVED || status == SourceStatus.UNCHANGED; } }

   public boolean updateSource(Connection connection, String ownerType, String ownerId, String id, String previous, String source) throws SQLException {
      return writeSource(connection, ownerType, ownerId, id, previous, source).saved();
   }

   /**
    * Optimistic write: previous is the text the caller last saw, and the row changes only if it
    * still holds that text. With stored "a", previous "a" and source "b" the result is SAVED with
    * "b". If stored is "c" instead, the result is CONFLICT carrying "c".
    */
   public SourceWrite writeSource(Connection connection, String ownerType, String ownerId, String id, String previous, String source) throws SQLException {
      // Length is counted in UTF-16 chars; anything over 32768 is rejected before any query.
      if (source.length() > 32768) return new SourceWrite(SourceStatus.INVALID, null);
      String stored = source(connection, ownerType, ownerId, id);
      if (stored == null) return new SourceWrite(SourceStatus.MISSING, null);
      if (stored.equals(source)) return new SourceWrite(SourceStatus.UNCHANGED, stored);
      if (!stored.equals(previous)) return new SourceWrite(SourceStatus.CONFLICT, stored);
      // Repeating the previous-text check in the WHERE clause catches a change made between the
      // read above and this update.
      try (PreparedStatement statement = connection.prepareStatement("UPDATE " + table + " SET source=? WHERE owner_type=? AND owner_id=? AND graph_role='library' AND source_id=? AND source=?")) {
         statement.setString(1, source);
         statement.setString(2, ownerType);
         statement.setString(3, ownerId);
         statement.setString(4, id);
         statement.setString(5, previous);
         if (statement.executeUpdate() == 1) return new SourceWrite(SourceStatus.SAVED, source);
      }
      // Zero rows updated means the row vanished or changed in the meantime; a fresh read tells
      // MISSING from CONFLICT.
      stored = source(connection, ownerType, ownerId, id);
      return new SourceWrite(stored == null ? SourceStatus.MISSING : SourceStatus.CONFLICT, stored);
   }

   /**
    * Returns the source of the library row whose source_id is the given id, or null when there is
    * none.
    */
   private String source(Connection c, String type, String id, String source) throws SQLException { try (PreparedStatement s=c.prepareStatement("SELECT source FROM "+table+" WHERE owner_type=? AND owner_id=? AND graph_role='library' AND source_id=?")) { s.setString(1,type); s.setString(2,id); s.setString(3,source); try(ResultSet r=s.executeQuery()){ return r.next()?r.getString(1):null; } } }

   public List<ScriptFunction> functions(Connection connection, String ownerType, String ownerId) throws SQLException {
      List<ScriptFunction> functions = new ArrayList<>();
      try (PreparedStatement statement = connection.prepareStatement("SELECT definition_nbt,source FROM " + table + " WHERE owner_type=? AND owner_id=? AND graph_role='library' ORDER BY function_id")) {
         statement.setString(1, ownerType);
         statement.setString(2, ownerId);
         try (ResultSet rows = statement.executeQuery()) { while (rows.next()) {
            byte[] bytes = rows.getBytes(1);
            // Rows without a metadata blob can't be rebuilt into a function and are skipped.
            if (bytes == null) continue;
            // One row that fails to decode fails the whole listing with an SQLException.
            try { CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap()); tag.getCompound("Data").putString(sourceKey, rows.getString(2)); functions.add(ScriptFunction.fromTag(tag)); }
            catch (IOException | IllegalArgumentException ex) { throw new SQLException("Cannot decode script definition", ex); }
         } }
      }
      return List.copyOf(functions);
   }

   /**
    * Works on a copy, leaving the caller's document as it was. After walk stores the sources,
    * every reference left in the copy is collected. Rows for this owner and role that no reference
    * names are then deleted in one batch, so dropped sources don't pile up.
    */
   public CompoundTag separate(Connection connection, String ownerType, String ownerId, String role, CompoundTag document) throws SQLException { CompoundTag res=document.copy(); walk(connection,ownerType,ownerId,role,res,"",false); Set<String> retained=new HashSet<>(); references(res, retained); try (PreparedStatement statement = connection.prepareStatement("SELECT source_id FROM " + table + " WHERE owner_type=? AND owner_id=? AND graph_role=?")) { statement.setString(1, ownerType); statement.setString(2, ownerId); statement.setString(3, role); ArrayList<String> removed = new ArrayList<>(); try (ResultSet rows = statement.executeQuery()) { while (rows.next()) if (!retained.contains(rows.getString(1))) removed.add(rows.getString(1)); }
      try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table + " WHERE owner_type=? AND owner_id=? AND graph_role=? AND source_id=?")) { for (String id : removed) { delete.setString(1,ownerType); delete.setString(2,ownerId); delete.setString(3,role); delete.setString(4,id); delete.addBatch(); } delete.executeBatch(); } } return res; }

   /**
    * Type 8 is the NBT string tag; every string under referenceKey, at any depth, counts as
    * retained.
    */
   private void references(Tag tag, Set<String> retained){ if(tag instanceof ListTag l) l.forEach(t->references(t,retained)); else if(tag instanceof CompoundTag c){ if(c.contains(referenceKey,8)) retained.add(c.getString(referenceKey)); c.getAllKeys().forEach(k->references(c.get(k),retained)); } }
   /**
    * Fills each reference in a copy with its stored source; a reference with no matching row
    * throws SQLException.
    */
   public CompoundTag hydrate(Connection connection, String ownerType, String ownerId, String role, CompoundTag document) throws SQLException { CompoundTag res=document.copy(); walk(connection,ownerType,ownerId,role,res,"",true); return res; }

   /**
    * True when any compound at any depth still holds inline source under sourceKey.
    */
   public boolean embedded(Tag tag) { if(tag instanceof CompoundTag c) return c.contains(sourceKey,8) || c.getAllKeys().stream().anyMatch(k->embedded(c.get(k))); return tag instanceof ListTag l && l.stream().anyMatch(this::embedded); }

   /**
    * identity is the nearest enclosing Id or LuaFunctionId string, with LuaFunctionId winning on
    * the same compound, and children inherit it. The row id is a name-based UUID of identity, a
    * NUL separator and the source. Equal text under one identity therefore maps to one row, which
    * DO NOTHING deduplicates, while different identities get separate rows.
    */
   private void walk(Connection connection,String type,String owner,String role,Tag tag,String identity,boolean hydrate) throws SQLException { if(tag instanceof ListTag list){ for(Tag entry:list) walk(connection,type,owner,role,entry,identity,hydrate); return; } if(tag instanceof CompoundTag c){ if(c.contains("Id",8)) identity=c.getString("Id"); if(c.contains("LuaFunctionId",8)) identity=c.getString("LuaFunctionId"); if(hydrate&&c.contains(referenceKey,8)){ try(PreparedStatement s=connection.prepareStatement("SELECT source FROM "+table+" WHERE owner_type=? AND owner_id=? AND graph_role=? AND source_id=?")){ s.setString(1,type);s.setString(2,owner);s.setString(3,role);s.setString(4,c.getString(referenceKey)); try(ResultSet r=s.executeQuery()){ if(!r.next()) throw new SQLException("Missing stored Lua source "+c.getString(referenceKey)); c.putString(sourceKey,r.getString(1)); } } c.remove(referenceKey); } else if(!hydrate&&c.contains(sourceKey,8)){ String source=c.getString(sourceKey); String id=UUID.nameUUIDFromBytes((identity+"\0"+source).getBytes(StandardCharsets.UTF_8)).toString(); try(PreparedStatement s=connection.prepareStatement("INSERT INTO "+table+" (owner_type, owner_id, graph_role, source_id, function_id, source) VALUES (?,?,?,?,?,?) ON CONFLICT DO NOTHING")){ s.setString(1,type); s.setString(2,owner); s.setString(3,role); s.setString(4,id); s.setString(5,identity); s.setString(6,source); s.executeUpdate(); } c.remove(sourceKey); c.putString(referenceKey,id); } for(String k:new ArrayList<>(c.getAllKeys())) walk(connection,type,owner,role,c.get(k),identity,hydrate); } }
}
