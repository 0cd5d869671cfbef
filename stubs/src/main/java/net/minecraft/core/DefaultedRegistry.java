// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}
