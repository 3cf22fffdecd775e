/*
 * Keeps tutorial history as one JSON tree in memory, loaded lazily from a single file and
 * rewritten in full after every change. The tree holds a top-level auto_start flag plus
 * worlds/<world>/players/<player>/tutorials/<id> entries, each with a state string and a revision.
 * Reads walk that path without creating anything, while complete and skip create the missing
 * levels. Every change ends in save, which writes a temp file beside the target and atomically
 * moves it over.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Atomically stores the auto-start preference and one record per tutorial for each world + player. */
public final class TutorialHistoryStore {
    public record Scope(UUID world, UUID player) {
        public Scope {
            Objects.requireNonNull(world);
            Objects.requireNonNull(player);
        }
    }

    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    /**
     * Stays null until the first load; after that the cached tree is authoritative and the file is
     * never reread.
     */
    private JsonObject data;

    public TutorialHistoryStore(Path file) { this.file = Objects.requireNonNull(file); }

    public boolean autoStart() {
        // A missing flag counts as enabled.
        return !load().has("auto_start") || load().get("auto_start").getAsBoolean();
    }

    public void autoStart(boolean val) { load().addProperty("auto_start", val); save(); }

    public boolean seen(Scope scope, ResourceLocation id, int revision) {
        JsonObject entry = entry(scope, id);
        // Counts as seen when the stored revision is at least the requested one, whichever state
        // was stored; stored 2 and asked 3 gives false, so raising a tutorial's revision makes it
        // count as unseen again.
        return entry != null && entry.has("revision") && entry.get("revision").getAsInt() >= revision;
    }

    public String state(Scope scope, ResourceLocation id) {
        JsonObject entry = entry(scope, id);
        // An empty string means no record exists for this scope and id.
        return entry != null && entry.has("state") ? entry.get("state").getAsString() : "";
    }

    public void complete(Scope scope, ResourceLocation id, int revision) { record(scope, id, revision, "completed"); }

    public void skip(Scope scope, ResourceLocation id, int revision) { record(scope, id, revision, "skipped"); }

    public void forget(Scope scope, ResourceLocation id) {
        JsonObject tutorials = tutorials(scope, false);
        if (tutorials == null) return;
        tutorials.remove(id.toString());
        save();
    }

    public void forgetAll(Scope scope) {
        JsonObject tutorials = tutorials(scope, false);
        if (tutorials == null) return;
        // Removes every entry but keeps the now-empty tutorials object in the tree.
        tutorials.asMap().clear();
        save();
    }

    private JsonObject entry(Scope scope, ResourceLocation id) {
        JsonObject tutorials = tutorials(scope, false);
        if (tutorials == null) return null;
        JsonElement entry = tutorials.get(id.toString());
        return entry != null && entry.isJsonObject() ? entry.getAsJsonObject() : null;
    }

    private void record(Scope scope, ResourceLocation id, int revision, String state) {
        JsonObject tutorials = tutorials(scope, true);
        // Only a null scope reaches this, since create mode builds every missing level.
        if (tutorials == null) return;
        JsonObject entry = new JsonObject();
        entry.addProperty("state", state);
        entry.addProperty("revision", revision);
        // Replaces any previous entry for the id as a whole.
        tutorials.add(id.toString(), entry);
        save();
    }

    private JsonObject tutorials(Scope scope, boolean create) {
        if (scope == null) return null;
        JsonObject worlds = object(load(), "worlds", create);
        JsonObject world = object(worlds, scope.world().toString(), create);
        JsonObject players = object(world, "players", create);
        JsonObject player = object(players, scope.player().toString(), create);
        return object(player, "tutorials", create);
    }

    /**
     * A value under the key that is not an object counts as absent; in create mode it is
     * overwritten with a fresh object.
     */
    private static JsonObject object(JsonObject parent, String key, boolean create) {
        if (parent == null) return null;
        JsonElement value = parent.get(key);
        if (value != null && value.isJsonObject()) return value.getAsJsonObject();
        if (!create) return null;
        JsonObject result = new JsonObject();
        parent.add(key, result);
        return result;
    }

    private JsonObject load() {
        if (data != null) return data;
        data = new JsonObject();
        // A missing, unreadable or non-object file leaves an empty tree, and the next save writes
        // that empty tree over the file.
        if (Files.isRegularFile(file)) try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (parsed.isJsonObject()) data = parsed.getAsJsonObject();
        } catch (IOException | RuntimeException err) {
            LogUtils.getLogger().warn("Could not read guided tutorial history", err);
        }
        return data;
    }

    private void save() {
        Path path = file.toAbsolutePath();
        try {
            Files.createDirectories(path.getParent());
            // The temp file sits in the target's own folder so the move can be atomic; any failure
            // is only logged, and the change remains in memory.
            Path temp = Files.createTempFile(path.getParent(), "guided_tutorials", ".tmp");
            Files.writeString(temp, JSON.toJson(load()), StandardCharsets.UTF_8);
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException err) {
            LogUtils.getLogger().warn("Could not save guided tutorial history", err);
        }
    }
}
