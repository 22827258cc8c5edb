// Stand-in of Minecraft 1.20.1 for the Lumenite stand-in host: an ordered name-to-entry registry.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final Map<String, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public synchronized <V extends T> V register(String name, V entry) {
        byName.put(name, entry);
        keys.put(entry, new ResourceLocation(name));
        return entry;
    }

    public synchronized T get(String name) {
        return byName.get(name);
    }

    /** getKey */
    public synchronized ResourceLocation m_7981_(T entry) {
        // An unregistered entry gives null; vanilla's block registry is defaulted and gives
        // minecraft:air instead.
        return keys.get(entry);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return java.util.List.copyOf(byName.values()).iterator();
    }
}
