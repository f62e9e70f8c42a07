package net.minecraft.core.particles;

/** Stand-in for Minecraft's ParticleTypes: the particle kinds this mod sends. */
public final class ParticleTypes {
    /**
     * These are plain objects that are never registered; Minecraft registers its particle types in
     * the particle type registry.
     */
    public static final SimpleParticleType ASH = new SimpleParticleType("ash");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType("damage_indicator");
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
    public static final SimpleParticleType EXPLOSION = new SimpleParticleType("explosion");
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
    public static final SimpleParticleType POOF = new SimpleParticleType("poof");
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");

    private ParticleTypes() {}
}
