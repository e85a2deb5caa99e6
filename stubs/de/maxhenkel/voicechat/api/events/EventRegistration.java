// Stand-in for Simple Voice Chat's API (de.maxhenkel.voicechat.api): plain replacement so the mod runs without the voice chat mod.
package de.maxhenkel.voicechat.api.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistration {

    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> listener) {
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
    }

    // Hands the event to every listener registered for its class (called by the voice chat server).
    public void dispatch(Object event) {
        List<Consumer<Object>> list = listeners.getOrDefault(event.getClass(), new ArrayList<>());
        for (Consumer<Object> listener : list) {
            listener.accept(event);
        }
    }
}
