// Stand-in for Minecraft's net.minecraft.core.Holder (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    Stream<TagKey<T>> tags();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    /** A holder owned by a registry: its key and tags are read from the registry. */
    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final T value;

        Reference(MappedRegistry<T> owner, T value) { this.owner = owner; this.value = value; }

        @Override public T value() { return value; }

        @Override public boolean is(TagKey<T> tag) { return owner.isInTag(tag, value); }

        @Override public Stream<TagKey<T>> tags() { return owner.tagsOf(value); }

        @Override public String toString() { return "Reference{" + owner.getKeyOrNull(value) + "=" + value + "}"; }
    }
}
