// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes (host type): only what OmniControl calls.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");

    private ParticleTypes() {}
}
