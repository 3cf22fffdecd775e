package com.solraro.gadgetsandgizmos.lib.namedevents;

/** A named event's activation, as a transport hands it to its receiver. */
public record NamedEvent(String name) {
}
