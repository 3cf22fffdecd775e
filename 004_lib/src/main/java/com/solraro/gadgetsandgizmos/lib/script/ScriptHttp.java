/*
 * HTTP for scripts. A Request names the URL, method, a text body or raw body bytes, headers,
 * whether redirects are followed and a timeout in seconds; send checks the URL against the
 * network policy, runs the request on the shared client and completes with the status code, body
 * bytes and headers. Bodies larger than the policy's transfer limit fail the request.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.config.LuaNetworkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * send validates and builds the request, exchange sends it and follows redirects itself hop by
 * hop, and the response body is read under the policy's transfer limit.
 */
public final class ScriptHttp {
    /**
     * The shared client never follows redirects on its own, so that exchange can check each
     * redirect target against the network policy before sending to it.
     */
    private static final HttpClient DIRECT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    public record Request(String url, String method, String body, Map<String, String> headers, byte[] bytes,
                          boolean redirect, double timeout) {
        public Request {
            // With no method given, the request is GET when there is neither a text body nor
            // bytes, and POST otherwise. A given method is upper-cased.
            method = method == null || method.isBlank() ? (body == null && bytes == null ? "GET" : "POST")
                    : method.toUpperCase(Locale.ROOT);
            headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers == null ? Map.of() : headers));
        }

        /** The body to send: the raw bytes when given, else the text as UTF-8, else none. */
        public byte[] payload() {
            // Raw bytes win when both bytes and text are set.
            return bytes != null ? bytes : body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        }
    }

    public record Response(int code, byte[] bytes, Map<String, String> headers) {
        public Response {
            headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        }
    }

    private ScriptHttp() {
    }

    public static CompletableFuture<Response> send(Request request) {
        var policy = LuaNetworkConfig.policy();
        final HttpRequest http;
        try {
            URI uri = URI.create(request.url());
            policy.validate(uri, false);
            byte[] payload = request.payload();
            if (payload != null && payload.length > policy.httpMaxTransferBytes())
                throw new IllegalArgumentException("HTTP body exceeds " + policy.httpMaxTransferBytes() + " bytes");
            var builder = HttpRequest.newBuilder(uri).method(request.method(),
                    payload == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(payload));
            // Seconds become milliseconds rounded up, so 1.0005 becomes 1001 ms. A zero, negative,
            // NaN or infinite timeout sets none.
            if (request.timeout() > 0 && Double.isFinite(request.timeout()))
                builder.timeout(Duration.ofMillis((long) Math.ceil(request.timeout() * 1000)));
            request.headers().forEach(builder::header);
            http = builder.build();
        } catch (IOException | RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
        return exchange(http, request.redirect(), 0)
                .thenApply(response -> {
                    byte[] body;
                    try (InputStream in = response.body()) {
                        // Reads at most one byte past the limit, enough to tell an oversized body
                        // apart without reading all of it. With a 1000-byte limit a 1001-byte read
                        // fails the check below. The cap is kept within int because readNBytes
                        // takes an int.
                        body = in.readNBytes((int) Math.min(policy.httpMaxTransferBytes() + 1L, Integer.MAX_VALUE));
                    } catch (IOException error) {
                        throw new CompletionException(error);
                    }
                    if (body.length > policy.httpMaxTransferBytes())
                        throw new IllegalStateException("HTTP response exceeds " + policy.httpMaxTransferBytes() + " bytes");
                    Map<String, String> headers = new LinkedHashMap<>();
                    // A header with several values is joined into one string with ", ".
                    response.headers().map().forEach((name, values) -> headers.put(name, String.join(", ", values)));
                    return new Response(response.statusCode(), body, headers);
                });
    }

    private static CompletableFuture<HttpResponse<InputStream>> exchange(HttpRequest http, boolean redirect, int hops) {
        return DIRECT.sendAsync(http, HttpResponse.BodyHandlers.ofInputStream()).thenCompose(response -> {
            int code = response.statusCode();
            var location = response.headers().firstValue("Location");
            // Anything that is not a 301, 302, 303, 307 or 308 with a Location header, or any
            // reply when redirects are off, is returned as is, 3xx included.
            if (!redirect || location.isEmpty() || (code != 301 && code != 302 && code != 303 && code != 307 && code != 308))
                return CompletableFuture.completedFuture(response);
            try {
                URI next = http.uri().resolve(location.get());
                // A redirect from https down to http is not followed; the redirect response itself
                // is returned.
                if ("https".equalsIgnoreCase(http.uri().getScheme()) && "http".equalsIgnoreCase(next.getScheme()))
                    return CompletableFuture.completedFuture(response);
                // The body of the redirect response is closed before the next hop.
                response.body().close();
                // hops counts the redirects already followed. With the default limit of 5, the
                // sixth redirect fails the request.
                if (hops >= Integer.getInteger("jdk.httpclient.redirects.retrylimit", 5))
                    throw new IOException("Too many redirects");
                LuaNetworkConfig.policy().validate(next, false);
                // The copy keeps every header of the previous request, because the filter accepts
                // them all.
                var builder = HttpRequest.newBuilder(http, (name, value) -> true).uri(next);
                // A 303 always switches to GET, and a 301 or 302 does so for POST. A 307 or 308
                // keeps the method and body.
                if (code == 303 || (code != 307 && code != 308 && "POST".equals(http.method())))
                    builder.GET();
                return exchange(builder.build(), true, hops + 1);
            } catch (IOException | RuntimeException error) {
                return CompletableFuture.failedFuture(error);
            }
        });
    }

    /** Completes normally when the URL is an HTTP(S) URL the policy allows. */
    public static CompletableFuture<Void> check(String url) {
        // Validation runs asynchronously. An IOException is wrapped unchecked so that it completes
        // the future exceptionally.
        return CompletableFuture.runAsync(() -> {
            try {
                LuaNetworkConfig.policy().validate(URI.create(url), false);
            } catch (IOException error) {
                throw new java.io.UncheckedIOException(error);
            }
        });
    }
}
