package net.minecraft.core.particles;

/** Stand-in for Minecraft's SimpleParticleType: a particle with no options beyond its name. */
public record SimpleParticleType(String name) implements ParticleOptions {
}
