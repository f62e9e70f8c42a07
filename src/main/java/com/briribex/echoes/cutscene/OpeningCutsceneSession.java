/*
 * Holds one player's opening-cutscene state: final fields fixed at construction record the origin,
 * the return position and yaw and the previous game type, while the other fields stay mutable.
 */
package com.briribex.echoes.cutscene;

import com.briribex.echoes.entity.ArchivistEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

final class OpeningCutsceneSession {
    final UUID playerId;
    final BlockPos origin;
    final BlockPos returnPos;
    final float returnYRot;
    final GameType previousGameType;
    int age;
    ArchivistEntity archivist;
    boolean touching;

    /**
     * Leaves age at zero, archivist null and touching false.
     */
    OpeningCutsceneSession(UUID playerId, BlockPos origin, BlockPos returnPos, float returnYRot,
                           GameType previousGameType) {
        this.playerId = playerId;
        this.origin = origin;
        this.returnPos = returnPos;
        this.returnYRot = returnYRot;
        this.previousGameType = previousGameType;
    }
}
