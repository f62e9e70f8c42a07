/*
 * JUnit tests drive a running server through text commands given to run, which returns the output
 * lines those commands produce. The tests then check those lines, and also the world directly
 * through the overworld and the story saved data. Before each test the new player's opening
 * cutscene is skipped. Most tests then place the Archive with its portal origin at 100 64 0 and
 * walk, click, kill, summon or restart to exercise the room gates, portal, pits, block protection,
 * mob filtering, lore signs and the marked map. The private helpers read the overworld and its
 * story data, and check whether an aisle gate is closed.
 */
package com.briribex.echoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briribex.echoes.archive.ArchiveGenerator;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.story.LoreSigns;
import com.briribex.echoes.story.StorySavedData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Archive placed with its portal origin at 100 64 0: portal 100..102 64 0..2, entrance stand 100 25 3; rooms
 * run east along the aisle z 3 (skeleton 159..170, spider 171..182, shrine 195..204, parkour from 205, lever
 * 243..252) to the boss room 269..290 24 -7..14; the bounds are 98 22 -8 .. 292 36 16.
 */
class ArchiveTest extends HostTest {
    /**
     * Most tests issue this through the default player Dev's run. The first test sends it as Alex
     * through a player command source to check who may use it.
     */
    private static final String PLACE = "/rewritten place_archive";

    /** The opening cutscene of a new player would take the player away: skipped, as Enter does. */
    @BeforeEach
    void skipOpening() {
        // Skipping before each test keeps the cutscene from moving the player while a test
        // teleports and ticks.
        OpeningCutscene.skip(host.player());
    }

    @Test
    void placeArchiveBuildsItUnderThePortalForOperatorsOnly() {
        // Alex is a freshly joined player who issues the command as himself. The Archive position
        // staying null shows that nothing was placed for him.
        ServerPlayer alex = join("Alex");
        host.server().getCommands().performPrefixedCommand(CommandSourceStack.forPlayer(alex), PLACE);
        assertNull(story().getArchivePos());

        // With the origin at 100 64 0, the portal spans 100..102 by 0..2 with its centre at 101 64
        // 1, and the entrance stand at 100 25 3 rests on the block at 100 24 3.
        List<String> lines = run("tp 100 64 0", PLACE, "block 101 64 1", "block 100 24 3");
        assertTrue(lines.contains("[chat] Dev: Archive underground; portal at BlockPos{x=101, y=64, z=1}"));
        assertTrue(lines.contains("[block] 101 64 1 rewritten:archive_portal[cleared=false]"));
        assertTrue(lines.contains("[block] 100 24 3 minecraft:reinforced_deepslate"));
        // Placing the Archive records the stand as the Archive position and moves the story to
        // POST_REWRITE.
        assertEquals(new BlockPos(100, 25, 3), story().getArchivePos());
        assertEquals(StorySavedData.Phase.POST_REWRITE, story().getPhase());
        // The AABB's upper corner is one past the last block, 292 36 16, because a block at 292
        // fills x 292..293. A mob counts only if it carries the Archive tag, must persist and has
        // a home.
        List<Mob> mobs = level().getEntitiesOfClass(Mob.class, new AABB(98, 22, -8, 293, 37, 17),
                m -> m.entityTags().contains(ArchiveGenerator.ARCHIVE_MOB_TAG) && m.isPersistenceRequired() && m.hasHome());
        assertEquals(13, mobs.size());
    }

    @Test
    void portalCarriesThePlayerDownAndIsClearedOnceTheArchivistFalls() {
        // One tick after stepping into the portal centre, the player stands at the middle of the
        // stand block, 100.5 25.0 3.5.
        run("tp 100 64 0", PLACE, "tp 101.5 64 1.5", "tick");
        assertEquals(List.of("[look] Dev in minecraft:overworld at 100.5 25.0 3.5, survival, health 20.0, day 0"),
                matching(run("look 0"), "Dev in"));
        // The point 280 25 3 lies inside the boss room 269..290. The boss is spawned there and
        // killed, and one tick lets the portal react.
        run("tp 280 25 3", "/rewritten spawn_archivist", "kill rewritten:archivist", "tick");
        // Every one of the nine portal blocks must switch to cleared=true, not only the centre.
        for (int x = 100; x <= 102; x++) {
            for (int z = 0; z <= 2; z++) {
                assertTrue(run("block " + x + " 64 " + z).get(0).endsWith("rewritten:archive_portal[cleared=true]"));
            }
        }
        // A portal block placed after the boss fell still reads cleared=true, and it keeps doing
        // so after a leave and rejoin.
        run("place rewritten:archive_portal 101 64 1", "leave", "join");
        assertTrue(matching(run("block 101 64 1"), "[cleared=true]").size() == 1);
    }

