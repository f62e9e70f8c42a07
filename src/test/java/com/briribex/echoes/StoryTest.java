/*
 * Drives the story timeline from the console: the tension warning on its day, the Great Rewrite
 * started by force_day or force_rewrite, restoring the blocks players changed, the rewards and
 * marked map, the Eye of Echo crafting gate, config overrides and persistence across restarts.
 * Tests act through HostTest's run and restart, then check printed lines along with
 * StorySavedData, EchoSavedData and PlayerBuildTracker. finishRewrite ticks for the cutscene's
 * whole DURATION. config writes the common TOML and reboots over the same world so it is read at
 * start.
 */
package com.briribex.echoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briribex.echoes.cutscene.GreatRewriteCutscene;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.story.PlayerBuildTracker;
import com.briribex.echoes.story.StorySavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import host.Console;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StoryTest extends HostTest {
    /**
     * Middle of a look line for a player at world spawn, between the name and the game mode.
     */
    private static final String AT_SPAWN = " in minecraft:overworld at 0.5 64.0 0.5, ";

    /**
     * Opening already seen, so no opening cutscene plays over the story events.
     */
    @BeforeEach
    void openingSeen() {
        OpeningCutscene.markSeen(host.player());
    }

    /**
     * Day 5 sends the warning once to every online player. The next tick sends nothing, and after
     * a restart it is not sent again either, so the sent state is saved with the world.
     */
    @Test
    void tensionArrivesOnceOnTheConfiguredDay() {
        join("Bob");
        List<String> lines = run("/rewritten force_day 5", "tick");
        assertTrue(lines.contains("[chat] Dev: Day set to 5 (Great Rewrite on day 10)"));
        for (String name : List.of("Dev", "Bob")) {
            assertEquals(1, matching(lines, "[chat] " + name + ": The world feels quieter than it should.").size());
            assertEquals(1, matching(lines, "[actionbar] " + name + ": History is being watched.").size());
        }
        assertTrue(matching(run("tick"), "quieter").isEmpty());
        restart();
        // Two ticks after the reboot still bring no warning.
        assertTrue(matching(run("tick", "tick"), "quieter").isEmpty());
    }

    /**
     * Day 9 does not start the rewrite. A non-operator's force_day is rejected with exactly two
     * error lines and leaves the day at 9. An operator setting day 10 starts it for everyone
     * online.
     */
    @Test
    void forceDayIsForOperatorsAndStartsTheRewriteOnlyOnItsDay() {
        assertTrue(run("/rewritten force_day 9", "tick", "look").contains("[look] Dev" + AT_SPAWN + "survival, health 20.0, day 9"));
        assertFalse(GreatRewriteCutscene.isActive());

        ServerPlayer bob = join("Bob");
        host.server().getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(bob), "/rewritten force_day 12");
        assertEquals(List.of("[error] Bob: Incorrect argument for command", "[error] Bob: rewritten force_day 12<--[HERE]"),
                Console.drain());
        assertEquals(9, Compat.dayNumber(host.server().overworld()));

        assertTrue(run("/rewritten force_day 10").contains("[chat] Dev: Day set to 10 (Great Rewrite on day 10)"));
        assertTrue(GreatRewriteCutscene.isWatching(bob.getUUID()));
        // Lets the cutscene end so no rewrite is left running at teardown.
        finishRewrite();
    }

    /**
     * Builds a mix of changes: stone placed then broken, planks placed, and the block at 5 63 5
     * swapped for cobblestone. The rewrite should undo each one.
     */
    @Test
    void forcedRewritePlaysTheCutsceneRestoresTheWorldAndRewards() {
        run("place stone 3 64 3", "break 3 64 3", "place oak_planks 4 64 3", "break 5 63 5", "place cobblestone 5 63 5",
                "advance minecraft:story/mine_stone", "hold compass");
        // Creative is set first to check that it comes back after the cutscene's spectator mode.
        host.player().setGameMode(GameType.CREATIVE);
        List<String> lines = run("/rewritten force_rewrite", "render", "look");
        assertTrue(lines.contains("[chat] Dev: Great Rewrite forced"));
        assertTrue(lines.contains("[render] text \"Click Enter to Skip\" at 168,14 #FFFFFF55"));
        // The cutscene moves the player far from spawn as an invisible spectator.
        assertTrue(lines.contains("[look] Dev in minecraft:overworld at 4101.2 -63.1 4104.0, spectator, health 20.0, invisible, day 0"));
        assertTrue(host.player().hasEffect(MobEffects.DARKNESS));
        assertEquals(1, EchoSavedData.get(host.server().overworld()).getRecords().size());

        // At 79 ticks the restore has not happened yet; the tick after it does.
        run("hold echo_shard", "tick 79");
        assertFalse(StorySavedData.get(host.server().overworld()).isRewriteDone());
        assertTrue(run("tick", "block 3 64 3", "block 4 64 3", "block 5 63 5").containsAll(List.of(
                "[block] 3 64 3 minecraft:air", "[block] 4 64 3 minecraft:air", "[block] 5 63 5 minecraft:grass_block")));
        StorySavedData story = StorySavedData.get(host.server().overworld());
        // Without any config the portal lands roughly 1500 blocks out on x.
        assertTrue(story.isRewriteDone() && Math.abs(story.getPortalPos().getX() - 1500) < 64);

        // 120 more ticks finish the cutscene: advancement, recipe, return to spawn in creative
        // with the compass, and the marked map in the next free slot.
        lines = run("tick 120", "look");
        assertTrue(lines.containsAll(List.of("[advancement] Dev has made the advancement [The Great Rewrite]",
                "[recipe] Dev unlocked rewritten:eye_of_echo", "[look] Dev" + AT_SPAWN + "creative, health 20.0, day 0",
                "[look] slot 0: 1 minecraft:compass", "[look] slot 1: 1 minecraft:filled_map")), lines.toString());
        assertFalse(host.player().hasEffect(MobEffects.DARKNESS));
    }

    @Test
    void aFullInventoryGetsTheMarkedMapAtItsFeet() {
        // Fills all 36 main inventory slots so the map has nowhere to go.
        for (int i = 0; i < 36; i++) host.player().getInventory().setItem(i, new ItemStack(Items.COMPASS));
        run("/rewritten force_rewrite");
        finishRewrite();
        // The map is dropped as an item within eight blocks of spawn.
        assertTrue(host.server().overworld().getEntitiesOfClass(ItemEntity.class, new AABB(-8, 56, -8, 8, 72, 8))
                .stream().anyMatch(e -> e.getItem().is(Items.FILLED_MAP)));
    }

    /**
     * Enter ends the cutscene for Bob too, who is restored to visible survival.
     */
    @Test
    void enterSkipsTheCutsceneForEveryoneAndTheBriefingComesOnce() {
        ServerPlayer bob = join("Bob");
        run("/rewritten force_rewrite", "tick 50", "key enter", "tick 2");
        assertFalse(GreatRewriteCutscene.isActive());
        assertTrue(StorySavedData.get(host.server().overworld()).isRewriteDone());
        assertEquals(GameType.SURVIVAL, bob.gameMode.getGameModeForPlayer());
        assertFalse(bob.isInvisible());

        // The briefing arrives over the next ticks: two lines for Bob before he leaves and seven
        // for Dev. Rejoining later brings Bob no more chat, so each player gets it once.
        List<String> lines = run("tick 70", "leave Bob", "tick 400");
        assertEquals(2, matching(lines, "[chat] Bob: ").size());
        assertEquals(7, matching(lines, "[chat] Dev: ").size());
        assertTrue(matching(run("join Bob", "tick 400"), "[chat]").isEmpty());
    }

    @Test
    void aPlayerCaughtInTheCutsceneIsReleasedOnLoginAndTheRewriteRunsAgain() {
        ServerPlayer dev = host.player();
        // Fakes a player saved mid-cutscene through the persistent flags the mod reads at login.
        dev.getPersistentData().putBoolean("RewrittenGreatRewriteCutsceneActive", true);
        dev.getPersistentData().putBoolean("RewrittenGreatRewriteWasCreative", true);
        dev.setGameMode(GameType.SPECTATOR);
        dev.setInvisible(true);
        run("tp 4100 -63 4100", "leave");
        // Login releases the player at spawn in the saved creative mode.
        List<String> lines = run("join Dev", "look");
        assertTrue(lines.contains("[look] Dev" + AT_SPAWN + "creative, health 20.0, day 0"), lines.toString());
        // The next tick starts the rewrite again, with its sound near the cutscene location.
        assertTrue(run("tick").contains("[sound] minecraft:entity.evoker.prepare_attack at 4104 -63 4104"));
        assertTrue(GreatRewriteCutscene.isWatching(dev.getUUID()));
        finishRewrite();
        assertTrue(StorySavedData.get(host.server().overworld()).isRewriteDone());
    }

    /**
     * The rewrite finishes with no one online, and the rewards and map arrive at the next login.
     */
    @Test
    void loginAfterTheRewriteGivesTheRewardsAndOneMap() {
        run("/rewritten force_rewrite", "tick 10", "leave");
        finishRewrite();
        List<String> lines = run("join Dev", "join Bob", "look");
        assertTrue(lines.containsAll(List.of("[look] Dev" + AT_SPAWN + "survival, health 20.0, day 0",
                "[advancement] Bob has made the advancement [The Great Rewrite]", "[recipe] Bob unlocked rewritten:eye_of_echo")));
        assertEquals(1, maps(host.player()));
        assertEquals(1, maps(host.server().getPlayerList().getPlayerByName("Bob")));

        // Relogging, restarting and then tossing an item and relogging each still leave exactly
        // one map.
        run("leave", "join Dev");
        restart();
        assertEquals(1, maps(host.player()));
        run("toss", "leave", "join Dev");
        assertEquals(1, maps(host.player()));
    }

    /**
     * Before the rewrite the recipe is refused with a message and produces nothing. Afterwards it
     * crafts and uses up both ingredients.
     */
    @Test
    void theEyeOfEchoCraftsOnlyAfterTheRewrite() {
        List<String> lines = run("hold compass", "hotbar 1", "hold echo_shard", "craft rewritten:eye_of_echo", "look");
        assertTrue(lines.contains("[actionbar] Dev: The Eye of Echo stays dark. History has not been rewritten yet."));
        assertTrue(lines.contains("[craft] rewritten:eye_of_echo -> nothing"));
        assertTrue(matching(lines, "[look] slot").isEmpty());

        run("/rewritten force_rewrite");
        finishRewrite();
        lines = run("hotbar 2", "hold compass", "hotbar 3", "hold echo_shard", "craft rewritten:eye_of_echo", "look");
        assertTrue(lines.containsAll(List.of("[craft] rewritten:eye_of_echo -> 1 rewritten:eye_of_echo",
                "[look] slot 1: 1 rewritten:eye_of_echo")), lines.toString());
        assertTrue(matching(lines, "locked").isEmpty() && matching(lines, "echo_shard").isEmpty());
    }

    @Test
    void theConfigFileSetsTheDaysAndDistanceAndBadValuesKeepDefaults() throws IOException {
        // Day 4 does nothing under the defaults.
        run("/rewritten force_day 4");
        assertFalse(GreatRewriteCutscene.isActive());
        // After the reboot, day 4 is the rewrite day, so the next tick starts it. A tensionDay of
        // 0 sends no warning, and the portal lands about 300 blocks out.
        config("# story\nrewriteDay = 4\ntensionDay = 0\narchiveDistance = 300\n");
        List<String> lines = run("tick");
        assertTrue(matching(lines, "quieter").isEmpty());
        assertTrue(GreatRewriteCutscene.isWatching(host.player().getUUID()));
        finishRewrite();
        BlockPos portal = StorySavedData.get(host.server().overworld()).getPortalPos();
        assertTrue(Math.abs(portal.getX() - 300) < 64);
        // A cap missing from the file keeps its default.
        assertEquals(8192, ModConfigValues.BUILD_TRACK_CAP.get());
    }

    @Test
    void theStoryAndThePlayersSurviveARestart() {
        // Leaves a lever in the world with no player action and then breaks it, so the tracker
        // holds two positions: the stone and the lever.
        run("/rewritten force_day 5", "tick", "place stone 2 64 2", "advance minecraft:story/mine_stone", "hold compass");
        // Flag 3 both updates neighbours and sends the change to clients.
        host.server().overworld().setBlock(new BlockPos(3, 64, 2), Blocks.LEVER.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST).setValue(LeverBlock.POWERED, true), 3);
        run("break 3 64 2");
        restart();
        assertEquals(2, PlayerBuildTracker.get(host.server().overworld()).snapshot().size());
        run("/rewritten force_rewrite");
        finishRewrite();
        // 400 more ticks let the briefing finish before the saved state is recorded.
        run("tick 400");
        StorySavedData before = StorySavedData.get(host.server().overworld());
        BlockPos portal = before.getPortalPos();
        BlockPos bossMin = before.getBossMin();
        restart();

        StorySavedData story = StorySavedData.get(host.server().overworld());
        assertTrue(story.isRewriteDone() && story.isTensionSent());
        assertEquals(StorySavedData.Phase.POST_REWRITE, story.getPhase());
        assertEquals(portal, story.getPortalPos());
        assertEquals(bossMin, story.getBossMin());
        assertNotNull(story.getShrineButtonPos());
        assertEquals(1, EchoSavedData.get(host.server().overworld()).getRecords().size());
        assertTrue(host.player().getPersistentData().getBooleanOr("RewrittenHistoryBriefingDone", false));
        // After the reboot the stone is still gone and the lever is back as it was, facing east
        // and powered. Day 20 brings neither the warning nor the rewrite again.
        List<String> lines = run("block 2 64 2", "block 3 64 2", "look", "/rewritten force_day 20", "tick 100");
        assertTrue(lines.containsAll(List.of("[block] 2 64 2 minecraft:air", "[look] slot 0: 1 minecraft:compass",
                "[block] 3 64 2 minecraft:lever[face=wall,facing=east,powered=true]")), lines.toString());
        assertTrue(matching(lines, "quieter").isEmpty() && matching(lines, "Great Rewrite]").isEmpty());
        assertTrue(matching(lines, "[chat] Dev: ").stream().allMatch(l -> l.startsWith("[chat] Dev: Day set to 20")));
        assertFalse(GreatRewriteCutscene.isActive());
    }

    @Test
    void theTrackerKeepsTheFirstBlockUpToItsCapAndStopsAfterTheRewrite() throws IOException {
        // A cap of 256 is read at the reboot inside config.
        config("buildTrackCap = 256\n");
        run("break 0 63 9", "place cobblestone 0 63 9");
        // 256 placements, together with the earlier swap at 0 63 9, come to more changes than the
        // cap allows.
        for (int x = 1; x <= 256; x++) run("place stone " + x + " 64 9");
        PlayerBuildTracker tracker = PlayerBuildTracker.get(host.server().overworld());
        assertEquals(256, tracker.snapshot().size());
        // The tracker stays at the cap, and the block at 0 63 9 is not among the positions kept,
        // so the rewrite leaves its cobblestone.
        assertFalse(tracker.snapshot().containsKey(new BlockPos(0, 63, 9).asLong()));

        // Replacing a stone already tracked at 1 64 9 keeps its first state, air, so the restore
        // still clears it.
        run("break 10 64 9", "place cobblestone 1 64 9", "/rewritten force_rewrite");
        finishRewrite();
        assertTrue(run("block 0 63 9", "block 1 64 9", "block 10 64 9", "block 256 64 9").containsAll(List.of(
                "[block] 0 63 9 minecraft:cobblestone", "[block] 1 64 9 minecraft:air",
                "[block] 10 64 9 minecraft:air", "[block] 256 64 9 minecraft:air")));
        // Once the rewrite is done, further edits are no longer recorded.
        run("place stone 5 64 5", "break 0 63 9");
        assertTrue(tracker.snapshot().isEmpty());
    }

    /** A player who has already seen the opening cutscene, so it does not start over the story. */
    private ServerPlayer join(String name) {
        run("join " + name);
        ServerPlayer player = host.server().getPlayerList().getPlayerByName(name);
        OpeningCutscene.markSeen(player);
        return player;
    }

    /** Writes the COMMON config file and starts again over the same world. */
    private void config(String toml) throws IOException {
        // Written before the reboot so the mod reads it at start.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/rewritten-common.toml"), toml);
        restart();
    }

    private void finishRewrite() {
        // Ticks for the cutscene's full length, so the story state is settled when this returns.
        run("tick " + GreatRewriteCutscene.DURATION);
    }

    private static int maps(ServerPlayer player) {
        int maps = 0;
        // Counts filled maps over every slot of the container, not just the main 36.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(Items.FILLED_MAP)) maps++;
        }
        return maps;
    }
}
