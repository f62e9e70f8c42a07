package com.briribex.echoes.cutscene;

import com.briribex.echoes.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Locations used by the cutscenes: the spawn point and a walled stage placed
 * far away from spawn.
 */
public final class CutsceneVenue {
    // Distance on both X and Z between world spawn and the stage.
    private static final int STAGE_OFFSET = 4096;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CutsceneVenue() {}

    /** The overworld. */
    public static ServerLevel level(MinecraftServer server) {
        return server.getLevel(Level.OVERWORLD);
    }

    /** World spawn, at surface height. */
    public static BlockPos safeSpawn(ServerLevel overworld) {
        BlockPos origin = Compat.spawnPos(overworld);
        // Loads the spawn chunk first so the heightmap query below reads that chunk's terrain.
        overworld.getChunk(origin.getX() >> 4, origin.getZ() >> 4);
        int rawY = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.getX(), origin.getZ());
        // Never go below the spawn height itself.
        int safeY = Math.max(origin.getY(), rawY);
        return new BlockPos(origin.getX(), safeY, origin.getZ());
    }

    /** The stage's origin: offset from spawn on X and Z, at the level's minimum height. */
    public static BlockPos stageOrigin(ServerLevel overworld) {
        BlockPos spawn = Compat.spawnPos(overworld);
        // Built from the raw spawn, not safeSpawn, so Y is always the level's minimum height. 4096
        // is a multiple of 16, so the stage sits at the same offset within its chunk as spawn
        // does.
        return new BlockPos(spawn.getX() + STAGE_OFFSET, overworld.getMinY(), spawn.getZ() + STAGE_OFFSET);
    }

    /** Rings the 17x17 stage with bedrock walls and places the stage — see {@link OpeningCutsceneStage}. */
    public static BlockPos prepareStage(ServerLevel overworld) {
        BlockPos origin = stageOrigin(overworld);
        // Load the chunks at both corners of the stage area.
        overworld.getChunk(origin.getX() >> 4, origin.getZ() >> 4);
        overworld.getChunk((origin.getX() + OpeningCutsceneStage.SIZE_X) >> 4,
                (origin.getZ() + OpeningCutsceneStage.SIZE_Z) >> 4);
        // Indices -1 and SIZE_X/SIZE_Z form the ring just outside the stage, so the walls enclose
        // the stage without covering it. Y runs 0..SIZE_Y inclusive, upward from the minimum
        // height.
        for (int x = -1; x <= OpeningCutsceneStage.SIZE_X; x++) {
            for (int z = -1; z <= OpeningCutsceneStage.SIZE_Z; z++) {
                if (x == -1 || x == OpeningCutsceneStage.SIZE_X || z == -1 || z == OpeningCutsceneStage.SIZE_Z) {
                    for (int y = 0; y <= OpeningCutsceneStage.SIZE_Y; y++) {
                        overworld.setBlock(origin.offset(x, y, z), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        // The stage is placed after the walls.
        OpeningCutsceneStage.place(overworld, origin);
        return origin.immutable();
    }
}
