// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
