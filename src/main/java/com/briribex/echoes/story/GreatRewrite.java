/*
 * Starts the Great Rewrite and hands out what follows it. run reads the shared StorySavedData from
 * the overworld and starts the cutscene only while the rewrite is not marked done and no cutscene
 * is running. applyWorldChanges writes a batch of packed-position block changes, places the
 * Archive and records its result and the current day in the story data. It also activates the
 * dungeon tracker, erases loaded villagers and clears the build tracker. finishPlayerRewards
 * queues the history briefing and gives the marked map, the advancement and the recipe.
 */
package com.briribex.echoes.story;

import com.briribex.echoes.Compat;
import com.briribex.echoes.ModConfigValues;
import com.briribex.echoes.RewrittenMod;
import com.briribex.echoes.archive.ArchiveDungeonTracker;
import com.briribex.echoes.archive.ArchiveGenerator;
import com.briribex.echoes.archive.ArchiveMaps;
import com.briribex.echoes.cutscene.GreatRewriteCutscene;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Triggers the world change and the rewards it brings. */
public final class GreatRewrite {

    private GreatRewrite() {
    }

    /**
     * Starts the cutscene unless the rewrite already happened or the cutscene is
     * already running.
     */
    public static void run(ServerLevel anyLevel) {
        // Story state is read from the overworld; the passed level is used only when the server
        // has no overworld loaded.
        ServerLevel level = anyLevel.getServer().getLevel(Level.OVERWORLD);
        if (level == null) {
            level = anyLevel;
        }
        StorySavedData story = StorySavedData.get(level);
        // A finished rewrite never restarts the cutscene.
        if (story.isRewriteDone()) {
            return;
        }
        // Prevents a second start while the cutscene is already playing.
        if (GreatRewriteCutscene.isActive()) {
            return;
        }
        GreatRewriteCutscene.start(level);
    }

    /**
     * Writes the rewrite's blocks into the level and places the Archive.
     */
    public static void applyWorldChanges(ServerLevel level, Map<Long, BlockState> changes) {
        StorySavedData story = StorySavedData.get(level);
        // Once the rewrite is marked done, later calls leave the world untouched, so blocks and
        // the Archive are not placed again.
        if (story.isRewriteDone()) {
            return;
        }

        // Keys are packed block positions decoded by BlockPos.of; UPDATE_ALL notifies neighbours
        // and sends the change to clients.
        for (Map.Entry<Long, BlockState> e : changes.entrySet()) {
            level.setBlock(BlockPos.of(e.getKey()), e.getValue(), Block.UPDATE_ALL);
        }

        // The configured distance is passed to findSite, and the site it picks becomes the origin
        // for placing the Archive.
        int archiveDistance = ModConfigValues.ARCHIVE_DISTANCE.get();
        BlockPos archiveOrigin = ArchiveGenerator.findSite(level, archiveDistance);
        ArchiveGenerator.Result result = ArchiveGenerator.place(level, archiveOrigin);
        story.applyGeneratorResult(result);
        // Stores the in-game day number of the rewrite alongside the generator result.
        story.setDayAtRewrite(Compat.dayNumber(level));
        ArchiveDungeonTracker.activate(level, result);
        VillageSilence.eraseLoadedVillagers(level);
        PlayerBuildTracker.get(level).clear();

        RewrittenMod.LOGGER.info("Great Rewrite complete. Portal at {}, Archive at {}",
                result.portalCenter(), result.entrance());
    }

    /**
     * Gives a player the rewrite's rewards: history briefing, marked map,
     * advancement and recipe.
     */
    public static void finishPlayerRewards(ServerPlayer player, StorySavedData story) {
        HistoryBriefing.schedule(player);
        // The map is built against the overworld; when that is missing, the player's own server
        // level stands in.
        ServerLevel overworld = player.level().getServer().getLevel(Level.OVERWORLD);
        if (overworld == null && player.level() instanceof ServerLevel sl) {
            overworld = sl;
        }
        // With no recorded portal position, the player gets no map but still gets the advancement
        // and recipe.
        if (story.getPortalPos() != null && overworld != null) {
            Compat.give(player, ArchiveMaps.createMarkedMap(overworld, story.getPortalPos()));
        }
        grantRewriteAdvancement(player);
        unlockEyeOfEchoRecipe(player);
    }

    /** Awards the rewrite advancement. */
    public static void grantRewriteAdvancement(ServerPlayer player) {
        Compat.award(player, "the_rewrite");
    }

    /** Explicitly unlocks the Eye of Echo recipe. */
    public static void unlockEyeOfEchoRecipe(ServerPlayer player) {
        // The key is built from the "rewritten" namespace and the "eye_of_echo" path in the recipe
        // registry.
        ResourceKey<Recipe<?>> key = ResourceKey.create(
                Registries.RECIPE,
                Identifier.fromNamespaceAndPath("rewritten", "eye_of_echo"));
        player.awardRecipesByKey(List.of(key));
    }
}
