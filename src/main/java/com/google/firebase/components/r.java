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

class r implements b.a.b.e.d_2, b.a.b.e.c_2 {

  private final Map<Class<?>, ConcurrentHashMap<b.a.b.e.b_2<Object>, Executor>> a = new HashMap();
  private Queue<b.a.b.e.a_2<?>> b = new ArrayDeque();
  private final Executor c;

  r(Executor executor) {
    this.c = executor;
  }

  // Delivers an event to the handler held as the key of the entry
  static void access$000(Map.Entry entry, b.a.b.e.a_2 event) {
    ((b.a.b.e.b_2) entry.getKey()).a(event);
  }

  private synchronized Set<Map.Entry<b.a.b.e.b_2<Object>, Executor>> b(b.a.b.e.a_2<?> event) {
    ConcurrentHashMap<b.a.b.e.b_2<Object>, Executor> subscribers = this.a.get(event.b());
    return subscribers == null ? Collections.emptySet() : subscribers.entrySet();
  }

  // Stops queueing and delivers the events queued so far
  void a() {
    Queue<b.a.b.e.a_2<?>> pendingEvents;
    synchronized (this) {
      if (this.b != null) {
        pendingEvents = this.b;
        this.b = null;
      } else {
        pendingEvents = null;
      }
    }

    if (pendingEvents != null) {
      for (b.a.b.e.a_2<?> elem : pendingEvents) {
        this.a(elem);
      }
    }
  }

  public void a(b.a.b.e.a_2<?> event) {
    com.google.android.gms.common.internal.t.a(event);
    synchronized(this) {
      if (this.b != null) {
        this.b.add(event);
        return;
      }
    }

    Iterator subscriberIterator = this.b(event).iterator();

    while(subscriberIterator.hasNext()) {
      Map.Entry<b.a.b.e.b_2<Object>, Executor> entry = (Map.Entry)subscriberIterator.next();
      Executor e = entry.getValue();
      e.execute(q.a(entry, event));
    }
  }

  @Override
  public <T> void a(Class<T> type, b.a.b.e.b_2<? super T> handler) {
    this.a(type, this.c, handler);
  }

  @Override
  public synchronized <T> void a(Class<T> type, Executor executor, b.a.b.e.b_2<? super T> handler) {
    com.google.android.gms.common.internal.t.a(type);
    com.google.android.gms.common.internal.t.a(handler);
    com.google.android.gms.common.internal.t.a(executor);
    if (!this.a.containsKey(type)) {
      this.a.put(type, new ConcurrentHashMap());
    }

    this.a.get(type).put(handler, executor);
  }
}
