// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (host type): only what OmniControl calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** A kind of fluid (an entry of BuiltInRegistries.FLUID). */
public abstract class Fluid {
    private final Holder.Reference<Fluid> builtInRegistryHolder = BuiltInRegistries.FLUID.createIntrusiveHolder(this);

    protected Fluid() {}

    public Holder.Reference<Fluid> builtInRegistryHolder() { return builtInRegistryHolder; }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(this);
        return "Fluid{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
