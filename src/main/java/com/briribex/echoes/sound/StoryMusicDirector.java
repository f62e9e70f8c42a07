/*
 * Picks one music cue per player from a fixed priority of cutscene, combat, proximity and
 * story-progress checks, and pushes it to the client through ModNetworking. tick runs the periodic
 * refresh for all online players. sync gives an immediate update, which markOpeningHold uses. The
 * opening hold is kept as an absolute game-time deadline in the player's persistent data, so the
 * only static state is the shared tick counter.
 */
package com.briribex.echoes.sound;

import com.briribex.echoes.cutscene.BossIntroCutscene;
import com.briribex.echoes.cutscene.EndingCutscene;
import com.briribex.echoes.cutscene.GreatRewriteCutscene;
import com.briribex.echoes.cutscene.MemoryReunionCutscene;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.entity.ArchivistEntity;
import com.briribex.echoes.network.ModNetworking;
import com.briribex.echoes.story.EchoMerchantStand;
import com.briribex.echoes.story.EchoSurvivorTags;
import com.briribex.echoes.story.StorySavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Decides which story music cue each player should hear and sends it to
 * the client once per second.
 */
public final class StoryMusicDirector {
    private static final double MERCHANT_RANGE = 22.0;
    private static final double BOSS_RANGE = 48.0;

    public static final int OPENING_HOLD_TICKS = 20 * 10; // 10s
    public static final String OPENING_HOLD_TAG = "RewrittenOpeningMusicUntil";

    private static int ticker;

    private StoryMusicDirector() {}

    public static void tick(ServerLevel overworld) {
        if (overworld.dimension() != Level.OVERWORLD) return;
        // The counter is pre-incremented, so calls 1 to 19 return early and the 20th resets it and
        // syncs. That is about once per second at 20 ticks per second. Only overworld calls reach
        // this counter.
        if (++ticker < 20) return;
        ticker = 0;
        for (ServerPlayer player : overworld.getServer().getPlayerList().getPlayers()) {
            sync(player);
        }
    }

    public static void sync(ServerPlayer player) {
        ModNetworking.setMusicCue(player, resolve(player));
    }

    /** Force the opening cue for a short while. */
    public static void markOpeningHold(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        var pd = player.getPersistentData();
        // Stores a deadline rather than a countdown: at game time 1000 this writes 1200, and
        // openingHoldActive stays true until game time reaches 1200.
        pd.putLong(OPENING_HOLD_TAG, level.getGameTime() + OPENING_HOLD_TICKS);
        sync(player);
    }

    /**
     * The first matching check wins, so a memory reunion outranks the ending, boss music outranks
     * the opening, and the merchant cue outranks archive and story cues. Every cutscene check
     * except the great rewrite is keyed by the player's UUID.
     */
    public static StoryMusicCue resolve(ServerPlayer player) {
        if (MemoryReunionCutscene.isActive(player.getUUID())) return StoryMusicCue.SECRET_ENDING;
        if (EndingCutscene.isActive(player.getUUID())) return StoryMusicCue.BOSS_CREDITS;
        if (BossIntroCutscene.isActive(player.getUUID()) || fightingArchivist(player)) {
            return StoryMusicCue.BOSS_CREDITS;
        }
        if (OpeningCutscene.isActive(player.getUUID()) || openingHoldActive(player)) {
            return StoryMusicCue.OPENING;
        }
        if (GreatRewriteCutscene.isActive()) return StoryMusicCue.POST_REWRITE;
        if (nearEchoMerchant(player)) return StoryMusicCue.MERCHANT;

        // Story progress is read from the overworld's saved data. The player's own level is used
        // only when no overworld is returned, and SILENCE only when neither exists.
        ServerLevel level = player.level().getServer().getLevel(Level.OVERWORLD);
        if (level == null && player.level() instanceof ServerLevel sl) level = sl;
        if (level == null) return StoryMusicCue.SILENCE;
        StorySavedData data = StorySavedData.get(level);
        if (data.isRewriteDone() && data.isInsideArchive(player.position())) {
            return StoryMusicCue.ARCHIVE;
        }
        if (data.isRewriteDone()) return StoryMusicCue.POST_REWRITE;
        return StoryMusicCue.ACT_I;
    }

    private static boolean openingHoldActive(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        // A missing tag reads as 0, which is not greater than a game time of zero or more, so
        // players without a hold get no opening cue from this check.
        long until = player.getPersistentData().getLongOr(OPENING_HOLD_TAG, 0L);
        return until > level.getGameTime();
    }

    private static boolean nearEchoMerchant(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        Villager merchant = EchoMerchantStand.findNearestMerchant(level, player.blockPosition());
        if (merchant == null || !EchoSurvivorTags.isMerchant(merchant)) return false;
        // Compares squared distances, so 22 blocks becomes 484, avoiding a square root.
        return merchant.distanceToSqr(player) <= MERCHANT_RANGE * MERCHANT_RANGE;
    }

    private static boolean fightingArchivist(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        // The box grows 48 blocks on every side, so this is a cube test and corner hits can be
        // farther than 48 blocks in straight-line distance. Archivists that are cutscene props do
        // not count.
        AABB box = player.getBoundingBox().inflate(BOSS_RANGE);
        for (ArchivistEntity archivist : level.getEntitiesOfClass(ArchivistEntity.class, box)) {
            if (archivist.isAlive() && !archivist.isCutsceneProp()) return true;
        }
        return false;
    }
}
