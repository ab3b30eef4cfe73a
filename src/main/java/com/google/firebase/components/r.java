package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class r implements Publisher, Subscriber {

  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap();
  private Queue<Event<?>> pendingEvents = new ArrayDeque();
  private final Executor defaultExecutor;

  r(Executor executor) {
    this.defaultExecutor = executor;
  }

  // Delivers an event to the handler held as the key of the entry
  static void deliver(Map.Entry entry, Event event) {
    ((EventHandler) entry.getKey()).handle(event);
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    ConcurrentHashMap<EventHandler<Object>, Executor> subscribers = this.handlerMap.get(event.getType());
    return subscribers == null ? Collections.emptySet() : subscribers.entrySet();
  }

  // Stops queueing and delivers the events queued so far
  void enablePublishingAndFlushPending() {
    Queue<Event<?>> pendingEvents;
    synchronized (this) {
      if (this.pendingEvents != null) {
        pendingEvents = this.pendingEvents;
        this.pendingEvents = null;
      } else {
        pendingEvents = null;
      }
    }

    if (pendingEvents != null) {
      for (Event<?> elem : pendingEvents) {
        this.publish(elem);
      }
    }
  }

  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized(this) {
      if (this.pendingEvents != null) {
        this.pendingEvents.add(event);
        return;
      }
    }

    Iterator subscriberIterator = this.getHandlers(event).iterator();

    while(subscriberIterator.hasNext()) {
      Map.Entry<EventHandler<Object>, Executor> entry = (Map.Entry)subscriberIterator.next();
      entry.getValue().execute(() -> deliver(entry, event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    this.subscribe(type, this.defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!this.handlerMap.containsKey(type)) {
      this.handlerMap.put(type, new ConcurrentHashMap());
    }

    this.handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlerMap.get(type);
    if (handlers != null) {
      handlers.remove(handler);
    }
  }
}
