/*
 * Checks the village lore feature from start to finish through the test host. Villagers stay until
 * the story rewrite, then vanish and cannot be summoned. Plains houses each get one lore sign
 * once, other structures get a few signs after the rewrite, and the a_new_beginning ending refills
 * villages once. Each test drives the host with text actions through run and reads results from
 * the returned lines or straight from the overworld. Story flags in StorySavedData are set
 * directly to skip steps a test does not cover, and restart checks that nothing is placed or
 * spawned a second time.
 */
package com.briribex.echoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.story.LoreSigns;
import com.briribex.echoes.story.StorySavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.WallSignBlock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VillageLoreTest extends HostTest {
    /**
     * Matches one piece line of the structure action, such as "[structure] some_piece 0 64 0 .. 8
     * 70 8": group 1 is the piece name and groups 2 to 7 are the two corners, negatives allowed.
     */
    private static final Pattern PIECE = Pattern.compile("\\[structure] (\\S+) (-?\\d+) (-?\\d+) (-?\\d+) \\.\\. (-?\\d+) (-?\\d+) (-?\\d+)");

    /** A player who has already watched the opening, so no cutscene moves them away. */
    @BeforeEach
    void openingSeen() {
        OpeningCutscene.markSeen(host.player());
    }

    @Test
    void villagersStayBeforeTheRewriteAndFallSilentAfterIt() {
        run("summon villager 3 64 3", "tick 40");
        assertEquals(1, villagers(-20, -20, 20, 20));
        run("/rewritten force_rewrite", "tick 205");
        assertTrue(story().isRewriteDone());
        assertEquals(0, villagers(-20, -20, 20, 20));
        // Both forms of summon are refused after the rewrite, one refusal line each.
        assertEquals(List.of("[summon] refused", "[summon] refused"),
                run("summon villager 3 64 3 natural", "summon villager 3 64 3"));
    }

    @Test
    void silenceReachesVillagersOnChunkLoadEvery40TicksAndOnLogin() {
        run("summon villager 3 64 3", "summon villager 200 64 0", "tick");
        story().setRewriteDone(true);
        // The teleport loads the chunks near x 200, and within two ticks the villager there is
        // gone, while the one near the origin is still counted later.
        run("tp 200 64 0", "tick 2");
        assertEquals(0, villagers(190, -10, 210, 10));
        run("tick 37");
        assertEquals(1, villagers(-20, -20, 20, 20));
        run("tick");
        assertEquals(0, villagers(-20, -20, 20, 20));

        // The flag is cleared only so this summon is not refused; the villager then has to be
        // removed by leave and join alone.
        story().setRewriteDone(false);
        run("summon villager 203 64 3");
        story().setRewriteDone(true);
        run("leave", "join");
        assertEquals(0, villagers(190, -10, 210, 10));
    }

    @Test
    void eachVillageHouseGetsOneLoreSignOnceAcrossRestarts() {
        List<int[]> houses = pieces(run("structure village_plains 0 64 0"), "/houses/");
        List<int[]> outpost = pieces(run("structure pillager_outpost 0 64 30"), "pillager_outpost");
        assertEquals(4, houses.size());
        run("tick 40");
        for (int[] house : houses) assertEquals(1, signs(house).size());
        // Before the rewrite the outpost gets no sign, while every house gets one.
        assertTrue(signs(outpost.get(0)).isEmpty());
        BlockPos sign = signs(houses.get(0)).get(0);
        String read = run("block " + sign.getX() + " " + sign.getY() + " " + sign.getZ()).get(0);
        // The text must equal one LoreSigns.TEXTS entry, with its lines quoted and joined by " /
        // ".
        assertTrue(LoreSigns.TEXTS.stream().anyMatch(t -> read.contains("sign \"" + String.join("\" / \"", t) + "\"")), read);
        assertTrue(read.endsWith("light_blue, glowing"), read);

        restart();
        // The broken sign is not put back, so a house that already had its sign still counts as
        // done after the restart, even with the sign gone.
        run("break " + sign.getX() + " " + sign.getY() + " " + sign.getZ(), "tick 80");
        assertTrue(signs(houses.get(0)).isEmpty());
        for (int[] house : houses.subList(1, 4)) assertEquals(1, signs(house).size());
    }

    @Test
    void aHouseWithoutAWallIsRetriedLater() {
        int[] house = pieces(run("structure village_plains 0 64 0"), "/houses/").get(0);
        List<String> ring = new ArrayList<>();
        // The loops walk from the first printed corner to the second, so they need the first
        // corner to hold the smaller x and z.
        for (int x = house[0]; x <= house[3]; x++) {
            for (int z = house[2]; z <= house[5]; z++) {
                if (x == house[0] || x == house[3] || z == house[2] || z == house[5]) ring.add(x + " " + (house[1] + 1) + " " + z);
            }
        }
        // Breaking the ring one block above the box's lowest layer leaves no wall there, so the
        // first pass places nothing and only the pass after the rebuild places a sign.
        ring.forEach(at -> run("break " + at));
        run("tick 40");
        assertTrue(signs(house).isEmpty());
        ring.forEach(at -> run("place oak_planks " + at));
        run("tick 40");
        assertEquals(1, signs(house).size());
    }

    @Test
    void otherStructuresGetScatteredSignsOnceAfterTheRewrite() {
        List<int[]> built = new ArrayList<>(pieces(run("structure pillager_outpost 0 64 30"), "pillager_outpost"));
        // Any piece whose name contains "piece" counts.
        built.addAll(pieces(run("structure desert_pyramid -30 64 0"), "piece"));
        story().setRewriteDone(true);
        run("tick 40");
        List<BlockPos> placed = new ArrayList<>();
        for (int[] box : built) {
            List<BlockPos> signs = signs(box);
            assertTrue(signs.size() <= 2, "a structure of this size gets up to two signs");
            placed.addAll(signs);
        }
        assertTrue(placed.size() >= 1);
        run("tick 80");
        restart();
        run("tick 80");
        List<BlockPos> after = new ArrayList<>();
        built.forEach(box -> after.addAll(signs(box)));
        // The list comparison also checks order, which holds because the boxes are scanned in the
        // same order both times; any sign added or moved by the later passes or the restart fails
        // it.
        assertEquals(placed, after);
    }

    @Test
    void aNewBeginningRepopulatesEachVillageOnce() {
        run("structure village_plains 0 64 0", "structure village_desert 40 64 40");
        story().setRewriteDone(true);
        List<String> lines = run("/rewritten play_ending a_new_beginning", "tick 700");
        assertTrue(story().isNewBeginning());
        assertTrue(lines.contains("[chat] Dev: A new beginning. The villages stir with new life."));
        assertEquals(5, villagers(-15, -15, 15, 15));
        assertEquals(5, villagers(25, 25, 55, 55));
        // Natural summons work again after the new beginning, and the extra villager stays: six
        // after 80 ticks.
        assertTrue(run("summon villager 3 64 3 natural").get(0).startsWith("[summon] entity.minecraft.villager"));
        run("tick 80");
        assertEquals(6, villagers(-15, -15, 15, 15));

        restart();
        // The count after the restart must not grow, so repopulation does not run a second time.
        int kept = villagers(-60, -60, 60, 60);
        run("tick 80");
        assertEquals(kept, villagers(-60, -60, 60, 60));
    }

    private StorySavedData story() {
        return StorySavedData.get(host.server().overworld());
    }

    /**
     * Counts villagers not yet removed, at any height, whose x and z fall in the block range; the
     * + 1 keeps the whole last column, since an entity in column x1 has x below x1 + 1.
     */
    private int villagers(int x0, int z0, int x1, int z1) {
        int n = 0;
        for (Entity e : host.server().overworld().getAllEntities()) {
            if (e instanceof Villager && !e.isRemoved() && e.getX() >= x0 && e.getX() <= x1 + 1 && e.getZ() >= z0 && e.getZ() <= z1 + 1) n++;
        }
        return n;
    }

    /** The boxes of the pieces the {@code structure} action printed whose name contains {@code part}. */
    private static List<int[]> pieces(List<String> lines, String part) {
        List<int[]> out = new ArrayList<>();
        for (String line : lines) {
            Matcher m = PIECE.matcher(line);
            // Non-piece lines are skipped, the name test is a substring match, and each box comes
            // back as {x0, y0, z0, x1, y1, z1} in printed order.
            if (m.matches() && m.group(1).contains(part)) {
                out.add(new int[] {
                        Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                        Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), Integer.parseInt(m.group(7))});
            }
        }
        return out;
    }

    private List<BlockPos> signs(int[] box) {
        ServerLevel level = host.server().overworld();
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box[0], box[1], box[2]), new BlockPos(box[3], box[4], box[5]))) {
            // immutable() is needed because betweenClosed reuses one mutable position on every
            // step; only wall signs count.
            if (level.getBlockState(pos).getBlock() instanceof WallSignBlock) out.add(pos.immutable());
        }
        return out;
    }
}
