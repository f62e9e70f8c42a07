/*
 * Plays the mod's endings through the launcher host and checks what they print and what they leave
 * in saved data. Tests run BEAT_BOSS and KILL to end the boss fight, answer the choice screen with
 * "yes" or "no" or the choose command, then tick through the cutscene and credits. Setup marks the
 * opening as seen, and teardown skips any ending or reunion still playing. story() and echoes()
 * read the overworld's saved data, which holds the phase, the chosen branch and which memories
 * were freed.
 */
package com.briribex.echoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briribex.echoes.client.EndingCutsceneClient;
import com.briribex.echoes.cutscene.EndingCutscene;
import com.briribex.echoes.cutscene.MemoryReunionCutscene;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.story.StorySavedData;
import com.briribex.echoes.story.StorySavedData.Phase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EndingTest extends HostTest {
    /**
     * The two actions always run together. A tick after the kill is what brings up the choice
     * screen, as the first test shows.
     */
    static final String BEAT_BOSS = "/rewritten spawn_archivist", KILL = "kill rewritten:archivist";

    @BeforeEach
    void openingAlreadySeen() {
        // Each test begins past the opening, so the only cutscene running is the one the test
        // starts.
        OpeningCutscene.markSeen(host.player());
    }

    /** Cutscene state lives as long as the game: end whatever a test left running. */
    @AfterEach
    void endCutscenes() {
        // List.copyOf fixes the set of online players before any cutscene is ended.
        for (ServerPlayer p : List.copyOf(host.server().getPlayerList().getPlayers())) {
            // Drops any pending choice first, so a question left open cannot start an ending after
            // teardown.
            EndingCutscene.consumeChoice(p);
            // Called twice because an ending has two skippable stages, the cutscene and then the
            // credits. The tests likewise press Enter once for each.
            EndingCutscene.skip(p);
            EndingCutscene.skip(p);
            MemoryReunionCutscene.skip(p);
        }
        // JUnit runs this before HostTest's shutDown, so the tick is processed while the server is
        // still up.
        run("tick");
    }

    /**
     * Answering "yes" picks History Reclaimed and moves the player into the cutscene as an
     * invisible spectator. The phase stays ENDING_IN_PROGRESS until the cutscene ends.
     */
    @Test
    void bossDeathOffersTheChoiceAndYesStartsHistoryReclaimed() {
        List<String> lines = run(BEAT_BOSS, KILL, "tick", "render");
        assertTrue(lines.contains("[screen] open ConfirmScreen The Chronicle is broken."));
        assertTrue(has(lines, "\"Reclaim History\"") && has(lines, "\"Begin Anew\""));
        lines = run("yes");
        assertTrue(lines.contains("[advancement] Dev has made the advancement [History Reclaimed]"));
        assertTrue(lines.contains("[screen] close"));
        assertEquals(Phase.ENDING_IN_PROGRESS, story().getPhase());
        assertFalse(story().isNewBeginning());
        assertEquals(GameType.SPECTATOR, host.player().gameMode.getGameModeForPlayer());
        assertTrue(host.player().isInvisible());
    }

    @Test
    void endingShowsItsCuesInOrderThenCreditsThenReturnsToSpawnInTheMorning() {
        run(BEAT_BOSS, KILL, "tick", "yes", "tick");
        assertTrue(Minecraft.getInstance().gui.hud.isHidden());
        List<String> seen = new ArrayList<>();
        // Runs 198 tick-and-render rounds and records each on-screen text the first time it
        // appears. The order of the list is therefore the order of the cues.
        for (int t = 1; t < 199; t++) {
            for (String line : run("tick", "render")) {
                // Render text lines carry their text between the first pair of quotes, so
                // `[render] text "Your home." at ...` yields "Your home.".
                String text = line.startsWith("[render] text") ? line.split("\"")[1] : null;
                if (text != null && !seen.contains(text)) seen.add(text);
            }
        }
        assertEquals(List.of("Click Enter to Skip", "Your home.", "Your fields.", "Your mines.", "Your village.", "Your journeys.",
                "The Chronicle is broken.", "History belongs to those who live it.", "History Reclaimed", "The Chronosphere is yours."), seen);
        // One tick past the loop, the cutscene gives way to the credits screen.
        assertTrue(run("tick").contains("[screen] open EndingCreditsScreen Credits"));
        // 340 more ticks reach the last credits line. The story is still in progress there, since
        // the credits have not closed.
        assertTrue(has(run("tick 340", "render"), "\"THANKS FOR PLAYING!\""));
        assertEquals(Phase.ENDING_IN_PROGRESS, story().getPhase());
        // 100 more ticks close the credits and finish the ending.
        List<String> lines = run("tick 100");
        assertTrue(lines.contains("[chat] Dev: History reclaimed. The past is yours again, silence and all."));
        assertEquals(Phase.ENDING_DONE, story().getPhase());
        ServerPlayer p = host.player();
        assertEquals(GameType.SURVIVAL, p.gameMode.getGameModeForPlayer());
        assertFalse(p.isInvisible());
        assertEquals("0.5 64.0 0.5", p.getX() + " " + p.getY() + " " + p.getZ());
        // Taking the clock modulo 24000 gives the time of day, and the 1000 to 1099 window checks
        // that the player arrives in the morning.
        long time = host.server().overworld().getOverworldClockTime() % 24000;
        assertTrue(time >= 1000 && time < 1100, "morning: " + time);
        assertFalse(EndingCutsceneClient.isActive() || Minecraft.getInstance().gui.hud.isHidden());
        assertTrue(run("render").isEmpty());
    }

    /**
     * play_ending takes only the two branch names, and it sets the new-beginning flag as soon as
     * it starts.
     */
    @Test
    void playEndingSkipsToCreditsThenFinishesAndGivesTheChronosphere() {
        assertTrue(run("/rewritten play_ending sideways").contains("[error] Dev: Use history_reclaimed or a_new_beginning"));
        assertTrue(run("/rewritten play_ending a_new_beginning").contains("[chat] Dev: Playing ending cutscene"));
        assertTrue(story().isNewBeginning());
        // Enter ten ticks in does not reach the credits. Pressed 40 ticks later it does, so
        // skipping becomes possible only some way into the cutscene.
        assertFalse(run("tick 10", "key enter", "tick 2").contains("[screen] open EndingCreditsScreen Credits"));
        List<String> lines = run("tick 40", "key enter", "tick 2", "look");
        assertTrue(lines.contains("[screen] open EndingCreditsScreen Credits"));
        assertTrue(matching(lines, "[look] #").isEmpty());
        assertEquals(GameType.SPECTATOR, host.player().gameMode.getGameModeForPlayer());
        // Escape closes the credits, which finishes the ending, returns survival and gives the
        // Chronosphere.
        lines = run("key escape", "tick", "look");
        assertTrue(lines.contains("[screen] close"));
        assertTrue(lines.contains("[chat] Dev: A new beginning. The villages stir with new life."));
        assertTrue(lines.contains("[look] slot 0: 1 rewritten:chronosphere"));
        assertEquals(GameType.SURVIVAL, host.player().gameMode.getGameModeForPlayer());
    }

    /**
     * The choose command checks the name first, then whether a choice is pending. place_archive
     * after the kill leaves the phase at POST_REWRITE, so the pending "yes" is refused and no
     * cutscene starts.
     */
    @Test
    void chooseRefusesUnknownEndingsMissingChoicesAndPhasesBeforeTheBoss() {
        assertTrue(run("/rewritten choose sideways").contains("[actionbar] Dev: Unknown ending"));
        assertTrue(run("/rewritten choose history_reclaimed").contains("[actionbar] Dev: No ending choice is pending"));
        run(BEAT_BOSS, KILL, "/rewritten place_archive");
        assertTrue(run("yes").contains("[actionbar] Dev: The ending is not available"));
        assertEquals(Phase.POST_REWRITE, story().getPhase());
        assertFalse(EndingCutscene.isActive(host.player().getUUID()));
    }

    /**
     * Once Alex picks History Reclaimed, Dev's later "no" does not switch the branch. Dev gets the
     * Reclaimed advancement and no New Beginning one.
     */
    @Test
    void aLaterChooserFollowsTheEndingAlreadyUnderWay() {
        run("join Alex", BEAT_BOSS, KILL, "tick");
        ServerPlayer alex = host.server().getPlayerList().getPlayerByName("Alex");
        host.server().getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(alex), "/rewritten choose history_reclaimed");
        List<String> lines = run("no");
        assertTrue(lines.contains("[advancement] Dev has made the advancement [History Reclaimed]"));
        assertTrue(matching(lines, "[A New Beginning]").isEmpty());
        assertFalse(story().isNewBeginning());
        // Enter 50 ticks in skips to the credits, and the second Enter closes them.
        assertTrue(run("tick 50", "key enter", "tick 2", "key enter", "tick").contains(
                "[chat] Dev: History reclaimed. The past is yours again, silence and all."));
        // Alex leaves so that teardown deals only with the host player.
        run("leave Alex", "tick");
    }

    /**
     * Leaving before answering reopens the choice at the next login. Leaving during the cutscene
     * takes the archivist out of the world, and the next login puts it back and restarts the
     * ending on the saved "no" branch.
     */
    @Test
    void loginReopensTheChoiceThenRestartsTheEndingOnItsSavedBranch() {
        run("/rewritten place_archive", BEAT_BOSS, KILL, "tick", "leave", "tick");
        assertTrue(run("join", "tick").contains("[screen] open ConfirmScreen The Chronicle is broken."));
        run("no", "tick 60", "leave", "tick");
        assertTrue(matching(run("look"), "rewritten:archivist").isEmpty());
        List<String> lines = run("join", "look");
        assertEquals(1, matching(lines, "rewritten:archivist").size());
        assertEquals(GameType.SPECTATOR, host.player().gameMode.getGameModeForPlayer());
        // Space closes the credits here, as Enter does in the other tests.
        lines = run("tick 50", "key enter", "tick 2", "key space", "tick");
        assertTrue(lines.contains("[chat] Dev: A new beginning. The villages stir with new life."));
        assertEquals(GameType.SURVIVAL, host.player().gameMode.getGameModeForPlayer());
        // After the ending is done, logging in again opens no screen and starts no cutscene.
        lines = run("leave", "tick", "join", "tick");
        assertTrue(matching(lines, "[screen]").isEmpty());
        assertFalse(EndingCutscene.isActive(host.player().getUUID()));
    }

    /**
     * Logging out mid-ending gives back the creative mode held before the ending, removes
     * invisibility and darkness, and takes the archivist away. The ending replays at login and
     * still returns the player to creative.
     */
    @Test
    void loggingOutMidEndingRestoresThePlayerAndTheEndingPlaysAgainAtLogin() {
        ServerPlayer dev = host.player();
        dev.setGameMode(GameType.CREATIVE);
        run("/rewritten place_archive", BEAT_BOSS, KILL, "tick", "yes", "tick 40", "leave", "tick");
        assertEquals(GameType.CREATIVE, dev.gameMode.getGameModeForPlayer());
        assertFalse(dev.isInvisible() || dev.hasEffect(MobEffects.DARKNESS));
        assertTrue(matching(run("look"), "rewritten:archivist").isEmpty());

        run("join");
        assertTrue(EndingCutscene.isActive(host.player().getUUID()));
        assertTrue(run("tick 50", "key enter", "tick 2", "key enter", "tick").contains(
                "[chat] Dev: History reclaimed. The past is yours again, silence and all."));
        assertEquals(GameType.CREATIVE, host.player().gameMode.getGameModeForPlayer());
    }

    @Test
    void freeingEveryEchoEarnsTheSecretEndingAfterTheEnding() {
        // Sets up one memory that is not yet freed near spawn, so the interaction below frees 1 of
        // 1.
        run("advance minecraft:story/mine_stone", "tp 20 64 20", "/rewritten place_archive", "tp 0 64 0", "tick 20");
        assertTrue(run("interact minecraft:mannequin").contains("[actionbar] Dev: Memory freed (1/1)"));
        // Freeing every memory before the ending makes the player eligible for the secret ending.
        run("tick 60", BEAT_BOSS, KILL, "tick", "yes", "tick 50", "key enter", "tick 2");
        assertTrue(echoes().isSecretEndingEligible(host.player().getUUID()));
        List<String> lines = run("key enter", "tick", "look");
        assertTrue(lines.contains("[chat] Dev: History reclaimed. The past is yours again, silence and all."));
        // The mannequin is still in the world after the main ending and is removed only by the
        // secret ending.
        assertEquals(1, matching(lines, "minecraft:mannequin").size());
        // The secret ending starts at the next login, and a black fill along the top of the screen
        // shows it is playing.
        assertTrue(run("leave", "tick", "join", "tick 5", "render").contains("[render] fill 0,0 to 427,30 #FF000000"));
        assertEquals(GameType.SPECTATOR, host.player().gameMode.getGameModeForPlayer());
        // 135 ticks complete it: the lantern is given, the memories leave, eligibility is cleared
        // and survival returns.
        lines = run("tick 135", "look");
        assertTrue(lines.contains("[chat] Dev: Every Memory is free. They remember you now."));
        assertTrue(lines.contains("[chat] Dev: We were here. You were too."));
        assertTrue(lines.contains("[advancement] Dev has made the advancement [Memory Lantern]"));
        assertTrue(lines.contains("[chat] Dev: The Echoes leave you the Memory Lantern. Light it, and one will walk beside you."));
        assertEquals(1, matching(lines, ": 1 rewritten:memory_lantern").size());
        assertTrue(matching(lines, "minecraft:mannequin").isEmpty());
        assertFalse(echoes().isSecretEndingEligible(host.player().getUUID()));
        assertEquals(GameType.SURVIVAL, host.player().gameMode.getGameModeForPlayer());
    }

    /**
     * With no memories to show, the secret ending command creates three mannequins and counts them
     * as freed. Each holds the player's held item.
     */
    @Test
    void playSecretEndingMakesMemoriesWhenThereAreNoneAndSkipStillGivesTheLantern() {
        List<String> lines = run("hold compass", "/rewritten play secretending", "look", "render");
        assertTrue(lines.contains("[chat] Dev: Playing secret ending cutscene"));
        assertEquals(3, matching(lines, "minecraft:mannequin").size());
        for (Entity e : host.player().level().getAllEntities()) {
            if (e instanceof Mannequin memory) assertTrue(memory.getMainHandItem().is(Items.COMPASS));
        }
        assertEquals(3, matching(lines, "[render] avatar Echo").size());
        assertEquals(3, echoes().freedCount(host.player().getUUID()));
        // Skipping with Enter still hands out the lantern and both advancements.
        lines = run("tick 46", "key enter", "tick 2", "look");
        assertTrue(lines.contains("[chat] Dev: We were here. You were too."));
        assertTrue(lines.contains("[advancement] Dev has made the advancement [Memory Lantern]"));
        assertTrue(lines.contains("[advancement] Dev has made the advancement [Echoes Reunited]"));
        assertEquals(1, matching(lines, ": 1 rewritten:memory_lantern").size());
        assertTrue(matching(lines, "minecraft:mannequin").isEmpty());
        assertFalse(echoes().isSecretEndingEligible(host.player().getUUID()));
        assertEquals(GameType.SURVIVAL, host.player().gameMode.getGameModeForPlayer());
    }

    private StorySavedData story() {
        return StorySavedData.get(host.server().overworld());
    }

    private EchoSavedData echoes() {
        return EchoSavedData.get(host.server().overworld());
    }

    /**
     * True when at least one line contains the given part.
     */
    private static boolean has(List<String> lines, String part) {
        return !matching(lines, part).isEmpty();
    }
}
