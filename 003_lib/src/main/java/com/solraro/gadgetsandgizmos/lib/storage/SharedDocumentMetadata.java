/*
 * Builds sharing details as a record, writes them into a Gson document with apply, and copies a
 * fixed set of metadata keys between documents with copy. The constructor turns a blank author
 * name into "Unknown" and null strings into empty ones, so apply never writes a null property
 * value; authorId is the only component that may stay null, and apply writes it as an empty uuid.
 */
package com.solraro.gadgetsandgizmos.lib.storage;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Authorship and application details embedded into a shared document.
 */
public record SharedDocumentMetadata(String authorName, UUID authorId, Instant sharedAt, String application, String applicationVersion, String gameVersion) {
    /**
     * Keys that copy transfers, including ones apply never writes, such as description, tags,
     * license and importedAt, so copy carries them along whenever the source has them.
     */
    private static final List<String> FIELDS = List.of("metadataVersion", "author", "sharedAt", "createdAt", "application",
        "applicationVersion", "gameVersion", "metadata", "description", "tags", "license", "importedAt");

    public SharedDocumentMetadata {
        authorName = authorName == null || authorName.isBlank() ? "Unknown" : authorName.strip();
        // A null time becomes the moment of construction, so two records built from the same null
        // input can differ.
        sharedAt = sharedAt == null ? Instant.now() : sharedAt;
        application = application == null ? "" : application;
        applicationVersion = applicationVersion == null ? "" : applicationVersion;
        gameVersion = gameVersion == null ? "" : gameVersion;
    }

    public void apply(JsonObject document) {
        JsonObject author = new JsonObject();
        author.addProperty("name", authorName);
        author.addProperty("uuid", authorId == null ? "" : authorId.toString());
        document.addProperty("metadataVersion", 1);
        document.add("author", author);
        document.addProperty("sharedAt", sharedAt.toString());
        // An existing createdAt is kept, so applying again to a document that was already shared
        // updates sharedAt but keeps the first creation time.
        if (!document.has("createdAt")) {
            document.addProperty("createdAt", sharedAt.toString());
        }
        document.addProperty("application", application);
        document.addProperty("applicationVersion", applicationVersion);
        document.addProperty("gameVersion", gameVersion);
    }

    public static void copy(JsonObject source, JsonObject target) {
        if (source == null) {
            return;
        }
        // Each present key is deep-copied so that later edits to target do not change the source's
        // elements; keys absent from source leave target's values untouched.
        for (String key : FIELDS) {
            if (source.has(key)) {
                target.add(key, source.get(key).deepCopy());
            }
        }
    }
}
