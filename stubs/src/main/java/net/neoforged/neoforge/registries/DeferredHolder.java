// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder (host type): only what OmniControl calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** An entry a DeferredRegister will create; bound when its RegisterEvent fires. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    public boolean isBound() { return value != null; }

    @Override public T get() {
        if (value == null) throw new IllegalStateException("Registry object not present: " + id);
        return value;
    }

    void bind(T value) { this.value = value; }

    @Override public String toString() { return "DeferredHolder{" + id + "}"; }
}
