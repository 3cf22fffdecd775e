package com.solraro.gadgetsandgizmos.lib.namedevents;

/**
 * Marker interface for origins of named-event packets.
 */
public interface NamedEventPacketOrigin {
}