    @Test
    void combatRoomSealsBehindThePlayerAndOpensOnlyWhenEveryMobIsDead() {
        // At x 155 the player is still west of the skeleton room (159..170), so its west gate at
        // 159 stays open.
        run("tp 100 64 0", PLACE, "tp 155.5 25 3.5", "tick");
        assertTrue(level().getBlockState(new BlockPos(159, 25, 3)).isAir());
        // Entering at 161.5 seals the room. After three skeleton kills it stays sealed; the next
        // kill and tick open it.
        run("tp 161.5 25 3.5", "tick", "kill skeleton", "kill skeleton", "kill skeleton", "tick");
        // x 159 and 170 are the skeleton room's ends, and 171 is the spider room's west end.
        assertTrue(sealed(159) && sealed(170) && sealed(171));
        List<String> lines = run("kill skeleton", "tick");
        assertTrue(lines.contains("[advancement] Dev has made the advancement [Bone Memories]"));
        assertFalse(sealed(159) || sealed(170) || sealed(171));
        // The spider room's far end at 182 stays shut because its own mobs are still alive.
        assertTrue(sealed(182));
    }

    @Test
    void combatRoomsAreRebuiltAfterARestartWithTheirSurvivingMobs() {
        // Two skeletons die before the restart. After it, the rebuilt room is still sealed
        // following one more kill and opens on the last one.
        run("tp 100 64 0", PLACE, "tp 161.5 25 3.5", "tick", "kill skeleton", "kill skeleton", "tick");
        restart();
        run("kill skeleton", "tick");
        assertTrue(sealed(159) && sealed(170));
        // The advancement is announced exactly once, even though the room's state went through a
        // restart.
        assertEquals(1, matching(run("kill skeleton", "tick"), "[Bone Memories]").size());
        assertFalse(sealed(159) || sealed(170));
    }

    @Test
    void shrineButtonClearsTheBedrockAndOpensTheParkour() {
        // A button placed and clicked outside the Archive at 90 65 0 must leave the shrine gates
        // at 204 and 205 closed.
        run("tp 100 64 0", PLACE, "place stone_button 90 65 0", "click 90 65 0");
        assertTrue(sealed(204) && sealed(205));
        // The shrine's own button is at 197 26 0. Pressing it plays the beacon deactivate sound at
        // the gate, 204 25 3.
        List<String> lines = run("tp 198.5 25 3.5", "click 197 26 0");
        assertTrue(lines.contains("[sound] minecraft:block.beacon.deactivate at 204 25 3"));
        assertFalse(sealed(204) || sealed(205));
    }

    @Test
    void leverOpensItsGateAndAwardsOnlyPlayersNearby() {
        run("tp 100 64 0", PLACE);
        // Alex joins but is never teleported to the lever room, so Dev is the player near the
        // lever when it is clicked.
        ServerPlayer alex = join("Alex");
        assertTrue(sealed(252) && sealed(253));
        List<String> lines = run("tp 246.5 25 3.5", "click 247 26 0");
        assertFalse(sealed(252) || sealed(253));
        assertTrue(lines.contains("[advancement] Dev has made the advancement [Throw the Switch]"));
        assertTrue(matching(lines, "Alex has made").isEmpty());
        // Checks Alex's stored progress as well as the chat lines, so a silent award would also
        // fail the test.
        assertFalse(alex.getAdvancements().getOrStartProgress(host.server().getAdvancements()
                .get(Identifier.parse("rewritten:throw_the_switch"))).isDone());
    }

    @Test
    void fallingIntoAPitPutsThePlayerBackAtTheRoomStart() {
        // Block 112 24 1 is below the stand level. After one tick the player is set back on the
        // aisle at 108.5 25.0 3.5.
        run("tp 100 64 0", PLACE, "tp 112.5 24 1.5", "tick");
        assertEquals(List.of("[look] Dev in minecraft:overworld at 108.5 25.0 3.5, survival, health 20.0, day 0"),
                matching(run("look 0"), "Dev in"));
    }

    @Test
    void protectionRefusesBreakingAndPlacingInsideTheBoundsOnly() {
        run("tp 100 64 0", PLACE);
        // Four of these actions hit the bounds 98 22 -8 .. 292 36 16 or their inside, and three
        // lie one block outside: 97 on x, 293 on x, and 37 on y. Only the first four are refused,
        // and the others produce no output line at all.
        List<String> lines = run("break 99 25 3", "place cobblestone 100 25 2", "break 98 22 -8", "break 292 36 16",
                "break 97 22 -8", "break 293 36 16", "place cobblestone 292 37 16");
        assertEquals(List.of("[block] breaking at 99 25 3 was refused", "[block] placing at 100 25 2 was refused",
                "[block] breaking at 98 22 -8 was refused", "[block] breaking at 292 36 16 was refused"), lines);
        // The wall block at 99 25 3 survived the refused break, and no cobblestone appeared at 100
        // 25 2.
        assertTrue(sealed(99) && level().getBlockState(new BlockPos(100, 25, 2)).isAir());
        assertTrue(level().getBlockState(new BlockPos(97, 22, -8)).isAir());
        assertTrue(level().getBlockState(new BlockPos(292, 37, 16)).is(Blocks.COBBLESTONE));
    }

