/*
 * Defines a config spec with three values under lua.network and turns them into a
 * ScriptNetworkPolicy. The spec is built once in the static initializer. policy reads the current
 * values once the spec is loaded and otherwise returns ScriptNetworkPolicy.DEFAULT, so callers may
 * ask before loading finishes.
 */
package com.solraro.gadgetsandgizmos.lib.config;

import com.solraro.gadgetsandgizmos.lib.script.ScriptNetworkPolicy;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class LuaNetworkConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ALLOW_LOCAL_CONNECTIONS;
    public static final ModConfigSpec.IntValue HTTP_MAX_TRANSFER_BYTES;
    public static final ModConfigSpec.IntValue WEBSOCKET_MAX_MESSAGE_BYTES;

    static {
        var builder = new ModConfigSpec.Builder();
        // The comment attaches to the first pushed section; the two pushes nest every value under
        // lua.network, which is why pop(2) is needed before building.
        builder.comment("Server settings for LuaJ HTTP and WebSocket APIs. Native CC:Tweaked uses its own server configuration.")
                .push("lua")
                .push("network");
        // The translation keys follow the "gadgetsngizmos.configuration." pattern that
        // ConfigScreenLabels recognizes when that id is registered.
        ALLOW_LOCAL_CONNECTIONS = builder.comment(
                        "Allow HTTP/HTTPS and WS/WSS connections to localhost, loopback and private LAN addresses.",
                        "Disabled by default. Applies to all LuaJ nodes on this server."
                )
                .translation("gadgetsngizmos.configuration.lua.network.allowLocalConnections")
                .define("allowLocalConnections", false);

        HTTP_MAX_TRANSFER_BYTES = builder
                .comment("Maximum bytes in an HTTP request body or response body. Default: 256 KiB.")
                .translation("gadgetsngizmos.configuration.lua.network.httpMaxTransferBytes")
                .defineInRange("httpMaxTransferBytes", 262144,
                        1024, 16 * 1024 * 1024);

        WEBSOCKET_MAX_MESSAGE_BYTES = builder
                .comment("Maximum bytes in one incoming or outgoing WebSocket message, including all fragments. Default: 256 KiB.")
                .translation("gadgetsngizmos.configuration.lua.network.websocketMaxMessageBytes")
                .defineInRange("websocketMaxMessageBytes", 262144,
                        1024, 16 * 1024 * 1024);
        // Closes both lua and network so the built spec has balanced sections.
        builder.pop(2);
        SPEC = builder.build();
    }

    private LuaNetworkConfig() {}

    public static ScriptNetworkPolicy policy() {
        // Values are not read before the spec is loaded; the whole default policy is used instead.
        if (!SPEC.isLoaded()) return ScriptNetworkPolicy.DEFAULT;
        return new ScriptNetworkPolicy(
                ALLOW_LOCAL_CONNECTIONS.get(),
                HTTP_MAX_TRANSFER_BYTES.get(),
                WEBSOCKET_MAX_MESSAGE_BYTES.get()
        );
    }
}
