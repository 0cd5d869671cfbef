// Stand-in for Minecraft's net.minecraft.sounds.SoundSource (host type): only what OmniControl calls.
package net.minecraft.sounds;

public enum SoundSource {
    PLAYERS
}
