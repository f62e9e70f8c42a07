/*
 * Routes Forge server events into the story systems. Every server level tick drives the spawners,
 * the cutscenes and the Chronosphere snapshots. The overworld tick alone also drives the archive
 * tracker, the village and briefing ticks, the relay pulses and the day-based story triggers.
 * Before the rewrite, player block placements and breaks feed PlayerBuildTracker, and crafting the
 * Eye of Echo is cancelled. On login, a player is brought in line with the saved story phase.
 * Story state is read from the overworld's StorySavedData.
 */
package com.briribex.echoes.story;

import com.briribex.echoes.Compat;
import com.briribex.echoes.ModConfigValues;
import com.briribex.echoes.archive.ArchiveBossSpawner;
import com.briribex.echoes.archive.ArchiveDungeonTracker;
import com.briribex.echoes.archive.ArchiveGenerator;
import com.briribex.echoes.archive.ArchiveMaps;
import com.briribex.echoes.archive.ArchiveRooms;
import com.briribex.echoes.block.ArchivePortalBlock;
import com.briribex.echoes.block.EchoRelayPulses;
import com.briribex.echoes.cutscene.BossIntroCutscene;
import com.briribex.echoes.cutscene.EndingCutscene;
import com.briribex.echoes.cutscene.GreatRewriteCutscene;
import com.briribex.echoes.cutscene.MemoryReunionCutscene;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.item.ModItems;
import com.briribex.echoes.network.ModNetworking;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;

public final class StoryEvents {
    private StoryEvents() { }

    /**
     * The client side and non-server levels are skipped, so all of this runs only on the server.
     */
    public static void onLevelTick(TickEvent.LevelTickEvent.Post event) {
        Level level = event.level();
        if (event.side().isClient() || !(level instanceof ServerLevel serverLevel)) return;

        MemorySpawner.tick(serverLevel);
        ArchiveBossSpawner.tick(serverLevel);
        BossIntroCutscene.tickLevel(serverLevel);
        EndingCutscene.tickLevel(serverLevel);
        MemoryReunionCutscene.tickLevel(serverLevel);
        OpeningCutscene.tickLevel(serverLevel);
        GreatRewriteCutscene.tickLevel(serverLevel);
        ChronosphereHandler.tickSnapshots(serverLevel);
        // Everything below runs for the overworld only. The calls above run for every server
        // level.
        if (serverLevel.dimension() != Level.OVERWORLD) return;

        StorySavedData storyForArchive = StorySavedData.get(serverLevel);
        if (storyForArchive.isRewriteDone()) {
            // Runs on each overworld tick once the rewrite is done, not just once.
            ArchiveDungeonTracker.hydrateFromStory(serverLevel, storyForArchive);
        }
        ArchiveDungeonTracker.tick(serverLevel);

        VillageSilence.tick(serverLevel);
        HistoryBriefing.tick(serverLevel.getServer());

        EchoRelayPulses.tickAll(serverLevel);

        long day = Compat.dayNumber(serverLevel);
        StorySavedData story = StorySavedData.get(serverLevel);

        // The flag makes the warning fire once. Only players currently in the overworld, from
        // serverLevel.players(), receive it; players in other dimensions miss it.
        if (!story.isTensionSent() && day >= ModConfigValues.TENSION_DAY.get()) {
            story.setTensionSent(true);
            for (ServerPlayer player : serverLevel.players()) {
                Compat.tell(player, Component.translatable("message.rewritten.tension"), false);
                Compat.tell(player, Component.translatable("message.rewritten.tension_sub"), true);
            }
        }

        // GreatRewrite.run is called on every overworld tick from the configured day onward until
        // isRewriteDone reports true.
        if (!story.isRewriteDone() && day >= ModConfigValues.REWRITE_DAY.get()) {
            GreatRewrite.run(serverLevel);
        }
    }

