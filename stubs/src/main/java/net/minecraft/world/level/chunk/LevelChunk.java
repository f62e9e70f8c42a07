package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

/** Stand-in for Minecraft's LevelChunk: a loaded chunk (its blocks live in the level's map). */
public class LevelChunk extends ChunkAccess {
    public LevelChunk(ChunkPos pos) {
        super(pos);
    }
}
