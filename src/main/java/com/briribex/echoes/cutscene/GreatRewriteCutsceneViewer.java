/*
 * Stores where a player stood, which way they faced and their game mode, along with an inventory
 * snapshot.
 */
package com.briribex.echoes.cutscene;

import com.briribex.echoes.story.GreatRewritePlayerSnapshot;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

final class GreatRewriteCutsceneViewer {
    final UUID id;
    final Vec3 returnPos;
    final float returnYRot;
    final float returnXRot;
    final GameType previousGameType;
    final GreatRewritePlayerSnapshot inventorySnap;

    /**
     * Reads the player's position, rotations and game mode once, so later movement does not change
     * the stored values.
     */
    GreatRewriteCutsceneViewer(ServerPlayer player, GreatRewritePlayerSnapshot snap) {
        this.id = player.getUUID();
        this.returnPos = player.position();
        this.returnYRot = player.getYRot();
        this.returnXRot = player.getXRot();
        this.previousGameType = player.gameMode.getGameModeForPlayer();
        this.inventorySnap = snap;
    }
}
