// Stand-in for Minecraft's net.minecraft.core.IdMapper (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Numbers values in the order they are added (Block.BLOCK_STATE_REGISTRY numbers every block state). */
public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public IdMapper() {}

    public void addMapping(T value, int id) {
        ids.put(value, id);
        while (byId.size() <= id) byId.add(null);
        byId.set(id, value);
    }

    public void add(T value) {
        if (!ids.containsKey(value)) addMapping(value, byId.size());
    }

    @Override public int getId(T value) { return ids.getOrDefault(value, DEFAULT); }

    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    public boolean contains(int id) { return byId(id) != null; }

    @Override public int size() { return ids.size(); }

    @Override public Iterator<T> iterator() { return byId.stream().filter(Objects::nonNull).iterator(); }
}
