package net.minecraft.core.particles;

/** Stand-in for Minecraft's ParticleOptions: what a particle burst looks like. */
public interface ParticleOptions {
}
