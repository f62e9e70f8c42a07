package net.minecraft.world.level;

/** Stand-in for Minecraft's LevelAccessor: what Forge events hand out as "the level". */
public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();
}
