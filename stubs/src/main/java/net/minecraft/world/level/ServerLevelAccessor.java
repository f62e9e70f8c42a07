package net.minecraft.world.level;

/** Stand-in for Minecraft's ServerLevelAccessor: a server-side level, as handed to Mob.finalizeSpawn. */
public interface ServerLevelAccessor extends LevelAccessor {
}
