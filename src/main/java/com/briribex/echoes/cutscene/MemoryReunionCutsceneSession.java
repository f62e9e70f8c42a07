/*
 * Mutable per-player record of a reunion cutscene: the player and a game mode fixed by the
 * constructor, plus memory ids, a counter and flags that callers update directly.
 */
package com.briribex.echoes.cutscene;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.GameType;

public final class MemoryReunionCutsceneSession {
    public final UUID playerId;
    /**
     * Final, so it keeps the mode given at construction.
     */
    public final GameType previousGameType;
    /**
     * Starts empty; only the reference is final, so callers can add entries.
     */
    public final List<UUID> memoryIds = new ArrayList<>();
    public UUID lastMemoryId;
    public int age;
    public boolean finished;
    public boolean lanternGiven;
    public boolean messageShown;

    public MemoryReunionCutsceneSession(UUID playerId, GameType previousGameType) {
        this.playerId = playerId;
        this.previousGameType = previousGameType;
    }
}
