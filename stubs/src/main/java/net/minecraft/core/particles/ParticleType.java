// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
