// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents (host type): only what OmniControl calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /**
     * A direct holder in this stub; the game's is a registry reference.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(event("block.note_block.bass"));
    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = event("block.amethyst_block.resonate");

    private SoundEvents() {}

    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
