package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Component runtime. It keeps each component's provider in a, single-value components by interface
 * in b, and set components by interface in c.
 */
public class l extends a_2 {
  /**
   * Returned by d() for an interface that no set component provides.
   */
  private static final b.a.b.f.a_2<Set<Object>> e = k.a();
  private final Map<d_2<?>, s<?>> a;
  private final Map<Class<?>, s<?>> b;
  private final Map<Class<?>, s<Set<?>>> c;
  private final r d;

  public l(Executor defaultExecutor, Iterable<h> registrars, d_2<?>... components) {
    this.a = new HashMap();
    this.b = new HashMap();
    this.c = new HashMap();
    this.d = new r(defaultExecutor);
    List<d_2<?>> componentsToAdd = new ArrayList();
    // The event object d is listed before any registrar's components, under r and the two
    // interfaces r implements, so other components can depend on it.
    componentsToAdd.add(d_2.a(this.d, r.class, b.a.b.e.d_2.class, b.a.b.e.c_2.class));
    Iterator iterator = registrars.iterator();

    while(iterator.hasNext()) {
      h registrar = (h)iterator.next();
      componentsToAdd.addAll(registrar.getComponents());
    }

    // Explicit components go after all registrar components.
    Collections.addAll(componentsToAdd, components);
    m.a(componentsToAdd);
    iterator = componentsToAdd.iterator();

    while(iterator.hasNext()) {
      d_2<?> component = (d_2)iterator.next();
      // Since a is a HashMap, a component equal to an earlier one replaces that entry.
      this.a.put(component, new s(i.a(this, component)));
    }

    // a() must run first: it fills b and then checks dependencies against b. b() only fills c.
    this.a();
    this.b();
  }

  // Creates the instance of a component through its factory
  static Object access$000(l runtime, d_2 component) {
    return component.b().a(new u(component, runtime));
  }

  // Collects the values of all given providers into an unmodifiable set
  static Set access$100(Set providers) {
    // A HashSet, so equal values from different providers appear once. Every provider's get() is
    // still called.
    Set values = new HashSet();
    for (s provider : (Set<s>) providers) {
      values.add(provider.get());
    }
    return Collections.unmodifiableSet(values);
  }

  // Registers each value component under every interface it provides
  private void a() {
    Iterator entryIterator = this.a.entrySet().iterator();

    while(entryIterator.hasNext()) {
      Map.Entry<d_2<?>, s<?>> entry = (Map.Entry)entryIterator.next();
      d_2<?> component = entry.getKey();
      // Components whose g() is true go into b. All the others are collected as sets in b().
      if (component.g()) {
        s<?> lazyProvider = entry.getValue();
        Iterator ifaceIterator = component.c().iterator();

        while(ifaceIterator.hasNext()) {
          Class<?> iface = (Class)ifaceIterator.next();
          // If two components name the same interface, the one reached later in HashMap order
          // overwrites the earlier one.
          this.b.put(iface, lazyProvider);
        }
      }
    }
    // Runs only after every single-value interface is in b, so the outcome does not depend on
    // iteration order.
    this.c();
  }

  // Groups the set components by interface and registers one provider per set
  private void b() {
    Map<Class<?>, Set<s<?>>> buckets = new HashMap<>();

    Iterator desiredIfaceIter;
    for(Iterator entryIterator = this.a.entrySet().iterator(); entryIterator.hasNext(); ) {
      Map.Entry<d_2<?>, s<?>> entry = (Map.Entry)entryIterator.next();
      d_2<?> component = entry.getKey();
      if (!component.g()) {
        s<?> lazyProvider = entry.getValue();

        for(desiredIfaceIter = component.c().iterator(); desiredIfaceIter.hasNext(); ) {
          Class<?> clazz = (Class)desiredIfaceIter.next();
          if (!buckets.containsKey(clazz)) {
            buckets.put(clazz, new HashSet());
          }
          buckets.get(clazz).add(lazyProvider);
        }
      }
    }

    for(Iterator bucketIterator = buckets.entrySet().iterator(); bucketIterator.hasNext(); ) {
      Map.Entry<Class<?>, Set<s<?>>> entrySet = (Map.Entry)bucketIterator.next();
      // One provider per interface, covering the whole bucket of component providers.
      this.c.put(entrySet.getKey(), new s(j.a(entrySet.getValue())));
    }

  }

  /**
   * Throws t for the first dependency with c() true whose interface is missing from b. Set
   * components never satisfy it.
   */
  private void c() {
    Iterator entryIterator = this.a.keySet().iterator();

    while(entryIterator.hasNext()) {
      d_2<?> component = (d_2)entryIterator.next();
      Iterator dependencyIterator = component.a().iterator();

      while(dependencyIterator.hasNext()) {
        n dependency = (n)dependencyIterator.next();
        if (dependency.c() && !this.b.containsKey(dependency.a())) {
          throw new t(String.format("Unsatisfied dependency for component %s: %s", component, dependency.a()));
        }
      }
    }

  }

  public void a(boolean publishInitialize) {
    Iterator entryIterator = this.a.entrySet().iterator();

    while(true) {
      while(entryIterator.hasNext()) {
        Map.Entry<d_2<?>, s<?>> entry = (Map.Entry)entryIterator.next();
        d_2<?> component = entry.getKey();
        s<?> provider = entry.getValue();
        // Reads as e() || (f() && publishInitialize). Components with f() are fetched only when
        // publishInitialize is true.
        if (component.e() || component.f() && publishInitialize) {
          provider.get();
        }
      }

      // Events published while the providers above ran were queued. This delivers them, and later
      // events are delivered immediately.
      this.d.a();
      return;
    }
  }

  @Override
  public <T> b.a.b.f.a_2<T> b(Class<T> anInterface) {
    com.google.android.gms.common.internal.t.a(anInterface, "Null interface requested.");
    // Returns null for an interface no single-value component provides.
    return (b.a.b.f.a_2)this.b.get(anInterface);
  }

  @Override
  public <T> b.a.b.f.a_2<Set<T>> d(Class<T> anInterface) {
    b.a.b.f.a_2<Set<T>> provider = (b.a.b.f.a_2)this.c.get(anInterface);
    // Never null. With no set component for the interface, it falls back to e.
    return (b.a.b.f.a_2) (provider != null ? provider : (b.a.b.f.a_2) e);
  }
}
