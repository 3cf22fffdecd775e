/*
 * Downloads http and https resources with a byte cap, an in-memory ETag cache and a stale
 * fallback. fetch sends a conditional request when a cached copy fits the cap, returns that copy
 * on 304, and caches each fresh 200 response through retain. On any failure it returns the cached
 * bytes marked stale, or fails if nothing usable is cached. shared() gives one process-wide
 * instance; each other instance keeps its own cache.
 */
package com.solraro.gadgetsandgizmos.lib.documentation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public final class RemoteResources {
    /**
     * Holder class, so the shared instance is created on the first shared() call.
     */
    private static final class Shared { private static final RemoteResources INSTANCE = new RemoteResources(); }
    public static RemoteResources shared() { return Shared.INSTANCE; }

    public record Download(byte[] bytes, String contentType, boolean stale) {
        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private record Cached(Download download, String etag) {
    }

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    private final Map<URI, Cached> cache = new ConcurrentHashMap<>();

    public CompletableFuture<Download> fetch(URI uri, int maximumBytes) {
        // Integer.MAX_VALUE is refused because the read below asks for maximumBytes + 1 bytes,
        // which would overflow.
        if (maximumBytes < 1 || maximumBytes == Integer.MAX_VALUE) throw new IllegalArgumentException("A bounded resource size is required");
        if (!isWebUri(uri)) return CompletableFuture.failedFuture(new IOException("Unsupported documentation address"));
        Cached cached = cache.get(uri);
        // A cached copy larger than the current cap is ignored, so it is neither revalidated nor
        // used as a fallback.
        Cached prev = cached != null && cached.download().bytes().length <= maximumBytes ? cached : null;
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).header("User-Agent", "GadgetsAndGizmos-Documentation").header("Cache-Control", "no-cache");
        if (prev != null && !prev.etag().isEmpty()) request.header("If-None-Match", prev.etag());
        // Keeps the body stream so it can be closed if the request fails or times out
        AtomicReference<InputStream> streamRef = new AtomicReference<>();
        return client.sendAsync(request.GET().build(), HttpResponse.BodyHandlers.ofInputStream()).thenApply(response -> { streamRef.set(response.body()); return response; }).thenApplyAsync(response -> {
            try (InputStream stream = response.body()) {
                // A 304 with no usable cached copy falls through to the status check and fails.
                if (response.statusCode() == 304 && prev != null) return prev.download();
                if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
                // Reading one byte past the cap detects oversized bodies without reading them
                // fully.
                byte[] bytes = stream.readNBytes(maximumBytes + 1);
                if (bytes.length > maximumBytes) throw new IOException("Documentation resource is too large");
                Download result = new Download(bytes, response.headers().firstValue("Content-Type").orElse(""), false);
                retain(uri, new Cached(result, response.headers().firstValue("ETag").orElse("")));
                return result;
            } catch (IOException ex) { throw new CompletionException(ex); }
        }).orTimeout(25, TimeUnit.SECONDS).whenComplete((download, error) -> {
            if (error != null && streamRef.get() != null) try {
                streamRef.get().close();
            } catch (IOException ignored) {
            }
        }).exceptionallyCompose(ex -> prev == null ? CompletableFuture.<Download>failedFuture(ex) : CompletableFuture.completedFuture(new Download(prev.download().bytes(), prev.download().contentType(), true)));
    }

    /**
     * synchronized so concurrent calls cannot interleave their eviction passes. Entries are
     * evicted in the map's iteration order, which can include the one just added, until at most 64
     * remain and they total at most 32 MiB.
     */
    private synchronized void retain(URI uri, Cached value) {
        cache.put(uri, value);
        long bytes = cache.values().stream().mapToLong(cached -> cached.download().bytes().length).sum();
        Iterator<Map.Entry<URI, Cached>> entries = cache.entrySet().iterator();
        while ((cache.size() > 64 || bytes > 32L * 1024 * 1024) && entries.hasNext()) {
            Map.Entry<URI, Cached> entry = entries.next();
            bytes -= entry.getValue().download().bytes().length;
            entries.remove();
        }
    }

    public static boolean isWebUri(URI uri) {
        // A host is required, so relative, file and other non-web URIs are refused.
        return uri != null && uri.getHost() != null && ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()));
    }
}
