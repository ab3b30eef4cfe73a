/*
 * Builds `l` objects from Firebase `Component` definitions and checks how they are combined,
 * created and wired to events. Deferred work never runs on its own: tasks given to `queue::add` or
 * to a test's own list are only stored, and `runAll` runs them. Each test therefore chooses the
 * moment that delivery happens. `log` collects factory calls and event payloads in order, so the
 * assertions can check both how many times something ran and in what sequence.
 */
package com.obledor.fishingplan;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.DependencyException;
import com.google.firebase.components.l;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ComponentRuntimeTest {

    /**
     * Empty type used as a dependency key and as an instance whose identity can be checked with
     * `assertSame`.
     */
    static class Config { }

    /**
     * Tasks stored by the `queue::add` executor. Subscribers registered without their own executor
     * deliver through it, which is why the "default" entries appear only after `runAll(queue)`.
     */
    private final List<Runnable> queue = new ArrayList<>();
    /**
     * Shared across all steps of a test; factories and event handlers both append to it, so its
     * order shows which ran first.
     */
    private final List<String> log = new ArrayList<>();

    private l runtime(Component<?>... components) {
        return new l(queue::add, Collections.emptyList(), components);
    }

    /**
     * Runs the tasks in insertion order, then clears the list so a later call does not replay
     * them. A task that added to the same `ArrayList` while this loop runs would make the iterator
     * throw `ConcurrentModificationException`.
     */
    private void runAll(List<Runnable> tasks) {
        for (Runnable task : tasks) task.run();
        tasks.clear();
    }

    /**
     * Returns its argument, so a factory lambda can log the call and produce its instance in one
     * expression.
     */
    private String record(String value) {
        log.add(value);
        return value;
    }

    @Test
    public void registrarAndExplicitComponentsAreJoined() {
        // The registrar contributes an always-eager `List` component that requires `Config`, takes
        // the set of `Object` and publishes `String`, plus the set item "a".
        ComponentRegistrar registrar = () -> Arrays.asList(
                Component.builder(List.class).add(Dependency.required(Config.class))
                        .add(Dependency.setOf(Object.class)).publishes(String.class).alwaysEager()
                        .factory(c -> {
                            // Publishes while the component is being built. The subscriber below
                            // uses the `own` list as its executor, so the payload reaches `log`
                            // only when `own` is run.
                            c.get(Publisher.class).publish(new Event<>(String.class, "engine up"));
                            return Arrays.asList(c.get(Config.class), c.setOf(Object.class));
                        }).build(),
                Component.intoSet("a", Object.class));
        Config config = new Config();
        // "b" is passed directly while "a" comes from the registrar; the assertion on the set
        // expects both of them.
        l runtime = new l(queue::add, Collections.singletonList(registrar),
                Component.of(config, Config.class), Component.intoSet("b", Object.class));
        List<Runnable> own = new ArrayList<>();
        runtime.get(Subscriber.class).subscribe(String.class, own::add, e -> log.add(e.getPayload()));

        runtime.initializeEagerComponents(false);
        // Still empty, because the eager factory's event is waiting in `own`.
        assertTrue(log.isEmpty());
        runAll(own);
        assertEquals(Arrays.asList("engine up"), log);
        List<?> engine = runtime.get(List.class);
        // Both calls must return the same instance, so the factory runs once.
        assertSame(engine, runtime.get(List.class));
        assertSame(config, engine.get(0));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), engine.get(1));
        // `Config` was added with `Component.of`, not `intoSet`, so it adds nothing to
        // `setOf(Config.class)`.
        assertTrue(runtime.setOf(Config.class).isEmpty());
    }

    @Test
    public void missingRequiredDependencyFailsOptionalOneIsNull() {
        // No component provides `Config`, so construction itself must throw, before any `get`.
        assertThrows(DependencyException.class, () -> runtime(Component.builder(String.class)
                .add(Dependency.required(Config.class)).factory(c -> null).build()));
        // A set contribution of `Config` does not satisfy a required plain `Config`.
        assertThrows(DependencyException.class, () -> runtime(Component.intoSet(new Config(), Config.class),
                Component.builder(List.class).add(Dependency.required(Config.class)).factory(c -> null).build()));

        l runtime = runtime(Component.builder(String.class).add(Dependency.optional(Config.class))
                .factory(c -> String.valueOf(c.get(Config.class))).build());
        // The optional dependency resolves to null, and `String.valueOf` on a null object yields
        // "null".
        assertEquals("null", runtime.get(String.class));
    }

    @Test
    public void eagerComponentsStartAtInitializationLazyOnesOnFirstUse() {
        l runtime = runtime(
                Component.builder(String.class).alwaysEager().factory(c -> record("always")).build(),
                Component.builder(CharSequence.class).eagerInDefaultApp().factory(c -> record("default app")).build(),
                Component.builder(Object.class).factory(c -> record("lazy")).build());
        // With false, only the `alwaysEager` component is built.
        runtime.initializeEagerComponents(false);
        assertEquals(Arrays.asList("always"), log);
        // True also builds the `eagerInDefaultApp` component, and "always" is not logged a second
        // time.
        runtime.initializeEagerComponents(true);
        assertEquals(Arrays.asList("always", "default app"), log);
        runtime.get(Object.class);
        // The second `get` adds no entry: the lazy factory ran on first use only.
        runtime.get(Object.class);
        assertEquals(Arrays.asList("always", "default app", "lazy"), log);
    }

    @Test
    public void eventsQueueUntilEnabledThenReachSubscribersOnTheirExecutors() {
        l runtime = runtime();
        Publisher publisher = runtime.get(Publisher.class);
        Subscriber subscriber = runtime.get(Subscriber.class);
        List<Runnable> own = new ArrayList<>();
        EventHandler<String> onOwn = e -> log.add("own " + e.getPayload());
        subscriber.subscribe(String.class, e -> log.add("default " + e.getPayload()));
        subscriber.subscribe(String.class, own::add, onOwn);

        // Published before initialization, so nothing reaches either executor yet.
        publisher.publish(new Event<>(String.class, "1"));
        publisher.publish(new Event<>(String.class, "2"));
        assertTrue(queue.isEmpty() && own.isEmpty());
        runtime.initializeEagerComponents(false);
        runAll(own);
        // The `own` handler's entries come first only because `own` is run first. Within each
        // executor, payloads keep publish order.
        assertEquals(Arrays.asList("own 1", "own 2"), log);
        runAll(queue);
        assertEquals(Arrays.asList("own 1", "own 2", "default 1", "default 2"), log);

        // Removes only `onOwn`; the default-executor subscriber stays.
        subscriber.unsubscribe(String.class, onOwn);
        publisher.publish(new Event<>(String.class, "3"));
        // No handler listens for `Integer`, so only "3" is delivered.
        publisher.publish(new Event<>(Integer.class, 4));
        assertTrue(own.isEmpty());
        runAll(queue);
        assertEquals(Arrays.asList("own 1", "own 2", "default 1", "default 2", "default 3"), log);
    }
}
