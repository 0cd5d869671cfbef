// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Changes to an item's default components: a value set, or a component removed (empty Optional). */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    private final Map<DataComponentType<?>, Optional<?>> changes;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) { this.changes = changes; }

    public static Builder builder() { return new Builder(); }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return Collections.unmodifiableMap(changes).entrySet(); }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.changes.equals(changes); }
    @Override public int hashCode() { return changes.hashCode(); }
    @Override public String toString() { return "DataComponentPatch" + changes; }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) { changes.put(type, Optional.of(value)); return this; }

        public <T> Builder remove(DataComponentType<T> type) { changes.put(type, Optional.empty()); return this; }

        public DataComponentPatch build() { return changes.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(changes)); }
    }
}
