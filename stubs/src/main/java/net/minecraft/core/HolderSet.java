// Stand-in for Minecraft's net.minecraft.core.HolderSet (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    boolean contains(Holder<T> holder);

    /** A tag's entries. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        public Named(TagKey<T> key, List<Holder<T>> contents) { this.key = key; this.contents = List.copyOf(contents); }

        public TagKey<T> key() { return key; }
        @Override public Stream<Holder<T>> stream() { return contents.stream(); }
        @Override public int size() { return contents.size(); }
        /**
         * Matches by value identity; the game asks holder.is(key) instead, so there a direct
         * holder never counts.
         */
        @Override public boolean contains(Holder<T> holder) {
            return contents.stream().anyMatch(h -> h.value() == holder.value());
        }
        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }
}
