/*
 * Tests the Chronosphere, which rewinds the player's state, inventory, recent tosses and container
 * changes to a recorded frame. Each test puts the item in hotbar slot 1 with slot 0 selected and
 * the opening marked seen. A test then calls "hotbar 1" and "use" to rewind, and compares the
 * player, the item entities and the containers afterward. Rewinding is allowed once per game day,
 * and that lock survives a restart. Use is refused with a container open or during the cooldown
 * after the Archivist's gift. When no frame is recorded, as after a dimension change, a rejoin, a
 * death or a cutscene, use answers with the same locked text.
 */
package com.briribex.echoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.briribex.echoes.cutscene.OpeningCutscene;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChronosphereTest extends HostTest {
    /**
     * Action bar line for a successful rewind.
     */
    private static final String REWIND = "[actionbar] Dev: Time folds back.";
    /**
     * Shown after a rewind the same day. It is also shown when no frame has been recorded yet.
     */
    private static final String LOCKED = "[actionbar] Dev: The Chronosphere cannot turn back time again today";

    /** The Chronosphere sits in hotbar slot 1, slot 0 is for other things; the opening was seen before. */
    @BeforeEach
    void holdChronosphere() {
        host.player().getPersistentData().putBoolean(OpeningCutscene.SEEN_TAG, true);
        // Leaves slot 0 selected so that "hold" fills slot 0 and the Chronosphere stays untouched.
        run("hotbar 1", "hold rewritten:chronosphere", "hotbar 0");
    }

    @Test
    void rewindRestoresThePlayerAsTheyWereTenSecondsAgo() {
        // This is the state to come back to: 3 compasses in slot 0 and health 20 - 4 = 16. The 250
        // ticks that follow pass the ten-second window.
        run("hold compass 3", "hurt 4", "tick 250");
        ServerPlayer p = host.player();
        // Every change below comes after the recorded frame, so the rewind must undo all of them.
        run("tp 5 64 5", "hurt 6", "hold echo_shard");
        p.setYRot(90);
        p.getFoodData().setFoodLevel(12);
        p.getFoodData().setSaturation(1);
        p.setDeltaMovement(new Vec3(0.5, 0, 0));
        p.setRemainingFireTicks(100);
        p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200, 1));
        p.getEnderChestInventory().setItem(0, new ItemStack(Items.ECHO_SHARD));

        // Rewinding restores the position, health, compasses and yaw. It resets food to 20,
        // saturation to 5, motion to zero, and removes the fire, effects and ender chest item.
        List<String> lines = run("hotbar 1", "use", "look");
        assertTrue(lines.contains(REWIND), lines.toString());
        assertEquals(1, matching(lines, "at 0.5 64.0 0.5, survival, health 16.0").size(), lines.toString());
        assertTrue(lines.contains("[look] slot 0: 3 minecraft:compass"), lines.toString());
        assertEquals(0, p.getYRot());
        assertEquals(20, p.getFoodData().getFoodLevel());
        assertEquals(5.0F, p.getFoodData().getSaturationLevel());
        assertEquals(Vec3.ZERO, p.getDeltaMovement());
        assertEquals(0, p.getRemainingFireTicks());
        assertTrue(p.getActiveEffects().isEmpty());
        assertTrue(p.getEnderChestInventory().getItem(0).isEmpty());
    }

    @Test
    void tossedItemsAndOpenedContainersAreTakenBack() {
        // The two chests at 3 and 4 on x join into one 54-slot double chest.
        run("place chest 3 64 3", "place chest 4 64 3", "place barrel 3 64 5");
        Container west = chest(3, 64, 3);
        Container east = chest(4, 64, 3);
        west.setItem(3, new ItemStack(Items.ECHO_SHARD, 2));
        east.setItem(3, new ItemStack(Items.COMPASS));
        // The toss is recorded, so one item entity lies in the world until the rewind.
        run("hold compass 3", "tick 5", "toss");
        assertEquals(1, matching(run("look"), "minecraft:item").size());

        // take from the east half, put it in the west half, put nothing in the barrel
        List<String> opened = run("open 4 64 3", "swap 30", "swap 3", "close", "open 3 64 5", "swap 0", "close");
        // Slot 30 of the double chest is 27 + 3, the east chest's slot 3, where the compass was
        // put.
        assertTrue(opened.contains("[container] 54 slots at 4 64 3"), opened.toString());
        assertTrue(opened.contains("[container] slot 30: 1 minecraft:compass"), opened.toString());
        assertTrue(chest(3, 64, 5).getItem(0).is(Items.ECHO_SHARD));

        List<String> lines = run("hotbar 1", "use", "look");
        assertTrue(lines.contains(REWIND), lines.toString());
        assertTrue(matching(lines, "minecraft:item").isEmpty(), lines.toString());
        assertTrue(lines.contains("[look] slot 0: 3 minecraft:compass"), lines.toString());
        // Both halves of the double chest and the barrel are back as they were before they were
        // opened.
        assertEquals("2 minecraft:echo_shard", west.getItem(3).toString());
        assertEquals("1 minecraft:compass", east.getItem(3).toString());
        assertTrue(chest(3, 64, 5).getItem(0).isEmpty());
    }

    @Test
    void refusedWithAContainerOpenAndWhileWarmingUp() {
        // Using with the chest open is refused, and the player stays at x 5.
        run("place chest 3 64 3", "tick 5", "tp 5 64 5", "open 3 64 3", "hotbar 1");
        assertTrue(run("use").contains("[actionbar] Dev: Close the container before turning back time"));
        assertEquals(5.0, host.player().getX());

        // The Archivist's gift comes with a 400 tick cooldown
        run("close", "summon rewritten:archivist 8 64 8", "kill rewritten:archivist");
        // The cooldown right after the boss's death blocks the use without moving the player.
        assertTrue(run("use").contains("[actionbar] Dev: The Chronosphere is still warming up"));
        assertEquals(5.0, host.player().getX());
        // Once the 400 ticks have passed, the same use rewinds.
        assertTrue(run("tick 400", "use").contains(REWIND));
    }

    @Test
    void theLockHoldsForTheRestOfTheDayAcrossARestart() {
        // Five ticks give the first rewind a frame to return to.
        run("tick 5", "hotbar 1");
        assertTrue(run("use").contains(REWIND));
        // A second use the same day is locked.
        assertTrue(run("tick 5", "use").contains(LOCKED));
        restart();
        // After the restart the lock still holds and the player is not moved.
        run("hotbar 1", "tick 5", "tp 5 64 5");
        assertTrue(run("use").contains(LOCKED));
        assertEquals(5.0, host.player().getX());
        // Forcing day 1 lifts the lock. The rewind returns to 0.5, the spot before the teleport to
        // 9 64 9.
        run("/rewritten force_day 1", "tick 5", "tp 9 64 9");
        assertTrue(run("use").contains(REWIND));
        assertEquals(0.5, host.player().getX());
    }

    @Test
    void nothingIsRecordedForACutsceneViewer() {
        // Twenty ticks into the opening, the player is a spectator, and use gives the locked text.
        run("tick 5", "hotbar 1", "/rewritten play_opening", "tick 20");
        assertTrue(host.player().isSpectator());
        assertTrue(run("use").contains(LOCKED));
        // Enter skips the rest of the opening, and two ticks let the player return to 0.5.
        run("tick 30", "key enter", "tick 2");
        assertEquals(0.5, host.player().getX());
        // The rewind lands at 0.5, a frame recorded after the cutscene, not a spot from during it.
        assertTrue(run("tick 5", "tp 5 64 5", "use").contains(REWIND));
        assertEquals(0.5, host.player().getX());
    }

    @Test
    void changingDimensionOrLoggingOutForgetsFramesAndTosses() {
        // The compass is tossed before the trip to the Nether and back.
        run("hold compass", "tick 5", "toss", "tp 0 64 0 minecraft:the_nether", "tp 9 64 9 minecraft:overworld");
        // Right after the return no frame exists, so use gives the locked text.
        assertTrue(run("hotbar 1", "use").contains(LOCKED));
        run("tick 5", "tp 12 64 12");
        assertTrue(run("use").contains(REWIND));
        // The rewind returns to x 9, where the player came back, and the earlier compass stays on
        // the ground.
        assertEquals(9.0, host.player().getX());
        assertEquals(List.of("1 minecraft:compass"), itemsLying());

        // A new day clears the lock. The rejoin then forgets all frames, so the next use is locked
        // until five more ticks are recorded.
        run("/rewritten force_day 1", "tick 5", "leave", "join", "hotbar 1");
        assertTrue(run("use").contains(LOCKED));
        assertTrue(run("tick 5", "use").contains(REWIND));
    }

    @Test
    void framesFromBeforeADeathAreForgotten() {
        // Dying drops the compasses and the Chronosphere; a new Chronosphere is then held after
        // the respawn.
        run("hold compass 3", "tick 5", "die", "tick", "respawn", "hotbar 1", "hold rewritten:chronosphere", "tick 5");
        List<String> lines = run("use", "look");
        assertTrue(lines.contains(REWIND), lines.toString());
        // The rewind does not bring back the items from before the death, and both dropped stacks
        // stay lying.
        assertTrue(matching(lines, "[look] slot 0").isEmpty(), lines.toString());
        assertEquals(List.of("1 rewritten:chronosphere", "3 minecraft:compass"), itemsLying());
    }

    @Test
    void aChestHeldOpenPastTheBufferGetsBackWhatWasTaken() {
        run("place chest 3 64 3");
        chest(3, 64, 3).setItem(0, new ItemStack(Items.ECHO_SHARD));
        // The chest is opened 250 ticks before the item is taken, well past the buffer, yet the
        // item still goes back on rewind.
        run("tick 5", "open 3 64 3", "tick 250", "swap 0", "close");
        List<String> lines = run("hotbar 1", "use", "look");
        assertTrue(lines.contains(REWIND), lines.toString());
        assertTrue(matching(lines, "[look] slot 0").isEmpty(), lines.toString());
        assertEquals("1 minecraft:echo_shard", chest(3, 64, 3).getItem(0).toString());
    }

    @Test
    void tossesOlderThanTheBufferStayInTheWorld() {
        // The compass is tossed 205 ticks before the rewind and falls outside the buffer. The echo
        // shard tossed just before the rewind is taken back.
        run("hold compass", "tick 5", "toss", "tp 20 64 20", "tick 205", "hold echo_shard", "toss");
        assertEquals(List.of("1 minecraft:compass", "1 minecraft:echo_shard"), itemsLying());
        List<String> lines = run("hotbar 1", "use", "look");
        assertTrue(lines.contains(REWIND), lines.toString());
        assertEquals(List.of("1 minecraft:compass"), itemsLying());
        assertTrue(matching(lines, "[look] slot 0").isEmpty(), lines.toString());
    }

    private List<String> itemsLying() {
        // Lists the item stacks on the ground near the origin, sorted, so that order does not
        // matter in the asserts.
        return host.player().level().getEntitiesOfClass(ItemEntity.class, new AABB(-64, 0, -64, 64, 128, 64))
                .stream().map(e -> e.getItem().toString()).sorted().toList();
    }

    /**
     * The cast works for chests and barrels alike. For a chest it returns that single block's
     * container, so its slots number 0..26.
     */
    private Container chest(int x, int y, int z) {
        return (Container) host.player().level().getBlockEntity(new BlockPos(x, y, z));
    }
}
