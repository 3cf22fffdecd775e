/*
 * What a script session asks of the thing running it (a block entity, a preview, a bridge): its
 * devices and device calls, events, files, clocks and position, rednet, print output, terminal
 * frames, network access and extra Lua APIs. Every method has a default, so a host overrides only
 * what it offers: no devices, no events, no file storage, zero clocks, output dropped, and network
 * access through ScriptHttp and ScriptWebSocket under the configured network policy.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface ScriptHost {
    /** Called when the session (re)starts its interpreter. */
    default void reset() {
    }

    /** Extra APIs; the session waits for this before the script's first resume. */
    default CompletionStage<ScriptEnvironment> environment() {
        return CompletableFuture.completedFuture(ScriptEnvironment.EMPTY);
    }

    /** Called once per session tick, before events are polled. */
    default void tick() {
    }

    default List<ScriptDevice> devices() {
        return List.of();
    }

    /** The devices, leaving out those that share a reference with devices offered natively. */
    default List<ScriptDevice> devices(Set<String> nativeReferences) {
        return devices();
    }

    /** Calls a device method at once; unknown devices throw. */
    default Object[] call(String name, String method, List<Object> args) throws Exception {
        throw new ScriptException("Peripheral is unavailable: " + name);
    }

    /** Calls a device method; by default through call, completing with its result or failure. */
    default CompletionStage<Object[]> callAsync(String name, String method, List<Object> args) {
        try {
            Object[] result = call(name, method, args);
            return CompletableFuture.completedFuture(result == null ? new Object[0] : result);
        } catch (Exception error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    /** Whether the device is a ComputerCraft peripheral reached natively. */
    default boolean nativePeripheral(String name) {
        return false;
    }

    /** The next event for the script (name first), or null. */
    default Object[] pollEvent() {
        return null;
    }

    /** The script's file storage, or null when it has none. */
    default ScriptFileStorage fileStorage() {
        return null;
    }

    default long ticks() {
        return 0;
    }

    default long dayTicks() {
        return 0;
    }

    default double[] position() {
        return new double[] {0, 0, 0};
    }

    /** Sends a rednet message from the session (recipient null for a broadcast). */
    default void transmit(UUID session, int sender, Integer recipient, String protocol, Object data) {
    }

    /** Text the script printed. */
    default void output(String text) {
    }

    /** A changed display frame, or null when the display went away. */
    default void terminal(String name, ScriptTerminal frame) {
    }

    /** The size in cells of a named display, or null when unknown. */
    default int[] terminalSize(String name) {
        return null;
    }

    default CompletionStage<ScriptHttp.Response> request(ScriptHttp.Request req) {
        return ScriptHttp.send(req);
    }

    default CompletionStage<Void> checkUrl(String url) {
        return ScriptHttp.check(url);
    }

    default CompletionStage<ScriptWebSocket> websocket(ScriptWebSocket.Request req) {
        return ScriptWebSocket.connect(req);
    }

    /** A text resource (a ROM file) by path, or null when missing. */
    default String resource(String path) {
        return null;
    }

    default void close() {
    }
}
