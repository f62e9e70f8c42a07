/*
 * Holds the mutable state of one cutscene run. It is created in start, then read and updated by
 * tickLevel and finish until the static reference is cleared.
 */
package com.briribex.echoes.cutscene;

import com.briribex.echoes.entity.ArchivistEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.state.BlockState;

final class GreatRewriteCutsceneSession {
    final ServerLevel venue;
    final ServerLevel overworld;
    final BlockPos origin;
    /**
     * Keyed by player UUID; tickLevel removes entries for players who go offline.
     */
    final Map<UUID, GreatRewriteCutsceneViewer> viewers = new HashMap<>();
    final Map<Long, BlockState> pendingBlocks;
    /**
     * Ticks since start, incremented once per venue tick.
     */
    int age;
    ArchivistEntity archivist;
    /**
     * Null until spawned; replaced if the frame dies and is respawned.
     */
    ItemFrame chronosphereFrame;
    BlockPos frameSupport;
    /**
     * Set once pendingBlocks has been applied, so it is never applied twice.
     */
    boolean worldApplied;

    GreatRewriteCutsceneSession(ServerLevel venue, ServerLevel overworld,
            BlockPos origin, Map<Long, BlockState> pendingBlocks) {
        this.venue = venue;
        this.overworld = overworld;
        this.origin = origin;
        this.pendingBlocks = pendingBlocks;
    }
}
