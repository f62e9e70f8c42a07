package com.briribex.echoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.story.StorySavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the opening cutscene's timeline, replays, skipping, logging out and its client effects.
 */
class OpeningCutsceneTest extends HostTest {
    private static final String LETTERBOX = "[render] fill 0,0 to 427,30 #FF000000";
    private static final String HINT = "[render] text \"Click Enter to Skip\" at 168,14 #FFFFFF55";
    private static final String LINE = "Everything you build, I will preserve.";
    private static final String FLASH = "E8F0FF";
    private static final String CHRONICLE = "blit rewritten:textures/gui/cutscene/chronicle_held.png";

    /** Ends a cutscene still running, so the next boot in this process starts clean. */
    @AfterEach
    void endRunningOpening() {
        OpeningCutscene.skip(host.player());
        run("tick");
    }

    @Test
    void newPlayerSeesTheOpeningOnceWithItsCuesInOrder() {
        // After 59 ticks nothing has happened; on tick 60 (age 1) the stage is built and the
        // letterbox appears.
        List<String> lines = run("tick 59", "block 4095 -60 4100", "render");
        assertEquals(List.of("[block] 4095 -60 4100 minecraft:stone"), lines);
        lines = run("tick", "block 4095 -60 4100", "render");
        assertTrue(lines.contains("[block] 4095 -60 4100 minecraft:bedrock"));
        assertTrue(lines.contains(LETTERBOX) && lines.contains(HINT));
        assertTrue(matching(lines, FLASH).isEmpty() && matching(lines, LINE).isEmpty());
        ServerPlayer dev = host.player();
        assertEquals(GameType.SPECTATOR, dev.gameMode.getGameModeForPlayer());
        assertTrue(dev.isInvisible() && dev.getX() > 4000);

        // The Archivist moves: at age 171 it is at x 4098.5, and 110 ticks later at 4102.5.
        List<String> all = new ArrayList<>(run("tick 170", "look 20"));
        assertEquals(1, matching(all, "rewritten:archivist \"The Archivist\" at 4098.5").size());
        assertEquals(1, matching(run("tick 110", "look 20"), "rewritten:archivist \"The Archivist\" at 4102.5").size());
        String[] captions = {"A village.", "A home.", "A forest.", "A mine.", "A harvest."};
        for (int i = 0; i < captions.length; i++) {
            // Flashes fall at ages 405, 420, 435, 450 and 465, each with its caption and none the
            // tick before.
            int flashAt = 405 + 15 * i;
            all.addAll(run("tick " + (flashAt - 1 - age())));
            lines = run("render");
            assertTrue(matching(lines, FLASH).isEmpty() && matching(lines, "text \"A ").isEmpty());
            lines = run("tick", "render");
            assertEquals(1, matching(lines, FLASH).size(), "flash at " + flashAt);
            assertEquals(1, matching(lines, "[render] text \"" + captions[i] + "\" at ").size(), captions[i]);
        }
        // The narrated line and the held Chronicle appear at age 490, not 489.
        all.addAll(run("tick " + (489 - age())));
        assertTrue(matching(run("render"), CHRONICLE).isEmpty());
        lines = run("tick", "render");
        assertTrue(lines.contains("[chat] Dev: " + LINE) && lines.contains("[actionbar] Dev: " + LINE));
        assertTrue(lines.contains("[sound] rewritten:archivist.opening_preserve at 4104 -63 4104"));
        assertEquals(1, matching(lines, CHRONICLE).size());
        assertTrue(lines.contains("[render] text \"" + LINE + "\" at 121,132 #FFFFFFFF"));
        // By age 600 the screen is black and the line is gone.
        lines = run("tick 110", "render");
        assertTrue(lines.contains("[render] fill 0,0 to 427,240 #FF000000"), "faded to black");
        assertTrue(matching(lines, LINE).isEmpty());

        // At age 639 the player is still in the scene; at 640 they are back at spawn in survival.
        run("tick " + (639 - age()));
        assertEquals(GameType.SPECTATOR, dev.gameMode.getGameModeForPlayer());
        lines = run("tick", "render", "look 40");
        assertEquals(List.of("[look] Dev in minecraft:overworld at 0.5 64.0 0.5, survival, health 20.0, day 0"), lines);
        assertTrue(OpeningCutscene.hasSeen(dev));
        assertTrue(matching(all, "music").isEmpty(), "music is kept silent");

        // Logging in again or restarting the server does not replay a seen opening.
        assertTrue(matching(run("leave", "join Dev", "tick 100", "render"), "[render]").isEmpty());
        restart();
        assertTrue(OpeningCutscene.hasSeen(host.player()));
        run("tick 100");
        assertEquals(GameType.SURVIVAL, host.player().gameMode.getGameModeForPlayer());
        assertFalse(OpeningCutscene.isActive(host.player().getUUID()));
    }

    @Test
    void noOpeningForNewPlayersOnceTheRewriteIsDone() {
        StorySavedData.get(host.server().overworld()).setRewriteDone(true);
        run("join Alex", "tick 61");
        ServerPlayer alex = host.server().getPlayerList().getPlayerByName("Alex");
        assertEquals(GameType.SURVIVAL, alex.gameMode.getGameModeForPlayer());
        assertFalse(OpeningCutscene.isActive(alex.getUUID()) || OpeningCutscene.hasSeen(alex));
    }

