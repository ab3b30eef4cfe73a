package com.google.firebase.components;

import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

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
 * Component runtime. It keeps each component's provider in components, single-value components by
 * interface in lazyInstanceMap, and set components by interface in lazySetMap.
 */
public class l extends AbstractComponentContainer {
  /**
   * Returned by setOfProvider() for an interface that no set component provides.
   */
  private static final Provider<Set<Object>> EMPTY_PROVIDER = () -> Collections.emptySet();
  private final Map<Component<?>, Lazy<?>> components;
  private final Map<Class<?>, Lazy<?>> lazyInstanceMap;
  private final Map<Class<?>, Lazy<Set<?>>> lazySetMap;
  private final r eventBus;

  public l(Executor defaultExecutor, Iterable<ComponentRegistrar> registrars, Component<?>... components) {
    this.components = new HashMap();
    this.lazyInstanceMap = new HashMap();
    this.lazySetMap = new HashMap();
    this.eventBus = new r(defaultExecutor);
    List<Component<?>> componentsToAdd = new ArrayList();
    // The event bus is listed before any registrar's components, under r and the two
    // interfaces r implements, so other components can depend on it.
    componentsToAdd.add(Component.of(this.eventBus, r.class, Publisher.class, Subscriber.class));
    Iterator iterator = registrars.iterator();

    while(iterator.hasNext()) {
      ComponentRegistrar registrar = (ComponentRegistrar)iterator.next();
      componentsToAdd.addAll(registrar.getComponents());
    }

    // Explicit components go after all registrar components.
    Collections.addAll(componentsToAdd, components);
    CycleDetector.detect(componentsToAdd);
    iterator = componentsToAdd.iterator();

    while(iterator.hasNext()) {
      Component<?> component = (Component)iterator.next();
      // Since components is a HashMap, a component equal to an earlier one replaces that entry.
      this.components.put(component, new Lazy(() -> createInstance(this, component)));
    }

    // processInstanceComponents() must run first: it fills lazyInstanceMap and then checks
    // dependencies against it. processSetComponents() only fills lazySetMap.
    this.processInstanceComponents();
    this.processSetComponents();
  }

  // Creates the instance of a component through its factory
  static Object createInstance(l runtime, Component component) {
    return component.getFactory().create(new RestrictedComponentContainer(component, runtime));
  }

  // Collects the values of all given providers into an unmodifiable set
  static Set collectValues(Set providers) {
    // A HashSet, so equal values from different providers appear once. Every provider's get() is
    // still called.
    Set values = new HashSet();
    for (Lazy provider : (Set<Lazy>) providers) {
      values.add(provider.get());
    }
    return Collections.unmodifiableSet(values);
  }

  // Registers each value component under every interface it provides
  private void processInstanceComponents() {
    Iterator entryIterator = this.components.entrySet().iterator();

    while(entryIterator.hasNext()) {
      Map.Entry<Component<?>, Lazy<?>> entry = (Map.Entry)entryIterator.next();
      Component<?> component = entry.getKey();
      // Components whose isValue() is true go into lazyInstanceMap. All the others are collected as
      // sets in processSetComponents().
      if (component.isValue()) {
        Lazy<?> lazyProvider = entry.getValue();
        Iterator ifaceIterator = component.getProvidedInterfaces().iterator();

        while(ifaceIterator.hasNext()) {
          Class<?> iface = (Class)ifaceIterator.next();
          // If two components name the same interface, the one reached later in HashMap order
          // overwrites the earlier one.
          this.lazyInstanceMap.put(iface, lazyProvider);
        }
      }
    }
    // Runs only after every single-value interface is in lazyInstanceMap, so the outcome does not depend on
    // iteration order.
    this.validateDependencies();
  }

  // Groups the set components by interface and registers one provider per set
  private void processSetComponents() {
    Map<Class<?>, Set<Lazy<?>>> buckets = new HashMap<>();

    Iterator desiredIfaceIter;
    for(Iterator entryIterator = this.components.entrySet().iterator(); entryIterator.hasNext(); ) {
      Map.Entry<Component<?>, Lazy<?>> entry = (Map.Entry)entryIterator.next();
      Component<?> component = entry.getKey();
      if (!component.isValue()) {
        Lazy<?> lazyProvider = entry.getValue();

        for(desiredIfaceIter = component.getProvidedInterfaces().iterator(); desiredIfaceIter.hasNext(); ) {
          Class<?> clazz = (Class)desiredIfaceIter.next();
          if (!buckets.containsKey(clazz)) {
            buckets.put(clazz, new HashSet());
          }
          buckets.get(clazz).add(lazyProvider);
        }
      }
    }

    for(Iterator bucketIterator = buckets.entrySet().iterator(); bucketIterator.hasNext(); ) {
      Map.Entry<Class<?>, Set<Lazy<?>>> entrySet = (Map.Entry)bucketIterator.next();
      // One provider per interface, covering the whole bucket of component providers.
      this.lazySetMap.put(entrySet.getKey(), new Lazy(() -> collectValues(entrySet.getValue())));
    }

  }

  /**
   * Throws DependencyException for the first dependency with isRequired() true whose interface is
   * missing from lazyInstanceMap. Set
   * components never satisfy it.
   */
  private void validateDependencies() {
    Iterator entryIterator = this.components.keySet().iterator();

    while(entryIterator.hasNext()) {
      Component<?> component = (Component)entryIterator.next();
      Iterator dependencyIterator = component.getDependencies().iterator();

      while(dependencyIterator.hasNext()) {
        Dependency dependency = (Dependency)dependencyIterator.next();
        if (dependency.isRequired() && !this.lazyInstanceMap.containsKey(dependency.getInterface())) {
          throw new DependencyException(String.format("Unsatisfied dependency for component %s: %s", component, dependency.getInterface()));
        }
      }
    }

  }

  public void initializeEagerComponents(boolean publishInitialize) {
    Iterator entryIterator = this.components.entrySet().iterator();

    while(true) {
      while(entryIterator.hasNext()) {
        Map.Entry<Component<?>, Lazy<?>> entry = (Map.Entry)entryIterator.next();
        Component<?> component = entry.getKey();
        Lazy<?> provider = entry.getValue();
        // Reads as isAlwaysEager() || (isEagerInDefaultApp() && publishInitialize). Components with isEagerInDefaultApp() are fetched only when
        // publishInitialize is true.
        if (component.isAlwaysEager() || component.isEagerInDefaultApp() && publishInitialize) {
          provider.get();
        }
      }

      // Events published while the providers above ran were queued. This delivers them, and later
      // events are delivered immediately.
      this.eventBus.enablePublishingAndFlushPending();
      return;
    }
  }

  @Override
  public <T> Provider<T> getProvider(Class<T> anInterface) {
    Preconditions.checkNotNull(anInterface, "Null interface requested.");
    // Returns null for an interface no single-value component provides.
    return (Provider)this.lazyInstanceMap.get(anInterface);
  }

  @Override
  public <T> Provider<Set<T>> setOfProvider(Class<T> anInterface) {
    Provider<Set<T>> provider = (Provider)this.lazySetMap.get(anInterface);
    // Never null. With no set component for the interface, it falls back to EMPTY_PROVIDER.
    return (Provider) (provider != null ? provider : (Provider) EMPTY_PROVIDER);
  }
}
