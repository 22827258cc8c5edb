// Stand-in of Forge 47 for the Lumenite stand-in host: listeners take the events of the type their
// lambda declares.
package net.minecraftforge.eventbus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class IEventBus {
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Event>) listener);
    }

    public void post(Event event) {
        for (Consumer<Event> listener : listeners) {
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                // The lambda's bridge (a hidden frame) rejects events of another type before the
                // listener's body runs; a cast failing inside the body has frames of its own.
                if (!e.getStackTrace()[0].getClassName().equals(IEventBus.class.getName())) {
                    throw e;
                }
            }
        }
    }
}
