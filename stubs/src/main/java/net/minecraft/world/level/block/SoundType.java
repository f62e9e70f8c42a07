package net.minecraft.world.level.block;

/** Stand-in for Minecraft's SoundType: the sound set of a block (only the one this mod names). */
public final class SoundType {
    public static final SoundType GLASS = new SoundType();

    private SoundType() {}
}
