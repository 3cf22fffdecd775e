/*
 * A WebSocket a script holds. Messages arrive into a queue that the session polls; an Event
 * without a message tells that the socket closed, with the reason and code. connect opens a
 * socket for a Request after checking the URL against the network policy; messages larger than
 * the policy's WebSocket limit close the socket.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import com.solraro.gadgetsandgizmos.lib.config.LuaNetworkConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;

public interface ScriptWebSocket {
    record Request(String url, Map<String, String> headers, double timeout) {
        public Request {
            headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers == null ? Map.of() : headers));
        }
    }

    /** A received message, or (message null) the close of the socket with its reason and code. */
    record Event(byte[] message, boolean binary, String reason, int code) {}

    CompletionStage<?> send(byte[] data, boolean binary);

    /** The next received event, or null when none is waiting. */
    Event poll();

    void close();

    static CompletableFuture<ScriptWebSocket> connect(Request request) {
        var policy = LuaNetworkConfig.policy();
        URI uri;
        try {
            uri = URI.create(request.url());
            policy.validate(uri, true);
        } catch (IOException | RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
        var listener = new Listener(policy.websocketMaxMessageBytes());
        var builder = HttpClient.newHttpClient().newWebSocketBuilder();
        if (request.timeout() > 0 && Double.isFinite(request.timeout()))
            builder.connectTimeout(Duration.ofMillis((long) Math.ceil(request.timeout() * 1000)));
        request.headers().forEach(builder::header);
        return builder.buildAsync(uri, listener).thenApply(socket -> new ScriptWebSocket() {
            @Override
            public CompletionStage<?> send(byte[] data, boolean binary) {
                return binary ? socket.sendBinary(ByteBuffer.wrap(data), true)
                        : socket.sendText(new String(data, StandardCharsets.UTF_8), true);
            }

            @Override
            public Event poll() {
                return listener.events.poll();
            }

            @Override
            public void close() {
                socket.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(ignored -> null);
                socket.abort();
            }
        });
    }

    /** Collects message parts into whole messages and records the close. */
    final class Listener implements WebSocket.Listener {
        private final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private final int limit;

        private Listener(int limit) {
            this.limit = limit;
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            return part(socket, data.toString().getBytes(StandardCharsets.UTF_8), false, last);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            return part(socket, bytes, true, last);
        }

        private CompletionStage<?> part(WebSocket socket, byte[] bytes, boolean binary, boolean last) {
            pending.writeBytes(bytes);
            if (pending.size() > limit) {
                pending.reset();
                events.add(new Event(null, binary, "Message exceeds " + limit + " bytes", 1009));
                socket.abort();
                return null;
            }
            if (last) {
                events.add(new Event(pending.toByteArray(), binary, "", 0));
                pending.reset();
            }
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
            events.add(new Event(null, false, reason, code));
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            events.add(new Event(null, false, String.valueOf(error.getMessage()), 1006));
        }
    }
}
