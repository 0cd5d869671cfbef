// Stand-in for Minecraft's net.minecraft.core.IdMap (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int DEFAULT = -1;

    int getId(T value);

    T byId(int id);

    int size();

    default T byIdOrThrow(int id) {
        T value = byId(id);
        if (value == null) throw new IllegalArgumentException("No value with id " + id);
        return value;
    }
}
