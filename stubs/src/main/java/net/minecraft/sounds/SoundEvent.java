// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent (host type): only what OmniControl calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }
}
