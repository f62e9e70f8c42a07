/*
 * Creates an echo record for each tracked advancement the player has already completed that has no
 * record yet, and stops doing so once the story rewrite is marked done.
 */
package com.briribex.echoes.echo;

import com.briribex.echoes.story.StorySavedData;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Seeds echo history from advancements the player has already completed. */
public final class EchoBackfill {
    private EchoBackfill() {}

    public static void fromPlayer(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Story and echo data are both read from the overworld so all dimensions share one store;
        // the player's own level is used only if the server returns no overworld.
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = level;
        }
        StorySavedData story = StorySavedData.get(overworld);
        if (story.isRewriteDone()) {
            return;
        }

        EchoSavedData data = EchoSavedData.get(overworld);
        // Position, dimension and time are taken once, so every backfilled record gets the
        // player's current spot and the current overworld game time, not the moment the
        // advancement was earned.
        BlockPos pos = player.blockPosition().immutable();
        Identifier dim = level.dimension().identifier();
        long time = overworld.getGameTime();

        for (AdvancementHolder holder : level.getServer().getAdvancements().getAllAdvancements()) {
            if (!EchoAdvancements.shouldTrack(holder.id())) {
                continue;
            }
            String id = holder.id().toString();
            // Already-recorded identifiers are skipped, so calling this again adds no duplicates.
            if (data.hasRecord(id)) {
                continue;
            }
            AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
            if (!progress.isDone()) {
                continue;
            }
            // Path and gear are captured anew for each record, giving each its own list and item
            // copies.
            data.addRecord(new EchoSavedData.EchoRecord(
                id,
                pos,
                dim,
                time,
                EchoMovementBuffer.snapshotPath(player),
                EchoGear.capture(player)));
        }
    }
}
