package com.google.firebase.components;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class r implements com.google.firebase.events.Publisher, com.google.firebase.events.Subscriber {

  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor>> handlerMap = new HashMap();
  private Queue<com.google.firebase.events.Event<?>> pendingEvents = new ArrayDeque();
  private final Executor defaultExecutor;

  r(Executor executor) {
    this.defaultExecutor = executor;
  }

  // Delivers an event to the handler held as the key of the entry
  static void deliver(Map.Entry entry, com.google.firebase.events.Event event) {
    ((com.google.firebase.events.EventHandler) entry.getKey()).handle(event);
  }

  private synchronized Set<Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor>> getHandlers(com.google.firebase.events.Event<?> event) {
    ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor> subscribers = this.handlerMap.get(event.getType());
    return subscribers == null ? Collections.emptySet() : subscribers.entrySet();
  }

  // Stops queueing and delivers the events queued so far
  void enablePublishingAndFlushPending() {
    Queue<com.google.firebase.events.Event<?>> pendingEvents;
    synchronized (this) {
      if (this.pendingEvents != null) {
        pendingEvents = this.pendingEvents;
        this.pendingEvents = null;
      } else {
        pendingEvents = null;
      }
    }

    if (pendingEvents != null) {
      for (com.google.firebase.events.Event<?> elem : pendingEvents) {
        this.publish(elem);
      }
    }
  }

  public void publish(com.google.firebase.events.Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized(this) {
      if (this.pendingEvents != null) {
        this.pendingEvents.add(event);
        return;
      }
    }

    Iterator subscriberIterator = this.getHandlers(event).iterator();

    while(subscriberIterator.hasNext()) {
      Map.Entry<com.google.firebase.events.EventHandler<Object>, Executor> entry = (Map.Entry)subscriberIterator.next();
      entry.getValue().execute(() -> deliver(entry, event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
    this.subscribe(type, this.defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void subscribe(Class<T> type, Executor executor, com.google.firebase.events.EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!this.handlerMap.containsKey(type)) {
      this.handlerMap.put(type, new ConcurrentHashMap());
    }

    this.handlerMap.get(type).put((com.google.firebase.events.EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, com.google.firebase.events.EventHandler<? super T> handler) {
    ConcurrentHashMap<com.google.firebase.events.EventHandler<Object>, Executor> handlers = this.handlerMap.get(type);
    if (handlers != null) {
      handlers.remove(handler);
    }
  }
}
