// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType (host type): only what OmniControl calls.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) { this.name = name; }

    @Override public SimpleParticleType getType() { return this; }

    @Override public String toString() { return "minecraft:" + name; }
}
