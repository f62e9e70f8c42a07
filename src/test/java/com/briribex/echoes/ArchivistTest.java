/*
 * Tests the Archivist boss from its boss-room intro through the fight to its death, and the
 * respawn choice after dying in the Archive. Each test starts with the opening marked seen. Each
 * test ends by taking back the ending choice a boss death offers, so that choice cannot leak into
 * the next test. Most tests place the Archive from where the player stands when the test begins,
 * so room coordinates differ from ArchiveTest. The helpers list entities by scanning every
 * overworld entity and filtering by class. stolen() keeps the mannequins that MemorySpawner marks
 * as stolen memories.
 */
package com.briribex.echoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briribex.echoes.block.ArchivePortalBlock;
import com.briribex.echoes.cutscene.EndingCutscene;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.entity.ArchivistEntity;
import com.briribex.echoes.item.ModItems;
import com.briribex.echoes.story.StorySavedData;

import java.util.List;
import java.util.Locale;
import java.util.stream.StreamSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ArchivistTest extends HostTest {
    /** The boss room of an Archive placed from the world spawn, and the Archivist's spot in it. */
    static final String IN_BOSS_ROOM = "tp 175 25 4";
    /**
     * A point outside the boss room. Going there and back re-enters the room, which checks whether
     * the intro or the boss comes again.
     */
    static final String IN_FOYER = "tp 3 25 3";
    /**
     * Ticks from entering the room until the fight starts. The intro test traces it: 1 tick on
     * entry, then 230, then 243 ends at tick 474 still in spectator, and one more tick (475) hands
     * control back.
     */
    static final int INTRO = 475;

    @BeforeEach
    void openingAlreadySeen() {
        // Marking the opening seen keeps it from playing when a test starts.
        OpeningCutscene.markSeen(host.player());
    }

    /** The ending choice the boss's death offers lives as long as the game: take it back. */
    @AfterEach
    void withdrawEndingChoice() {
        // Run after every test; the doc comment above says why.
        EndingCutscene.consumeChoice(host.player());
    }

    @Test
    void enteringTheBossRoomPlaysTheIntroThenStartsTheFight() {
        // A single tick after stepping in starts the intro: the player becomes a spectator and a
        // prop boss appears.
        run("/rewritten place_archive", IN_BOSS_ROOM, "tick");
        ServerPlayer dev = host.player();
        assertEquals(GameType.SPECTATOR, dev.gameMode.getGameModeForPlayer());
        ArchivistEntity boss = archivists().get(0);
        assertTrue(boss.isCutsceneProp() && boss.isInvulnerable());
        // The prop stands at 180 25 4, five blocks east of where the player was put.
        assertEquals(new BlockPos(180, 25, 4), boss.blockPosition());
        // An invisible item frame shows the Chronosphere during the intro.
        assertTrue(entities(ItemFrame.class).stream().anyMatch(f -> f.isInvisible() && f.getItem().is(ModItems.CHRONOSPHERE.get())));
        assertTrue(matching(run("look"), "[look] boss bar").isEmpty());

        // At tick 231, two mannequins exist but neither is flagged as a stolen memory yet.
        List<String> lines = run("tick 230");
        assertEquals(2, entities(Mannequin.class).size());
        assertTrue(stolen().isEmpty());
        // Brings the total to 474 ticks, one short of INTRO.
        lines.addAll(run("tick " + (INTRO - 232)));
        String[] said = {"You found the Archive. I wondered if anyone would.",
                "These are yours. I preserved them before you could forget.", "Now they remember only me."};
        for (int i = 0; i < 3; i++) {
            // Each of the three lines appears both in chat and on the action bar, with its
            // numbered voice sound played once.
            assertTrue(lines.contains("[chat] Dev: " + said[i]) && lines.contains("[actionbar] Dev: " + said[i]), said[i]);
            assertEquals(1, matching(lines, "[sound] rewritten:archivist.boss_intro_" + (i + 1)).size());
        }
        // By tick 474 both mannequins count as stolen memories, and the player is still a
        // spectator.
        assertEquals(2, stolen().size());
        assertEquals(GameType.SPECTATOR, dev.gameMode.getGameModeForPlayer());

        // Tick 475 ends the intro. The player, boss and frame return to play, and the boss bar
        // appears at full health.
        lines = run("tick", "look");
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertFalse(dev.isInvisible());
        assertFalse(boss.isCutsceneProp() || boss.isInvulnerable() || boss.isNoAi());
        assertTrue(entities(ItemFrame.class).isEmpty());
        assertTrue(lines.contains("[look] boss bar \"The Archivist\" 100.0%"));
        assertTrue(story().isArchivistSpawned());

        // Leaving and re-entering after the intro spawns no second boss, plays no intro again, and
        // causes no attack warm-up sound within five ticks.
        lines = run(IN_FOYER, IN_BOSS_ROOM, "tick 5");
        assertEquals(List.of(boss), archivists());
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
        assertTrue(matching(lines, "prepare_attack").isEmpty());
    }

    @Test
    void loggingOutMidIntroRestoresThePlayerAndTheIntroPlaysAgainInTheRoom() {
        ServerPlayer dev = host.player();
        // Creative mode before the intro checks that the mode in place before the cutscene is
        // restored, rather than survival being forced.
        dev.setGameMode(GameType.CREATIVE);
        // Logging out 51 ticks into the intro must undo it.
        run("/rewritten place_archive", IN_BOSS_ROOM, "tick 50", "leave", "tick");
        assertEquals(GameType.CREATIVE, dev.gameMode.getGameModeForPlayer());
        assertFalse(dev.isInvisible() || dev.hasEffect(MobEffects.DARKNESS));
        // The boss and frame are removed and the spawned flag is cleared, so the intro can start
        // over.
        assertTrue(archivists().isEmpty() && entities(ItemFrame.class).isEmpty());
        assertFalse(story().isArchivistSpawned());

        // Rejoining inside the room plays the intro again from the start.
        run("join Dev", "tick");
        assertEquals(GameType.SPECTATOR, host.player().gameMode.getGameModeForPlayer());
        assertTrue(archivists().get(0).isCutsceneProp());
        // INTRO ticks take it to the end, and the earlier creative mode comes back.
        run("tick " + INTRO);
        assertEquals(GameType.CREATIVE, host.player().gameMode.getGameModeForPlayer());
    }

    @Test
    void aFullInventoryGetsTheChronosphereAtItsFeet() {
        // Slots 0..35 are the main inventory and hotbar. With all of them full, the dropped reward
        // has nowhere else to go.
        for (int i = 0; i < 36; i++) host.player().getInventory().setItem(i, new ItemStack(Items.COMPASS));
        run("/rewritten spawn_archivist", "kill rewritten:archivist");
        assertTrue(entities(ItemEntity.class).stream().anyMatch(e -> e.getItem().is(ModItems.CHRONOSPHERE.get())));
    }

    @Test
    void playEnterBossRoomReplaysTheIntroInFrontOfTheOperator() {
        // The expected spot is seven blocks ahead along the player's facing, computed from the
        // player's direction before the teleport.
        BlockPos ahead = new BlockPos(10, 64, 10).relative(host.player().getDirection(), 7);
        List<String> lines = run("tp 10 64 10", "/rewritten play enterbossroom");
        assertTrue(lines.contains("[chat] Dev: Playing boss-room intro cutscene"));
        assertEquals(GameType.SPECTATOR, host.player().gameMode.getGameModeForPlayer());
        ArchivistEntity prop = archivists().get(0);
        assertEquals(ahead, prop.blockPosition());
        assertTrue(prop.isCutsceneProp());
        run("tick " + INTRO);
        assertEquals(GameType.SURVIVAL, host.player().gameMode.getGameModeForPlayer());
        assertFalse(prop.isCutsceneProp());
    }

    @Test
    void spawnArchivistStandsAtTheCallerFacingTheirWay() {
        // Yaw 135 is set first so that the spawned boss can be checked to copy it.
        host.player().setYRot(135f);
        run("tp 7 64 -3", "/rewritten spawn_archivist");
        ArchivistEntity boss = archivists().get(0);
        // The boss takes the caller's exact coordinates, not block centres.
        assertEquals(7.0, boss.getX());
        assertEquals(-3.0, boss.getZ());
        assertEquals(135f, boss.getYRot());
        assertFalse(boss.isCutsceneProp());
    }

    @Test
    void theArchivistBeamsSummonsRewindsAndSlowsItsTarget() {
        ServerPlayer dev = host.player();
        // The boss appears at the player's starting spot, and then the player moves three blocks
        // away from it.
        run("/rewritten spawn_archivist", "tp 3 64 0");
        ArchivistEntity boss = archivists().get(0);
        assertEquals(200.0, boss.getMaxHealth());
        assertEquals(6.0, boss.getAttributeValue(Attributes.ARMOR));
        boolean beamed = false, summoned = false, rewound = false, slowed = false;
        // Runs up to 4000 rounds of 5 ticks, stopping early once all four behaviours have been
        // seen.
        for (int round = 0; round < 4000 && !(beamed && summoned && rewound && slowed); round++) {
            // Health is reset to 20 each round. Ending a round at 12 or less therefore means 8 or
            // more damage in 5 ticks, together with the guardian attack sound at the player.
            dev.setHealth(20f);
            float bossBefore = boss.getHealth();
            List<String> lines = run("tick 5");
            beamed |= dev.getHealth() <= 12f && !matching(lines, "guardian.attack at 3 64 0").isEmpty();
            summoned |= !stolen().isEmpty();
            // A rise in boss health during a round counts as a rewind.
            rewound |= boss.getHealth() > bossBefore;
            slowed |= dev.hasEffect(MobEffects.SLOWNESS);
            // a hit now and then, so its health forty ticks back is always higher than now
            if (round % 7 == 0) run("attack rewritten:archivist");
        }
        assertTrue(beamed && summoned && rewound && slowed, beamed + " " + summoned + " " + rewound + " " + slowed);
        assertEquals(dev, boss.getTarget());
        run("attack rewritten:archivist");
        // Max health is 200, so the bar percentage is health / 2; for example 190 gives "95.0%".
        // Locale.ROOT keeps the decimal point a dot.
        String percent = String.format(Locale.ROOT, "%.1f%%", boss.getHealth() / 2f);
        assertTrue(boss.getHealth() < 200f && run("tick", "look").contains("[look] boss bar \"The Archivist\" " + percent));

        // Moves the boss 25 blocks off. After one tick it is within one block (squared distance
        // under 1) of 0.5 64 0.5.
        boss.setPos(25.5, 64, 0.5);
        run("tick");
        assertTrue(boss.distanceToSqr(0.5, 64, 0.5) < 1.0);
    }

    @Test
    void killingTheArchivistOpensTheEndingAndEndsTheIntros() {
        // Runs the full intro, so the fight has started.
        run("/rewritten place_archive", IN_BOSS_ROOM, "tick " + INTRO);
        ServerPlayer dev = host.player();
        EchoSavedData echoes = EchoSavedData.get(overworld());
        // Adds one echo record and marks every history record freed for Dev, which should make Dev
        // eligible for the secret ending.
        echoes.addRecord(new EchoSavedData.EchoRecord("minecraft:story/mine_stone", new BlockPos(0, 64, 0), Identifier.parse("minecraft:overworld"), 0L));
        echoes.getHistoryRecords().forEach(r -> echoes.markFreed(dev.getUUID(), r.advancementId()));
        assertEquals(2, stolen().size());

        // The kill and a look in one run give the ending line, the reward in slot 0, the choice
        // screen and two advancements.
        List<String> lines = run("kill rewritten:archivist", "look");
        assertTrue(lines.contains("[chat] Dev: The Chronicle fractures. Nothing truly vanishes."));
        assertTrue(lines.contains("[look] slot 0: 1 rewritten:chronosphere"));
        assertTrue(lines.contains("[screen] open ConfirmScreen The Chronicle is broken."));
        assertTrue(lines.contains("[advancement] Dev has made the advancement [The Archivist]"));
        assertTrue(lines.contains("[advancement] Dev has made the advancement [A Piece of History]"));
        assertTrue(matching(lines, "[look] boss bar").isEmpty());
        assertEquals(StorySavedData.Phase.BOSS_DEFEATED, story().getPhase());
        // The boss's death also clears the portal recorded in the story data.
        assertTrue(overworld().getBlockState(story().getPortalPos()).getValue(ArchivePortalBlock.CLEARED));
        assertTrue(stolen().isEmpty() && archivists().isEmpty());
        assertTrue(echoes.isSecretEndingEligible(dev.getUUID()));
        ItemStack chronosphere = new ItemStack(ModItems.CHRONOSPHERE.get());
        // The reward's cooldown lasts exactly 400 ticks: still active after 399 and gone after
        // 400.
        run("tick 399");
        assertTrue(dev.getCooldowns().isOnCooldown(chronosphere));
        run("tick");
        assertFalse(dev.getCooldowns().isOnCooldown(chronosphere));

        // A dead boss is not brought back by re-entering the room.
        run(IN_FOYER, IN_BOSS_ROOM, "tick 5");
        assertTrue(archivists().isEmpty());
        assertEquals(GameType.SURVIVAL, dev.gameMode.getGameModeForPlayer());
    }

    @Test
    void dyingInTheArchiveOffersPortalOrWorldSpawn() {
        // The fight is running when the player walks out to the foyer.
        run("/rewritten place_archive", IN_BOSS_ROOM, "tick " + INTRO, IN_FOYER);
        ServerPlayer dev = host.player();
        // Dying removes the boss and the stolen memories and clears the spawned flag. The choice
        // screen waits for the respawn.
        List<String> lines = run("die");
        assertTrue(archivists().isEmpty() && stolen().isEmpty());
        assertFalse(story().isArchivistSpawned());
        assertTrue(matching(lines, "[screen]").isEmpty());
        assertTrue(run("respawn").contains("[screen] open ConfirmScreen The Archive remembers your fall."));
        // Health and food are lowered so that the yes answer can be checked to restore both to
        // full.
        dev.setHealth(5f);
        dev.getFoodData().setFoodLevel(3);
        lines = run("yes");
        assertTrue(lines.contains("[screen] close"));
        // Yes puts the player at -18.5 64 1.5.
        assertEquals(List.of(-18.5, 64.0, 1.5), List.of(dev.getX(), dev.getY(), dev.getZ()));
        assertEquals(20f, dev.getHealth());
        assertEquals(20, dev.getFoodData().getFoodLevel());

        // A second death, then a teleport before answering. No still sends the player to 0.5 64
        // 0.5, regardless of where they stood.
        run(IN_FOYER, "die", "respawn", "tp 9 64 9");
        lines = run("no");
        assertTrue(lines.contains("[screen] close"));
        assertEquals(List.of(0.5, 64.0, 0.5), List.of(dev.getX(), dev.getY(), dev.getZ()));
        // Once answered, the choice is gone, and the command reports nothing pending.
        assertTrue(run("/rewritten dungeon_respawn portal").contains("[actionbar] Dev: No Archive respawn choice is pending"));
    }

    @Test
    void aDeathOutsideTheArchiveOpensNothing() {
        // A death at 30 64 30, away from the Archive, opens no screen and leaves no choice
        // pending.
        List<String> lines = run("/rewritten place_archive", "tp 30 64 30", "die", "respawn", "tick");
        assertTrue(matching(lines, "[screen]").isEmpty());
        assertTrue(run("/rewritten dungeon_respawn world").contains("[actionbar] Dev: No Archive respawn choice is pending"));
    }

    ServerLevel overworld() {
        return host.server().overworld();
    }

    StorySavedData story() {
        return StorySavedData.get(overworld());
    }

    List<ArchivistEntity> archivists() {
        return entities(ArchivistEntity.class);
    }

    List<Mannequin> stolen() {
        // Plain mannequins are excluded; only those MemorySpawner flags as stolen count.
        return entities(Mannequin.class).stream().filter(MemorySpawner::isStolenMemory).toList();
    }

    <T extends Entity> List<T> entities(Class<T> type) {
        // Streams every loaded overworld entity and keeps those of the given class, cast to it.
        return StreamSupport.stream(overworld().getAllEntities().spliterator(), false)
                .filter(type::isInstance).map(type::cast).toList();
    }
}
