/*
 * Holds one player's ending-cutscene state in two groups. The constructor sets a fixed camera
 * placement and the game mode to restore. Counters, flags and entity references are left
 * package-private and non-final so code in this package can update them while the scene runs.
 */
package com.briribex.echoes.cutscene;

import com.briribex.echoes.entity.ArchivistEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Mutable per-run state for one ending cutscene.
 */
public final class EndingCutsceneSession {
    final UUID playerId;
    final boolean historyReclaimed;
    final GameType previousGameType;
    final Vec3 camPos;
    final float camYaw;
    final float camPitch;
    final Vec3 forward;

    /**
     * The constructor does not set these, so the counter starts at 0 and both flags start false.
     */
    int age;
    boolean creditsStarted;
    boolean finished;

    /**
     * These start as null references, zero and false until something assigns them.
     */
    ArchivistEntity archivist;
    double stagger;
    ItemFrame chronosphereFrame;
    BlockPos frameSupport;
    ItemEntity groundDrop;
    boolean droppedSphere;
    boolean giftGiven;

    EndingCutsceneSession(UUID playerId, boolean historyReclaimed, GameType previousGameType,
                          Vec3 camPos, float camYaw, float camPitch, Vec3 forward) {
        this.playerId = playerId;
        this.historyReclaimed = historyReclaimed;
        this.previousGameType = previousGameType;
        this.camPos = camPos;
        this.camYaw = camYaw;
        this.camPitch = camPitch;
        this.forward = forward;
    }
}