    @Test
    void playOpeningReplaysAtOnceAndAReplayOverARunningOneRestoresThePlayer() {
        OpeningCutscene.markSeen(host.player());
        host.player().setGameMode(GameType.CREATIVE);
        // A seen opening does not start at tick 60.
        assertTrue(matching(run("tick 70", "render"), "[render]").isEmpty());
        List<String> lines = run("/rewritten play_opening", "render");
        assertTrue(lines.contains("[chat] Dev: Playing opening cutscene") && lines.contains(LETTERBOX));
        assertEquals(GameType.SPECTATOR, host.player().gameMode.getGameModeForPlayer());
        assertEquals(1, matching(run("tick 200", "look 20"), "rewritten:archivist").size());

        // A replay over a running scene removes its Archivist and still restores the mode held
        // before the first.
        lines = run("/rewritten play_opening", "look 20");
        assertTrue(lines.contains("[chat] Dev: Playing opening cutscene"));
        assertTrue(matching(lines, "rewritten:archivist").isEmpty(), "the first scene's Archivist is gone");
        run("tick 640");
        assertEquals(GameType.CREATIVE, host.player().gameMode.getGameModeForPlayer());
        assertFalse(OpeningCutscene.isActive(host.player().getUUID()));
    }

    @Test
    void loggingOutMidSceneRestoresThePlayerAndTheSceneReplaysAtTheNextLogin() {
        ServerPlayer dev = host.player();
        dev.setGameMode(GameType.CREATIVE);
        // Leaving at age 41 ends the scene and restores creative; the scene starts again within 60
        // ticks of the next login.
        run("tick 100", "leave", "tick");
        assertEquals(GameType.CREATIVE, dev.gameMode.getGameModeForPlayer());
        assertFalse(dev.isInvisible() || dev.hasEffect(MobEffects.DARKNESS) || OpeningCutscene.isActive(dev.getUUID()));
        assertEquals(List.of("[look] Dev in minecraft:overworld at 0.5 64.0 0.5, creative, health 20.0, day 0"),
                run("join Dev", "look"));
        run("tick 60");
        assertTrue(OpeningCutscene.isActive(host.player().getUUID()));
        run("tick 640");
        assertEquals(GameType.CREATIVE, host.player().gameMode.getGameModeForPlayer());
    }

    @Test
    void enterSkipsOnlyAfterTheGrace() {
        // Enter around age 45 is inside the grace and ignored; a press two ticks later ends the
        // scene.
        run("tick 60", "tick 44", "key enter", "tick", "tick");
        assertTrue(OpeningCutscene.isActive(host.player().getUUID()), "Enter in the grace does nothing");
        assertFalse(OpeningCutscene.hasSeen(host.player()));
        run("key enter", "tick", "tick");
        assertFalse(OpeningCutscene.isActive(host.player().getUUID()));
        assertEquals(List.of("[look] Dev in minecraft:overworld at 0.5 64.0 0.5, survival, health 20.0, day 0"),
                run("render", "look 40"));
        assertTrue(OpeningCutscene.hasSeen(host.player()));
    }

    @Test
    void clientHidesTheHudLocksMovementAndShakesTheCamera() {
        Minecraft mc = Minecraft.getInstance();
        run("key space", "tick");
        assertTrue(mc.player.input.keyPresses.jump());
        run("/rewritten play_opening");
        assertTrue(mc.gui.hud.isHidden());
        run("key space", "tick");
        assertFalse(mc.player.input.keyPresses.jump());
        // The camera holds its yaw through age 274 and shakes from the next tick.
        run("tick 273", "render");
        assertEquals(-90.0F, mc.gameRenderer.mainCamera().yaw());
        run("tick", "render");
        assertNotEquals(-90.0F, mc.gameRenderer.mainCamera().yaw(), "the camera shakes");
        run("tick 300", "key enter", "tick 2");
        assertFalse(mc.gui.hud.isHidden());
        run("key space", "tick");
        assertTrue(mc.player.input.keyPresses.jump());
    }

    @Test
    void musicStopsForTheCutsceneAndNarrationDucksItThenRestores() {
        Minecraft mc = Minecraft.getInstance();
        OpeningCutscene.markSeen(host.player());
        mc.options.getSoundSourceOptionInstance(SoundSource.MUSIC).set(0.5D);
        assertEquals(List.of("[sound] minecraft:music.game"), matching(run("tick 100"), "music"));
        List<String> lines = run("/rewritten play_opening", "tick");
        assertEquals(List.of("[sound] stop minecraft:music.game"), matching(lines, "music"));
        // From the narrated line, music is ducked to 0.2, is still at 0.2 sixty ticks later, and
        // is back at 0.5 within ten more.
        run("tick 489");
        assertEquals(0.2D, mc.options.getSoundSourceVolume(SoundSource.MUSIC), 1e-6);
        run("tick 60");
        assertEquals(0.2D, mc.options.getSoundSourceVolume(SoundSource.MUSIC), 1e-6);
        run("tick 10");
        assertEquals(0.5D, mc.options.getSoundSourceVolume(SoundSource.MUSIC), 1e-6);
    }

    /** Ticks the running opening has lasted, read from the server tick count (it starts at tick 60, age 1). */
    private int age() {
        return host.server().getTickCount() - 59;
    }
}
