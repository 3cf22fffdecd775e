/*
 * Holds the limits that script HTTP and websocket access must obey: whether local addresses may be
 * contacted, and the byte caps for HTTP transfers and websocket messages. The compact constructor
 * rejects out-of-range caps when the record is created. validate checks a URI before a connection
 * opens, first its form and then every address its host resolves to.
 */
package com.solraro.gadgetsandgizmos.lib.script;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * Address and transfer-size rules for script HTTP and websocket access.
 */
public record ScriptNetworkPolicy(boolean allowLocalConnections, int httpMaxTransferBytes, int websocketMaxMessageBytes) {
	/** Default transfer-size limit, in bytes. */
	public static final int DEFAULT_LIMIT = 1024 * 256;
	/** Maximum permitted transfer-size limit, in bytes. */
	public static final int MAX_LIMIT = 1024 * 1024 * 16;
	/** Default policy: no local addresses, symmetric transfer-size limits. */
	public static final ScriptNetworkPolicy DEFAULT = new ScriptNetworkPolicy(false, DEFAULT_LIMIT, DEFAULT_LIMIT);

	/**
	 * Rejects transfer-size limits outside 1 to {@link #MAX_LIMIT} bytes.
	 */
	public ScriptNetworkPolicy {
		// DEFAULT_LIMIT is 262144 bytes and MAX_LIMIT 16777216 bytes; both caps are checked
		// independently against the same range.
		if (httpMaxTransferBytes < 1 || httpMaxTransferBytes > MAX_LIMIT
				|| websocketMaxMessageBytes < 1 || websocketMaxMessageBytes > MAX_LIMIT)
			throw new IllegalArgumentException(
					"Network transfer limits must be between 1 and " + MAX_LIMIT + " bytes");
	}

	/**
	 * Rejects URLs with a wrong scheme, no host or user info, and hosts where
	 * any resolved address is unspecified, multicast or, unless allowed, local.
	 */
	public void validate(URI uri, boolean websocket) throws IOException {
		// The scheme compares case-insensitively, and the allowed pair depends on the websocket
		// flag: ws/wss or http/https. URIs with embedded user info are refused.
		if (uri.getScheme() == null
				|| !Set.of(websocket ? "ws" : "http", websocket ? "wss" : "https")
						.contains(uri.getScheme().toLowerCase(Locale.ROOT))
				|| uri.getHost() == null || uri.getUserInfo() != null)
			throw new IllegalArgumentException(websocket ? "Expected a WS or WSS URL" : "Expected an HTTP or HTTPS URL");
		// Resolution failure surfaces as UnknownHostException. Every resolved address must pass,
		// so a name resolving to one public and one loopback address is rejected.
		for (var address : InetAddress.getAllByName(uri.getHost())) {
			var bytes = address.getAddress();
			// Rejected even when local connections are allowed.
			if (address.isAnyLocalAddress() || address.isMulticastAddress())
				throw new IllegalArgumentException("Unspecified and multicast network addresses are unavailable");
			// The byte test catches IPv6 unique local addresses, the fc00::/7 range, which
			// InetAddress does not classify as site-local.
			if (!allowLocalConnections && (address.isLoopbackAddress() || address.isLinkLocalAddress()
					|| address.isSiteLocalAddress() || bytes.length == 16 && (bytes[0] & 0xFE) == 0xFC))
				throw new IllegalArgumentException("Local network connections are disabled; enable "
						+ "lua.network.allowLocalConnections in gadgetsngizmos-lua-server.toml");
		}
	}
}
