// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (host type): only what OmniControl calls.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla fluids, registered as minecraft:<name> (EMPTY, the registry's default, first). */
public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty", new Fluid() {});
    public static final Fluid WATER = register("water", new Fluid() {});
    public static final Fluid LAVA = register("lava", new Fluid() {});

    private static Fluid register(String name, Fluid fluid) {
        BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace(name), fluid);
        return fluid;
    }
}
