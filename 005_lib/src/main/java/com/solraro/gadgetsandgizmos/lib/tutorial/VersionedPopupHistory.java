/*
 * Records which players have acknowledged which popup version as keys of one flat JSON object on
 * disk, each mapped to true. Every public call rereads the whole file and rewrites it only when
 * something changed, so the path is the only state kept in memory. The synchronized methods
 * serialize these read-modify-write cycles within one instance.
 */
package com.solraro.gadgetsandgizmos.lib.tutorial;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.resources.ResourceLocation;

/** Small JSON file persistence for versioned tutorial popup acknowledgements. */
public final class VersionedPopupHistory {
    private final Path file;

    public VersionedPopupHistory(Path file) { this.file = file.toAbsolutePath(); }

    private String key(String player, ResourceLocation resource, String version) {
        // Example: player "abc", resource "ns:intro" and version "2" give the key
        // "abc/ns:intro/2", so a new version string never matches older acknowledgements.
        return player + "/" + resource + "/" + version;
    }

    private JsonObject load() throws IOException {
        // A missing file counts as empty history, so nothing has been seen yet.
        if (!Files.isRegularFile(file)) return new JsonObject();
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (RuntimeException ex) {
            throw new IOException("Invalid popup history", ex);
        }
    }

    public synchronized boolean seen(String player, ResourceLocation resource, String version) throws IOException {
        return load().has(key(player, resource, version));
    }

    public synchronized void acknowledge(String player, ResourceLocation resource, String version) throws IOException {
        JsonObject history = load();
        history.addProperty(key(player, resource, version), true);
        save(history);
    }

    /** Removes an acknowledgement so the popup can be presented again. */
    public synchronized void forget(String player, ResourceLocation resource, String version) throws IOException {
        JsonObject history = load();
        // The write is skipped when the key was not present.
        if (history.remove(key(player, resource, version)) != null) save(history);
    }

    private void save(JsonObject history) throws IOException {
        Files.createDirectories(file.getParent());
        // Content goes to a temporary file in the target directory first and is only then moved
        // over the history file, so a failed write leaves the old file in place.
        Path temp = Files.createTempFile(file.getParent(), "popups", ".tmp");
        try {
            Files.writeString(temp, history.toString());
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }
}