    @Test
    void strayMobsAreKeptOutWhileCommandedOnesStay() {
        run("tp 100 64 0", PLACE);
        // The first two summons, a natural zombie and a cow inside the Archive, are refused. The
        // commanded zombie, the mannequin and the archivist inside, and both summons outside at 90
        // 64 0, go through.
        List<String> lines = run("summon zombie 101 25 2 natural", "summon cow 101 25 2", "summon zombie 101 25 2",
                "summon mannequin 102 25 2", "summon rewritten:archivist 103 25 2", "summon cow 90 64 0",
                "summon zombie 90 64 0 natural");
        assertEquals(List.of("[summon] refused", "[summon] refused"), lines.subList(0, 2));
        assertEquals(List.of(), matching(lines.subList(2, lines.size()), "refused"));
        // Within three blocks of the stand there are no cows, and the three commanded mobs inside
        // are all present.
        List<String> near = run("tp 101.5 25 3.5", "look 3");
        assertTrue(matching(near, "minecraft:cow").isEmpty());
        assertEquals(3, matching(near, "minecraft:zombie").size() + matching(near, "minecraft:mannequin").size()
                + matching(near, "rewritten:archivist").size());
    }

    @Test
    void loreSignsStandInEveryRoomAndAroundThePortal() {
        run("tp 100 64 0", PLACE);
        List<String> texts = new ArrayList<>();
        // Scans every block of the bounds and collects the first front line of each sign.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(98, 22, -8), new BlockPos(292, 36, 16))) {
            if (level().getBlockEntity(pos) instanceof SignBlockEntity sign) texts.add(sign.getText(true).getMessage(0, false).getString());
        }
        // Expects 38 signs in all.
        assertEquals(16 * 2 + 6, texts.size());
        // Every entry of LoreSigns.TEXTS shows up by its first line somewhere in the Archive.
        for (String[] text : LoreSigns.TEXTS) assertTrue(texts.contains(text[0]), text[0]);
        // One wall sign hangs near each corner of the boss room, at z -6 facing south and at z 13
        // facing north.
        List<String> boss = run("block 271 26 -6", "block 288 26 -6", "block 271 26 13", "block 288 26 13");
        assertTrue(boss.get(0).startsWith("[block] 271 26 -6 minecraft:warped_wall_sign[facing=south] sign \"Memory is\""));
        assertTrue(boss.get(3).startsWith("[block] 288 26 13 minecraft:warped_wall_sign[facing=north] sign \"Every ending\""));
        assertEquals(4, matching(boss, "warped_wall_sign").size());
        // Four signs stand three blocks out from the portal centre 101 65 1: west, east, north and
        // south.
        List<String> portal = run("block 98 65 1", "block 104 65 1", "block 101 65 -2", "block 101 65 4");
        assertTrue(portal.get(0).contains("[facing=west] sign \"History remembers.\""));
        assertTrue(portal.get(3).contains("[facing=south] sign \"He watched.\" / \"We forgot.\""));
    }

    @Test
    void aPlayerJoiningAfterThePlacementGetsTheMarkedMapOnce() {
        // Two leave and join cycles after the placement must still add just one map.
        run("tp 100 64 0", PLACE, "leave", "join", "leave", "join");
        List<ItemStack> maps = new ArrayList<>();
        for (int i = 0; i < host.player().getInventory().getContainerSize(); i++) {
            if (host.player().getInventory().getItem(i).is(Items.FILLED_MAP)) maps.add(host.player().getInventory().getItem(i));
        }
        assertEquals(1, maps.size());
        // The map is recognised by its translatable item name rather than by its map id.
        assertEquals(Component.translatable("item.rewritten.archive_map_filled"), maps.get(0).get(DataComponents.ITEM_NAME));
        List<MapDecoration> marks = new ArrayList<>();
        // The decorations are read from the map's saved data in the overworld.
        MapItem.getSavedData(maps.get(0), level()).getDecorations().forEach(marks::add);
        assertEquals(1, marks.size());
        assertEquals(101, marks.get(0).x());
        assertEquals(1, marks.get(0).z());
    }

    /**
     * Joins a second named player through the host and looks them up by name on the server.
     */
    private ServerPlayer join(String name) {
        run("join " + name);
        return host.server().getPlayerList().getPlayerByName(name);
    }

    /** The gate line of the aisle at x is closed (blocks at feet and head height). */
    private boolean sealed(int x) {
        // Both the feet block (y 25) and the head block (y 26) on the aisle z 3 must be non-air. A
        // gate with either block open counts as not sealed.
        return !level().getBlockState(new BlockPos(x, 25, 3)).isAir() && !level().getBlockState(new BlockPos(x, 26, 3)).isAir();
    }

    private ServerLevel level() {
        return host.server().overworld();
    }

    /**
     * Story state lives in overworld saved data, so reads after restart() see the reloaded values.
     */
    private StorySavedData story() {
        return StorySavedData.get(level());
    }
}
