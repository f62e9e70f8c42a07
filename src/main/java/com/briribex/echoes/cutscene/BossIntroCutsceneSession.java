/*
 * Holds one player's boss intro cutscene state. The constructor fixes the player, spawn point,
 * camera pose and archivist yaw range in final fields. The public non-final fields start at Java
 * defaults (zero, false, null), and other code reads and changes them directly as the cutscene
 * advances. Nothing here checks their order or validity.
 */
package com.briribex.echoes.cutscene;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** State for one player's in-progress boss intro cutscene. Held in memory only. */
public final class BossIntroCutsceneSession {
    public final UUID playerId;
    public final GameType previousGameType;
    public final BlockPos bossSpawn;
    public final Vec3 camPos;
    public final float camYaw;
    public final float camPitch;
    public final float archivistStartYaw;
    public final float archivistEndYaw;
    public final Vec3 right;
    /**
     * Starts at zero, and no code in this class increments it.
     */
    public int age;
    public boolean finished;
    public boolean line1;
    public boolean line2;
    public boolean line3;
    public boolean echoesSpawned;
    public boolean echoesAwakened;
    /**
     * These ids and frameSupport stay null until they are assigned from outside.
     */
    public UUID archivistId;
    public UUID chronosphereFrameId;
    public BlockPos frameSupport;
    public UUID echoLeftId;
    public UUID echoRightId;

    public BossIntroCutsceneSession(
            UUID playerId,
            GameType previousGameType,
            BlockPos bossSpawn,
            Vec3 camPos,
            float camYaw,
            float camPitch,
            float archivistStartYaw,
            float archivistEndYaw,
            Vec3 right
    ) {
        this.playerId = playerId;
        this.previousGameType = previousGameType;
        // immutable() keeps the session from seeing later changes to a mutable BlockPos passed in;
        // Vec3 values are already immutable, so camPos and right are stored as given.
        this.bossSpawn = bossSpawn.immutable();
        this.camPos = camPos;
        this.camYaw = camYaw;
        this.camPitch = camPitch;
        this.archivistStartYaw = archivistStartYaw;
        this.archivistEndYaw = archivistEndYaw;
        this.right = right;
    }
}
