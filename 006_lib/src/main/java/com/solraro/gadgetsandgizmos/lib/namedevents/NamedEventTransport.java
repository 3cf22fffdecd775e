package com.solraro.gadgetsandgizmos.lib.namedevents;

/**
 * Receiver for a named-event activation.
 */
@FunctionalInterface
public interface NamedEventTransport {
    /**
     * Receives the event.
     *
     * @param event the named event
     */
    void receive(NamedEvent event);
}
