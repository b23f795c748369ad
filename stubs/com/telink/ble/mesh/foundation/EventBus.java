// Stand-in for the Telink SIG-mesh SDK, which no registry serves: it simulates bulbs (see SimulatedBulb).
package com.telink.ble.mesh.foundation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Listeners by event type, plus listeners for every type; dispatch calls them in the order added. */
public class EventBus<T> {
    private final Map<T, List<EventListener<T>>> listeners = new HashMap<>();
    private final List<EventListener<T>> allTypes = new ArrayList<>();

    public void addEventListener(T type, EventListener<T> listener) {
        List<EventListener<T>> list = listeners.get(type);
        if (list == null) listeners.put(type, list = new ArrayList<>());
        if (!list.contains(listener)) list.add(listener);
    }

    /** Listens to events of every type. */
    public void addEventListener(EventListener<T> listener) {
        if (!allTypes.contains(listener)) allTypes.add(listener);
    }

    public void removeEventListener(T type, EventListener<T> listener) {
        List<EventListener<T>> list = listeners.get(type);
        if (list != null) list.remove(listener);
    }

    /** Removes the listener from every type. */
    public void removeEventListener(EventListener<T> listener) {
        allTypes.remove(listener);
        for (List<EventListener<T>> list : listeners.values()) list.remove(listener);
    }

    public void removeEventListeners() {
        listeners.clear();
        allTypes.clear();
    }

    public void dispatchEvent(Event<T> event) {
        List<EventListener<T>> targets = new ArrayList<>(allTypes);
        List<EventListener<T>> typed = listeners.get(event.getType());
        if (typed != null) targets.addAll(typed);
        for (EventListener<T> listener : targets) listener.performed(event);
    }
}
