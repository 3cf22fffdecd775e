/*
 * Fans out input events to subscribers. Each subscribe call returns a handle whose close removes
 * that receiver. publish builds one Event that every receiver shares and calls the receivers in
 * subscription order. Any RuntimeException a receiver throws goes to the error handler, and the
 * remaining receivers still run.
 */
package com.solraro.gadgetsandgizmos.lib.graph;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Dispatches input events to subscribers, passing receiver failures to an error handler.
 *
 * @param <V> value type carried by the events
 */
public final class GraphInputEvents<V> {
  /**
   * The copy-on-write list lets receivers subscribe or close during publish. The loop walks the
   * list as it was when publishing began.
   */
  private final CopyOnWriteArrayList<Consumer<Event<V>>> receivers = new CopyOnWriteArrayList<>();
  private final Consumer<RuntimeException> errors;

  public GraphInputEvents(Consumer<RuntimeException> errors) {
    this.errors = Objects.requireNonNull(errors);
  }

  public Subscription subscribe(Consumer<Event<V>> receiver) {
    Objects.requireNonNull(receiver);
    // Wrapping the receiver in a new lambda gives each subscription its own identity. Subscribing
    // the same receiver twice adds two entries, and closing one handle removes only its own entry.
    Consumer<Event<V>> subscribed = receiver::accept;
    receivers.add(subscribed);
    return new Subscription() {
      private boolean closed;
      // The closed flag makes repeated close calls do nothing.
      @Override public void close() { if (!closed) { closed = true; receivers.remove(subscribed); } }
    };
  }

  public void publish(String id, V value, UUID playerId) {
    // Skips building the Event when nobody is listening.
    if (receivers.isEmpty()) return;
    Event<V> evt = new Event<>(id, value, playerId);
    for (Consumer<Event<V>> receiver : receivers) {
      try { receiver.accept(evt); } catch (RuntimeException err) { errors.accept(err); }
    }
  }

  public interface Subscription extends AutoCloseable {
    @Override void close();
  }

  public record Event<V>(String id, V value, UUID playerId) {}
}