    /**
     * Only player placements before the rewrite are tracked. The cap is re-read from config on
     * each event, so a config change takes effect at the next placement.
     */
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Player)) return;
        if (StorySavedData.get(level).isRewriteDone()) return;

        PlayerBuildTracker tracker = PlayerBuildTracker.get(level);
        tracker.setCap(ModConfigValues.BUILD_TRACK_CAP.get());
        // The replaced block, not the placed one, is stored, so the position can be put back as it
        // was.
        tracker.record(event.getPos(), event.getBlockSnapshot().getReplacedBlock());
    }

    /**
     * The state stored is the block as it stood before the break.
     */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (StorySavedData.get(level).isRewriteDone()) return;
        if (!(event.getPlayer() instanceof Player)) return;

        PlayerBuildTracker tracker = PlayerBuildTracker.get(level);
        tracker.setCap(ModConfigValues.BUILD_TRACK_CAP.get());
        tracker.record(event.getPos(), event.getState());
    }

    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack crafted = event.getCrafting();
        if (!crafted.is(ModItems.EYE_OF_ECHO.get())) return;

        // The overworld is looked up through the server. If that lookup returns null, the player's
        // own server level is used instead.
        ServerLevel overworld = player.level() instanceof ServerLevel level
                ? level.getServer().getLevel(Level.OVERWORLD)
                : null;
        if (overworld == null) overworld = (player.level() instanceof ServerLevel l) ? l : null;
        if (overworld == null) return;
        if (StorySavedData.get(overworld).isRewriteDone()) return;

        // The item stays unavailable until the Great Rewrite has happened.
        crafted.setCount(0);
        player.containerMenu.broadcastChanges();
        Compat.tell(player, Component.translatable("message.rewritten.eye_of_echo_locked"), true);
    }

    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // Story data is read from the overworld. If the overworld lookup returns null, the
        // player's current level is used instead.
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) overworld = level;

        StorySavedData story = StorySavedData.get(overworld);
        boolean recoveredRewrite = GreatRewriteCutscene
                .recoverAfterCrash(player, overworld);
        // If the cutscene recovery reports true while the rewrite is not yet marked done, the
        // rewrite is queued on the server thread with execute. The early return skips all other
        // login handling for this player.
        if (recoveredRewrite && !story.isRewriteDone()) {
            ServerLevel retryLevel = overworld;
            level.getServer().execute(() -> GreatRewrite.run(retryLevel));
            return;
        }

        if (story.isRewriteDone()) {
            BlockPos bridge = story.getRoomOrigin(ArchiveRooms.Room.BRIDGE);
            // With a known bridge origin, two fixed offsets along the aisle are rewritten on each
            // login: reinforced deepslate at x+1 and air at x+10.
            if (bridge != null) {
                overworld.setBlock(bridge.offset(1, 0, ArchiveGenerator.AISLE_Z), Blocks.REINFORCED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
                overworld.setBlock(bridge.offset(10, 0, ArchiveGenerator.AISLE_Z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            // The portal's cleared state is re-applied from the story data on each login.
            ArchivePortalBlock.setCleared(overworld, story.getPortalPos(), ArchivePortalBlock.isArchiveCleared(story));
        }

        if (story.isRewriteDone()) {
            GreatRewrite.grantRewriteAdvancement(player);
            Compat.repairAdvancementTree(player);
            GreatRewrite.unlockEyeOfEchoRecipe(player);
            // A marked map is given only when a portal position exists and the player holds no
            // matching filled map, so repeated logins do not stack maps.
            if (story.getPortalPos() != null && !hasArchiveMap(player)) {
                Compat.give(player, ArchiveMaps.createMarkedMap(overworld, story.getPortalPos()));
            }
            if (!story.isNewBeginning()) {
                VillageSilence.eraseLoadedVillagers(overworld);
            }

            // Only the first phase that matches starts anything. The reunion cutscene also
            // requires this player's UUID to be eligible for the secret ending.
            if (story.getPhase() == StorySavedData.Phase.BOSS_DEFEATED) {
                ModNetworking.openEnding(player);
            } else if (story.getPhase() == StorySavedData.Phase.ENDING_IN_PROGRESS) {
                EndingCutscene.start(player, !story.isNewBeginning());
            } else if (story.getPhase() == StorySavedData.Phase.ENDING_DONE
                    && EchoSavedData.get(overworld).isSecretEndingEligible(player.getUUID())) {
                MemoryReunionCutscene.start(player);
            }
            return;
        }

        // Reached only while the rewrite is not done.
        OpeningCutscene.scheduleForNewPlayer(player);
    }

    /**
     * Checks every inventory slot for a filled map whose item name equals the archive-map
     * translation key. Maps with any other item name, or none, do not count.
     */
    private static boolean hasArchiveMap(ServerPlayer player) {
        Component expected =
                Component.translatable("item.rewritten.archive_map_filled");
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.is(Items.FILLED_MAP)) continue;
            Component name =
                    stack.get(DataComponents.ITEM_NAME);
            if (name != null && name.equals(expected)) return true;
        }
        return false;
    }
}
