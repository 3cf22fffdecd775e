package com.solraro.gadgetsandgizmos.lib.documentation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

public final class BundledDocumentationSource implements DocumentationSource {
    /**
     * Synthetic root for every page and asset URI; the scheme and host checks below compare
     * against its parts to recognise bundled addresses.
     */
    private static final URI ROOT = URI.create("gng-docs://bundled/");
    private final Function<String, InputStream> resources;
    private final String directory;
    /**
     * Replaced as a whole by pages(); volatile so that load and linkUri running on other threads
     * see the latest published index. Empty until pages() succeeds.
     */
    private volatile Map<String, Entry> entries = Map.of();
    private volatile String version = "";

    public BundledDocumentationSource(Class<?> owner, String directory) {
        this(owner::getResourceAsStream, directory);
    }

    public BundledDocumentationSource(Function<String, InputStream> resources, String directory) {
        this.resources = Objects.requireNonNull(resources);
        // Backslashes become slashes and outer slashes are trimmed before exactly one is added at
        // each end, so "docs\\en/" becomes "/docs/en/".
        this.directory = "/" + directory.replace('\\', '/').replaceAll("^/+|/+$", "") + "/";
    }

    public boolean hasPages() {
        return !entries.isEmpty();
    }

    public String version() {
        return version;
    }

    @Override
    public CompletableFuture<Index> pages() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The index is capped at 2 MiB; a larger or missing index.json throws and lands in
                // the catch below.
                JsonObject root = JsonParser.parseString(new String(read("index.json", 2 * 1024 * 1024), StandardCharsets.UTF_8)).getAsJsonObject();
                LinkedHashMap<String, Entry> found = new LinkedHashMap<>();
                for (JsonElement raw : root.getAsJsonArray("pages")) {
                    JsonObject json = raw.getAsJsonObject();
                    String id = json.get("id").getAsString();
                    // An invalid file path throws here, which aborts the whole index rather than
                    // skipping one entry.
                    String file = safePath(json.get("file").getAsString());
                    // Skip index entries whose file is not actually bundled
                    try (InputStream stream = resources.apply(directory + file)) {
                        if (stream == null) continue;
                    }
                    // Without a title the id is reused with hyphens as spaces, so
                    // "getting-started" becomes "getting started".
                    String title = json.has("title") ? json.get("title").getAsString() : id.replace('-', ' ');
                    Page page = new Page(id, title, ROOT.resolve(encode(id)));
                    // A repeated id replaces the earlier entry's value but keeps the position
                    // where that id first appeared.
                    found.put(id, new Entry(page, file));
                }
                entries = Collections.unmodifiableMap(found);
                version = root.has("version") ? root.get("version").getAsString() : "";
                return new Index(found.values().stream().map(Entry::page).toList(), false);
            } catch (Exception ex) {
                entries = Map.of();
                return new Index(List.of(), false);
            }
        });
    }

    @Override
    public CompletableFuture<Content> load(Page page) {
        return CompletableFuture.supplyAsync(() -> {
            Entry entry = entries.get(page.id());
            // Only ids published by the last successful pages() call can load.
            if (entry == null) throw new CompletionException(new IOException("Documentation page is not bundled"));
            try {
                String markdown = new String(read(entry.file(), 2 * 1024 * 1024), StandardCharsets.UTF_8);
                return new Content(page, MarkdownDocument.parse(markdown), false);
            } catch (IOException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    @Override
    public URI assetUri(Page page, String target) {
        // Targets resolve against the bundle root, not the page, and spaces become %20 so URI
        // parsing accepts them.
        URI uri = ROOT.resolve(target.replace(" ", "%20"));
        if (!"gng-docs".equals(uri.getScheme()) || !"bundled".equals(uri.getHost())) throw new IllegalArgumentException("Image is not bundled");
        // Called only to validate: a path that fails safePath throws IllegalArgumentException to
        // the caller.
        safePath(uri.getPath().replaceFirst("^/", ""));
        return uri;
    }

    @Override
    public CompletableFuture<byte[]> loadAsset(URI uri) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (!"gng-docs".equals(uri.getScheme()) || !"bundled".equals(uri.getHost())) throw new IOException("Image is not bundled");
                // Assets are capped at 8 MiB; the IllegalArgumentException that safePath can throw
                // inside read is caught below so it also surfaces as a failed future.
                return read(uri.getPath().replaceFirst("^/", ""), 8 * 1024 * 1024);
            } catch (IOException | IllegalArgumentException ex) {
                throw new CompletionException(ex);
            }
        });
    }

    @Override
    public URI linkUri(Page page, String target) {
        URI uri = page.uri().resolve(target.replace(" ", "%20"));
        if (!"gng-docs".equals(uri.getScheme()) || !"bundled".equals(uri.getHost())) return uri;
        String id = uri.getPath().replaceFirst("^/", "").replaceFirst("\\.md$", "");
        Entry found = entries.get(id);
        // Fallback match ignoring case and treating underscores and spaces as hyphens, so
        // "Getting_Started" finds the page "getting-started".
        if (found == null) found = entries.values().stream().filter(entry -> normalized(entry.page().id()).equals(normalized(id))).findFirst().orElse(null);
        if (found == null) return uri;
        return URI.create(found.page().uri().toString() + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
    }

    private byte[] read(String file, int maximum) throws IOException {
        try (InputStream stream = resources.apply(directory + safePath(file))) {
            if (stream == null) throw new IOException("Documentation resource is missing");
            // Reading one byte past the limit tells an exactly-full resource apart from an
            // oversized one without reading the rest.
            byte[] bytes = stream.readNBytes(maximum + 1);
            if (bytes.length > maximum) throw new IOException("Documentation resource is too large");
            return bytes;
        }
    }

    private static String safePath(String file) {
        // Rejects blank, absolute, backslash and colon-bearing names and any ".." segment, so a
        // name cannot leave the configured directory.
        if (file.isBlank() || file.startsWith("/") || file.contains("\\") || file.contains(":") || List.of(file.split("/")).contains("..")) throw new IllegalArgumentException("Invalid bundled documentation path");
        return file;
    }

    private static String encode(String val) {
        // URLEncoder writes spaces as "+"; a literal "+" is already encoded as %2B, so only spaces
        // become %20 here.
        return URLEncoder.encode(val, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String normalized(String val) {
        return val.replace('_', '-').replace(' ', '-').toLowerCase(Locale.ROOT);
    }

    private record Entry(Page page, String file) {
    }
}
