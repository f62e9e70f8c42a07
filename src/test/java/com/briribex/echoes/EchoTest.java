/*
 * Tests how advancements become Echo records, and what those records turn into after the Great
 * Rewrite. A record holds the place, the path walked and the gear held; the record count also
 * checks that no second record is added. After the rewrite, records spawn looping memory
 * mannequins, which the player can free one by one. The tests also cover rebuilding records after
 * the data file is lost, the Archive rooms' one-time memory demos, debug commands, the Eye of
 * Echo, the Memory Lantern and how memories are rendered. The helpers earn advancements at a spot,
 * force the rewrite, read the echo saved data and list memory mannequins still present.
 */
package com.briribex.echoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briribex.echoes.archive.ArchiveRooms.Room;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.echo.EchoSavedData.EchoRecord;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.story.StorySavedData;

import host.Console;
import host.Launcher;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EchoTest extends HostTest {
    @BeforeEach
    void openingAlreadySeen() {
        // Marking the opening seen keeps it from playing while these tests run.
        host.player().getPersistentData().putBoolean(OpeningCutscene.SEEN_TAG, true);
    }

    /** Stands at x 64 z long enough for the recent path to lie there, then earns the advancement holding the item. */
    private List<String> earnAt(int x, int z, String item, String advancement) {
        // The 100 ticks at the spot let the recent path settle there before the advancement is
        // earned.
        return run("tp " + x + " 64 " + z, "tick 100", "hold " + item, "advance " + advancement);
    }

    private List<String> rewrite() {
        // The 210 ticks after forcing the rewrite let it finish before anything is checked.
        return run("/rewritten force_rewrite", "tick 210");
    }

    private EchoSavedData echoes() {
        return EchoSavedData.get(host.server().overworld());
    }

    private EchoRecord record(String id) {
        // Returns the first record with that advancement id, or null if there is none.
        return echoes().getRecords().stream().filter(r -> r.advancementId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Keeps memory mannequins that are not removed. With loopsOnly, it keeps only the looping
     * ones.
     */
    private List<Mannequin> memories(boolean loopsOnly) {
        List<Mannequin> out = new ArrayList<>();
        for (Entity e : host.server().overworld().getAllEntities()) {
            if (e instanceof Mannequin m && !m.isRemoved() && MemorySpawner.isMemoryEntity(m)
                    && (!loopsOnly || MemorySpawner.isLoopingMemory(m))) out.add(m);
        }
        return out;
    }

    @Test
    void tracksEachAdvancementOnceWithPlacePathAndGearUntilTheRewrite() {
        // The player walks 10, 12, 14, 16 along x with ticks between steps, then earns four
        // advancements. Only mine_stone and othermod:first_step are recorded.
        run("tp 10 64 10", "tick 8", "tp 12 64 10", "tick 4", "tp 14 64 10", "tick 4", "tp 16 64 10", "tick 4",
                "hold minecraft:compass", "advance minecraft:story/mine_stone",
                "advance minecraft:recipes/misc/charcoal", "advance rewritten:seeker_of_echoes", "advance othermod:first_step");
        EchoRecord stone = record("minecraft:story/mine_stone");
        // The record's place is where the player stood when earning it, and that place is also the
        // last point of the path.
        assertEquals(new BlockPos(16, 64, 10), stone.pos());
        assertEquals("minecraft:overworld", stone.dimension().toString());
        assertTrue(stone.path().containsAll(List.of(new BlockPos(12, 64, 10), new BlockPos(14, 64, 10))));
        assertEquals(new BlockPos(16, 64, 10), stone.path().get(stone.path().size() - 1));
        assertEquals("1 minecraft:compass", stone.gear().mainHand().toString());
        assertEquals(List.of("minecraft:story/mine_stone", "othermod:first_step"),
                echoes().getRecords().stream().map(EchoRecord::advancementId).toList());

        run("join Alex");
        ServerPlayer alex = host.server().getPlayerList().getPlayerByName("Alex");
        alex.getPersistentData().putBoolean(OpeningCutscene.SEEN_TAG, true);
        AdvancementHolder mineStone = host.server().getAdvancements().get(Identifier.parse("minecraft:story/mine_stone"));
        // Alex earning the same advancement keeps Dev's record, and still only two records exist.
        alex.getAdvancements().award(mineStone, "done");
        assertEquals(new BlockPos(16, 64, 10), record("minecraft:story/mine_stone").pos());
        assertEquals(2, echoes().getRecords().size());

        rewrite();
        // After the rewrite, a new advancement adds no record.
        run("advance minecraft:story/smelt_iron", "tick");
        assertEquals(2, echoes().getRecords().size());
    }

    @Test
    void forceRewriteRecordsAdvancementsCompletedBeforeEchoesWereKept() throws Exception {
        earnAt(5, 5, "minecraft:compass", "minecraft:story/mine_stone");
        // The server is stopped and the echo data file deleted, then booted again. The console
        // output queued during the boot is drained before the next command.
        host.run("stop");
        Files.delete(dir.resolve("world/overworld/data/rewritten_echoes.json"));
        host = Launcher.boot(dir);
        Console.drain();
        run("tp 20 64 20");
        assertTrue(rewrite().contains("[chat] Dev: Great Rewrite forced"));
        // The lost advancement is recorded again at the player's current spot, 20 64 20, not at 5
        // 64 5 where it was earned.
        assertEquals(new BlockPos(20, 64, 20), record("minecraft:story/mine_stone").pos());
    }

    @Test
    void loopingMemoryWalksItsPathInTheRecordedGearUntilThePlayerLeaves() {
        earnAt(10, 10, "minecraft:compass", "minecraft:story/mine_stone");
        rewrite();
        // One Echo mannequin within 30 blocks wears the recorded compass.
        List<String> seen = matching(run("tp 10 64 10", "tick 10", "look 30"), "minecraft:mannequin \"Echo\"");
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).endsWith("gear mainhand 1 minecraft:compass"));
        Mannequin loop = memories(true).get(0);
        double x = loop.getX(), z = loop.getZ();
        // Its position changes within seven ticks as it walks the path.
        run("tick 7");
        assertNotEquals(x + " " + z, loop.getX() + " " + loop.getZ());
        // Attacks are cancelled and its health stays 20.
        assertTrue(run("attack minecraft:mannequin").contains("[attack] cancelled"));
        assertEquals(20.0F, loop.getHealth());
        // Moving 100 blocks away removes the looping memory within ten ticks.
        run("tp 100 64 100", "tick 10");
        assertTrue(memories(true).isEmpty());
    }

    @Test
    void freeingOwnMemoriesReunitesThemButAnotherPlayersStaysLooping() {
        earnAt(10, 10, "minecraft:compass", "minecraft:story/mine_stone");
        // Two advancements give two memories to free, hence the counts 1/2 and 2/2.
        earnAt(70, 10, "minecraft:compass", "minecraft:adventure/kill_a_mob");
        rewrite();
        List<String> first = run("tp 10 64 10", "tick 10", "interact minecraft:mannequin");
        assertTrue(first.contains("[actionbar] Dev: Memory freed (1/2)"));
        assertTrue(first.contains("[advancement] Dev has made the advancement [Echoes of the Past]"));
        List<String> last = run("tp 70 64 10", "tick 10", "interact minecraft:mannequin");
        assertTrue(last.contains("[actionbar] Dev: Memory freed (2/2)"));
        assertTrue(last.contains("[advancement] Dev has made the advancement [Echoes Reunited]"));
        assertTrue(echoes().allHistoryFreed(host.player().getUUID()));
        // The Lantern's ally carries the compass from a freed memory.
        List<String> ally = run("hold rewritten:memory_lantern", "use", "look 3");
        assertTrue(matching(ally, "\"Echo Ally\"").get(0).endsWith("gear mainhand 1 minecraft:compass"));

        // Dev has already freed this memory. Once Alex joins nearby, one memory loops there again.
        run("tp 10 64 10", "tick 60", "join Alex", "tick 10");
        assertEquals(1, memories(true).size());
        // Dev's interaction frees nothing, and Alex's freed state stays false.
        List<String> lines = run("interact minecraft:mannequin", "tick");
        assertTrue(matching(lines, "Memory freed").isEmpty());
        assertEquals(1, memories(true).size());
        assertFalse(echoes().hasFreed(host.server().getPlayerList().getPlayerByName("Alex").getUUID(), "minecraft:story/mine_stone"));
    }

    @Test
    void archiveRoomsShowTheirDemoOnceUntilEchoesAreCleared() {
        rewrite();
        StorySavedData story = StorySavedData.get(host.server().overworld());
        BlockPos button = story.getShrineButtonPos();
        // The shrine demo shows one memory and plays a weak attack sound at the shrine button.
        List<String> shrine = run(enter(story, Room.SHRINE), "tick 20");
        assertEquals(1, memories(false).size());
        assertFalse(matching(shrine, "entity.player.attack.weak at " + button.getX() + " " + button.getY() + " " + button.getZ()).isEmpty());
        run(enter(story, Room.PARKOUR), "tick 10");
        assertEquals(1, memories(false).size());
        // The zombie room demo plays a strong attack sound within 40 ticks.
        assertFalse(matching(run(enter(story, Room.ZOMBIE), "tick 40"), "entity.player.attack.strong").isEmpty());
        assertTrue(run(enter(story, Room.BRIDGE), "tick 10").contains("[advancement] Dev has made the advancement [Spanning Echoes]"));
        assertTrue(run(enter(story, Room.MAZE), "tick 10").contains("[advancement] Dev has made the advancement [Labyrinth of Echoes]"));
        run(enter(story, Room.LEVER), "tick 10");
        assertEquals(1, memories(false).size());
        // A second visit to the shrine shows no memory, because each demo is shown once.
        run(enter(story, Room.SHRINE), "tick 20");
        assertTrue(memories(false).isEmpty());
        // Clearing the discoveries makes the shrine demo play again.
        assertTrue(run("/rewritten clear_echoes", "tick 10").contains("[chat] Dev: Echo discoveries cleared"));
        assertEquals(1, memories(false).size());
    }

    private static String enter(StorySavedData story, Room room) {
        // Each room is entered at its origin shifted 3, 1 and 4 blocks.
        BlockPos at = story.getRoomOrigin(room).offset(3, 1, 4);
        return "tp " + at.getX() + " " + at.getY() + " " + at.getZ();
    }

    @Test
    void debugCommandsSummonAHostileMemoryAndRecordOneHere() {
        assertTrue(run("/rewritten summon_memory").contains("[chat] Dev: Hostile memory summoned"));
        // The hostile memory appears at 0 65 0.
        assertEquals(new BlockPos(0, 65, 0), memories(false).get(0).blockPosition());
        // Records a debug memory here with the held compass and spawns it, making two memories in
        // all.
        List<String> lines = run("hold minecraft:compass", "/rewritten record_memory_here");
        assertTrue(lines.contains("[chat] Dev: Recorded + spawned memory at BlockPos{x=0, y=64, z=0}"));
        EchoRecord debug = echoes().getRecords().get(0);
        assertTrue(debug.advancementId().startsWith("rewritten:debug_memory_"));
        assertEquals("1 minecraft:compass", debug.gear().mainHand().toString());
        assertEquals(2, memories(false).size());
    }

    @Test
    void eyeOfEchoPointsOldestFirstInTurnAcrossDimensions() {
        // With no records at all, the Eye has nothing to point at.
        assertTrue(run("hold rewritten:eye_of_echo", "use").contains("[actionbar] Dev: Every Echo is free. The Eye has nothing left to show."));
        earnAt(10, 10, "minecraft:compass", "minecraft:story/mine_stone");
        earnAt(40, 10, "minecraft:compass", "minecraft:adventure/kill_a_mob");
        // A third advancement is earned in the Nether, and then the player returns to the
        // overworld.
        run("tp 0 64 0 minecraft:the_nether", "tick 100", "advance minecraft:nether/root", "tp 0 64 0 minecraft:overworld");
        List<String> first = run("hold rewritten:eye_of_echo", "use");
        assertTrue(first.contains("[actionbar] Dev: The Eye points to an Echo: Mine stone"));
        assertTrue(first.contains("[advancement] Dev has made the advancement [Seeker of Echoes]"));
        assertFalse(matching(first, "[sound] minecraft:entity.ender_eye.launch").isEmpty());
        // A second use straight away meets the Eye's cooldown.
        assertTrue(run("use").contains("[actionbar] Dev: The Eye of Echo is still clouded."));
        // Every 400 ticks the Eye points to the next record, oldest first. The Nether record is
        // reported as lying in another dimension, and then the turn wraps back to Mine stone.
        assertTrue(run("tick 400", "use").contains("[actionbar] Dev: The Eye points to an Echo: Kill a mob"));
        assertTrue(run("tick 400", "use").contains("[actionbar] Dev: The Echo of Root waits in another dimension"));
        assertTrue(run("tick 400", "use").contains("[actionbar] Dev: The Eye points to an Echo: Mine stone"));
    }

    @Test
    void memoryLanternCallsOneAllyThatFightsMonsters() {
        // Even with no memory freed, the Lantern calls an ally, which holds the Lantern itself.
        List<String> lines = run("tick", "hold rewritten:memory_lantern", "use", "look 3");
        assertTrue(lines.contains("[actionbar] Dev: A freed Echo answers the Lantern."));
        assertTrue(matching(lines, "\"Echo Ally\"").get(0).endsWith("gear mainhand 1 rewritten:memory_lantern"));
        assertTrue(run("use").contains("[actionbar] Dev: The Memory Lantern is still flickering"));
        run("summon minecraft:zombie 3 64 0", "tick 100");
        // Within 100 ticks the ally has hurt the zombie below full health.
        assertFalse(matching(run("look 6"), "minecraft:zombie").stream().anyMatch(l -> l.endsWith("health 20.0")));
        // After 800 ticks the Lantern's cooldown is over, but use is refused because the ally is
        // still present.
        assertTrue(run("tick 800", "use").contains("[actionbar] Dev: An Echo already walks beside you"));
    }

    @Test
    void memoriesAreDrawnSeeThroughWithCyanOrRedOutline() {
        run("/rewritten summon_memory");
        // The summoned memory renders see-through with a cyan outline.
        assertEquals(1, matching(run("render"), "[render] avatar Echo #").stream()
                .filter(l -> l.endsWith(" translucent outline #55FFFF")).count());
        // After 400 ticks of the replayed boss intro, two stolen memories render with a red
        // outline.
        run("/rewritten play enterbossroom", "tick 400");
        List<String> stolen = matching(run("render"), "[render] avatar Stolen Memory #");
        assertEquals(2, stolen.size());
        assertTrue(stolen.stream().allMatch(l -> l.endsWith(" translucent outline #FF5555")));
        // The last 100 ticks bring the total past the 475-tick intro length used in the boss
        // tests, so the replay ends.
        run("tick 100");
    }
}
