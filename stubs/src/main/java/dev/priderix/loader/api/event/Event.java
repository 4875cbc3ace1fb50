// Stand-in for the Heldix Loader's Event: a list of listeners plus an invoker that calls them in order.
package dev.priderix.loader.api.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * One event. Listeners are called in registration order by {@link #invoker()}; an exception from a
 * listener propagates to whoever fires the event (the later listeners are then skipped).
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** combiner builds the invoker from the live listener list. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** Calls every listener in registration order; listeners registered meanwhile are included next time. */
    public T invoker() {
        return invoker;
    }

}
