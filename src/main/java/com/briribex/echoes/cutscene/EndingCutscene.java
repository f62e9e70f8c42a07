/*
 * Runs the ending cinematic for each player on the server, one session per player keyed by UUID in
 * ACTIVE. start puts the player in spectator at a fixed camera, spawns an Archivist prop and
 * records the session. tickLevel then ages each session once per call for players in that level,
 * running the timed script in tickAction until ACTION_END, then credits, then finish. Props made
 * during the script are kept on the session and removed by cleanupProps at credits, skip, logout,
 * restart or when the player is gone. finish restores the player, sends them to overworld spawn at
 * morning and marks the story phase done.
 */
package com.briribex.echoes.cutscene;

import com.briribex.echoes.Compat;
import com.briribex.echoes.RewrittenMod;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.entity.ArchivistEntity;
import com.briribex.echoes.entity.ModEntities;
import com.briribex.echoes.item.ModItems;
import com.briribex.echoes.network.ModNetworking;
import com.briribex.echoes.story.ChronosphereHandler;
import com.briribex.echoes.story.StorySavedData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The final cinematic: the Archivist falls, the Chronosphere is held up and
 * shatters, memory flashes play, then the credits roll and the player returns
 * to spawn.
 */
public final class EndingCutscene {
    /** The action ends here; credits take the remaining runtime. */
    public static final int ACTION_END = 200;
    /**
     * Credits length in ticks, counted from ACTION_END: 30 * 15 = 450, so a session that runs to
     * the end finishes at age 200 + 450 = 650.
     */
    public static final int CREDITS_WAIT = 30 * 15;
    /**
     * Dust particles for the held Chronosphere; tickAction and shatter emit both colours from the
     * frame position.
     */
    private static final DustParticleOptions BLUE = new DustParticleOptions(0x4FC3F7, 1.2f);
    private static final DustParticleOptions PURPLE = new DustParticleOptions(0xAB47BC, 1.15f);
    /**
     * Dust for the cracks around the dropped Chronosphere.
     */
    private static final DustParticleOptions CRACK = new DustParticleOptions(0x81D4FA, 1.4f);

    /**
     * Static and shared by every level's tickLevel call; a session is only advanced by the level
     * its player is currently in.
     */
    private static final Map<UUID, EndingCutsceneSession> ACTIVE = new HashMap<>();
    /** Players with a pending ending choice. */
    private static final Set<UUID> PENDING_CHOICE = new HashSet<>();

    private EndingCutscene() {}

    /**
     * True from start until the session is removed by tickLevel, skip, onLogout or a restart.
     */
    public static boolean isActive(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    public static boolean anyActive() {
        return !ACTIVE.isEmpty();
    }

    /** Marks the player as having a choice to make. */
    public static void offerChoice(ServerPlayer player) {
        // Held apart from ACTIVE; starting or finishing a session leaves this set untouched.
        PENDING_CHOICE.add(player.getUUID());
    }

    /** Consumes a pending choice; returns whether one was pending. */
    public static boolean consumeChoice(ServerPlayer player) {
        // Removal doubles as the check, so a second call for the same choice returns false.
        return PENDING_CHOICE.remove(player.getUUID());
    }

    /**
     * Begins or restarts the ending for a player; does nothing unless the player is in a server
     * level.
     */
    public static void start(ServerPlayer player, boolean reclaimed) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // The old session is removed before the new one is made, so cleanup runs on its props
        // only.
        EndingCutsceneSession swapped = ACTIVE.remove(player.getUUID());
        if (swapped != null) {
            // A restart replaces any running session.
            cleanup(level, swapped);
            if (!swapped.finished) {
                player.setGameMode(swapped.previousGameType);
            }
        }

        // The camera is frozen at the player's current eye position and yaw; pitch is fixed at 8
        // degrees, tipping the view slightly down.
        Vec3 camPos = player.getEyePosition();
        float camYaw = player.getYRot();
        float camPitch = 8f;
        // Built from yaw alone with zero pitch, so forward is horizontal; all prop positions are
        // measured along it from camPos.
        Vec3 forward = Vec3.directionFromRotation(0, camYaw).normalize();
        EndingCutsceneSession s = new EndingCutsceneSession(
                player.getUUID(), reclaimed, player.gameMode.getGameModeForPlayer(),
                camPos, camYaw, camPitch, forward);
        ACTIVE.put(player.getUUID(), s);
        ChronosphereHandler.clearBuffer(player.getUUID());
        // Clear any stolen memories still in the world.
        MemorySpawner.despawnAllStolen(level);

        player.setGameMode(GameType.SPECTATOR);
        player.setInvisible(true);
        // Darkness lasts 690 ticks, longer than the full 650-tick runtime, and finish or onLogout
        // removes it early.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 690, 0, false, false, false));
        player.setDeltaMovement(Vec3.ZERO);

        teleportCamera(player, level, s);
        spawnArchivist(level, s);

        ModNetworking.startEndingCutscene(player);
        ModNetworking.endingCue(player, EndingCue.LETTERBOX, 0);
        ModNetworking.endingCue(player, EndingCue.SHAKE, 2);
        level.playSound(null, BlockPos.containing(camPos), SoundEvents.EVOKER_HURT,
                SoundSource.HOSTILE, 1f, 0.75f);
    }

    /** Before the credits, jumps to them; during the credits, finishes. */
    public static void skip(ServerPlayer player) {
        EndingCutsceneSession s = ACTIVE.get(player.getUUID());
        if (s == null || s.finished) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!s.creditsStarted) {
            // Jumping age to ACTION_END makes the credits timer in tickLevel start from now,
            // ending 450 ticks later.
            s.age = ACTION_END;
            beginCredits(level, player, s);
            return;
        }
        // Removed before finish so tickLevel never sees the session again.
        ACTIVE.remove(player.getUUID());
        finish(player, s);
    }

    /**
     * A player who logs out mid-ending gets back their game mode and visibility; the phase stays
     * in progress, so the ending plays again at their next login.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The session is removed even if the player check fails; cleanup and restoring only happen
        // for a server player in a server level.
        EndingCutsceneSession s = ACTIVE.remove(event.getEntity().getUUID());
        if (s != null && event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            cleanup(level, s);
            player.setGameMode(s.previousGameType == GameType.SPECTATOR ? GameType.SURVIVAL : s.previousGameType);
            player.setInvisible(false);
            player.removeEffect(MobEffects.DARKNESS);
        }
    }

    /**
     * Expected to be called per level; each call ages only the sessions whose player is in this
     * level.
     */
    public static void tickLevel(ServerLevel level) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, EndingCutsceneSession>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            EndingCutsceneSession s = it.next().getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(s.playerId);
            // A player no longer on the server has their session's props cleaned up in this level
            // and the session dropped.
            if (player == null) {
                cleanup(level, s);
                it.remove();
                continue;
            }
            if (player.level() != level) {
                continue;
            }

            s.age++;
            // True at ages 1, 21, 41 and so on, so stolen memories are cleared again once every 20
            // ticks.
            if (s.age % 20 == 1) {
                MemorySpawner.despawnAllStolen(level);
            }

            if (!s.creditsStarted) {
                tickAction(level, player, s);
                // At age 200 the credits begin; from the next tick on the session only waits in
                // the branch below.
                if (s.age >= ACTION_END) {
                    beginCredits(level, player, s);
                }
                continue;
            }

            // Sessions in credits do nothing until age 650, then are removed and finished.
            if (s.age >= ACTION_END + CREDITS_WAIT) {
                it.remove();
                finish(player, s);
            }
        }
    }

    /**
     * The action script, keyed on exact ages: events that fire on one tick use equality checks, so
     * each runs once per session unless age is moved.
     */
    private static void tickAction(ServerLevel level, ServerPlayer player, EndingCutsceneSession s) {
        int t = s.age;
        player.setDeltaMovement(Vec3.ZERO);
        // Re-teleporting every tick pins the spectator to the fixed camera.
        teleportCamera(player, level, s);
        // Point 3.2 blocks ahead where the Archivist started; the script's sounds play there.
        Vec3 seal = s.camPos.add(s.forward.scale(3.2));

        // Push the Archivist slowly back, keep it on the ground facing the camera,
        // and tip it further back over time.
        if (t >= 1 && t <= 45 && s.archivist != null && s.archivist.isAlive()) {
            // Adds 0.04 per tick over ticks 1 to 45, so by tick 45 the Archivist is 1.8 blocks
            // further back, 5.0 ahead of the camera.
            s.stagger += 0.04;
            Vec3 feet = s.camPos.add(s.forward.scale(3.2 + s.stagger));
            // Starts 1.5 below eye height and walks down through air to the first solid block or
            // the level's minimum Y; the Archivist stands one block above it.
            BlockPos under = BlockPos.containing(feet.x, s.camPos.y - 1.5, feet.z);
            while (under.getY() > level.getMinY() && level.getBlockState(under).isAir()) {
                under = under.below();
            }
            double floorY = under.getY() + 1.0;
            // Tilt grows 0.7 degrees per tick to 20.3 at tick 29, then from 21 by 3.2 per tick:
            // tick 45 gives 21 + 15 * 3.2 = 69, capped at 70.
            float pitch = t < 30 ? t * 0.7f : Math.min(70f, 21f + (t - 30) * 3.2f);
            s.archivist.setPos(feet.x, floorY, feet.z);
            s.archivist.setYRot(s.camYaw + 180f);
            s.archivist.setYBodyRot(s.camYaw + 180f);
            s.archivist.setYHeadRot(s.camYaw + 180f);
            s.archivist.setXRot(pitch);
            s.archivist.hideBossBar();
        }

        if (t == 12 || t == 24) {
            ModNetworking.endingCue(player, EndingCue.SHAKE, 2);
            level.playSound(null, BlockPos.containing(seal), SoundEvents.EVOKER_HURT,
                    SoundSource.HOSTILE, 0.85f, 0.7f);
        }

        // The flag keeps the drop from spawning twice if age lands on 30 again.
        if (t == 30 && !s.droppedSphere) {
            s.droppedSphere = true;
            spawnGroundChronosphere(level, s);
            ModNetworking.endingCue(player, EndingCue.SHAKE, 2);
            level.playSound(null, BlockPos.containing(seal), SoundEvents.ITEM_FRAME_REMOVE_ITEM,
                    SoundSource.MASTER, 1f, 0.85f);
        }

        // Ticks 33, 36 and so on up to 48 emit cracks at the dropped item.
        if (t > 30 && t < 50 && s.groundDrop != null && t % 3 == 0) {
            Vec3 p = s.groundDrop.position();
            level.sendParticles(CRACK, p.x, p.y + 0.15, p.z, 2, 0.1, 0.05, 0.1, 0);
        }

        if (t == 48) {
            ModNetworking.endingCue(player, EndingCue.SILENCE, 0);
        }
        // The Archivist is removed and the dropped item replaced by one held in a frame.
        if (t == 55) {
            if (s.archivist != null && s.archivist.isAlive()) {
                s.archivist.removeBossBar();
                s.archivist.discard();
                s.archivist = null;
            }
            liftChronosphere(level, s);
            ModNetworking.endingCue(player, EndingCue.HOLD_FRAGMENT, 0);
        }
        // Particles every fourth tick from 56 to 92, at the frame if it still exists.
        if (t >= 55 && t < 95 && t % 4 == 0) {
            Vec3 p = frameItemPos(s);
            level.sendParticles(BLUE, p.x, p.y, p.z, 2, 0.12, 0.12, 0.12, 0);
            level.sendParticles(PURPLE, p.x, p.y, p.z, 1, 0.12, 0.12, 0.12, 0);
        }
        // frameItemPos is read before any frame change, so the burst appears where the sphere is
        // shown.
        if (t == 85) {
            shatter(level, s);
            ModNetworking.endingCue(player, EndingCue.SHAKE, 3);
            level.playSound(null, BlockPos.containing(seal), SoundEvents.GLASS_BREAK,
                    SoundSource.MASTER, 1.1f, 0.55f);
        }

        // Memory flashes play 12 ticks apart, from 100 to 148.
        if (t == 100) ModNetworking.endingCue(player, EndingCue.FLASH_HOUSE, 0);
        if (t == 112) ModNetworking.endingCue(player, EndingCue.FLASH_FARM, 0);
        if (t == 124) ModNetworking.endingCue(player, EndingCue.FLASH_MINE, 0);
        if (t == 136) ModNetworking.endingCue(player, EndingCue.FLASH_VILLAGE, 0);
        if (t == 148) {
            ModNetworking.endingCue(player, EndingCue.FLASH_EXPLORE, 0);
            ModNetworking.endingCue(player, EndingCue.SHAKE, 3);
        }

        if (t == 160) ModNetworking.endingCue(player, EndingCue.NARRATOR, 0);
        // The branch cue depends on the choice passed to start.
        if (t == 178) {
            ModNetworking.endingCue(player, s.historyReclaimed ? EndingCue.BRANCH_RECLAIMED : EndingCue.BRANCH_NEW, 0);
        }
        if (t == 190) {
            ModNetworking.endingCue(player, EndingCue.GIFT, 0);
            // The gift is given once; the player only gets a new Chronosphere if no inventory slot
            // holds one.
            if (!s.giftGiven) {
                s.giftGiven = true;
                if (!hasChronosphere(player)) {
                    player.addItem(new ItemStack(ModItems.CHRONOSPHERE.get()));
                    ChronosphereHandler.clearBuffer(player.getUUID());
                }
                Compat.tell(player, Component.translatable("message.rewritten.ending_gift"), false);
            }
        }
    }

    /**
     * Safe to call more than once: a second call returns at once.
     */
    private static void beginCredits(ServerLevel level, ServerPlayer player, EndingCutsceneSession s) {
        if (s.creditsStarted) {
            return;
        }
        s.creditsStarted = true;
        // Keeps age at least ACTION_END, so skip and the normal path both time the credits from
        // 200.
        s.age = Math.max(s.age, ACTION_END);
        // Props are removed as the credits open, so nothing is left at the stage while credits
        // play.
        cleanupProps(level, s);
        ModNetworking.openEndingCredits(player);
    }

    private static void finish(ServerPlayer player, EndingCutsceneSession s) {
        s.finished = true;
        // If the player is not in a server level only the client is told to end; nothing is
        // restored.
        if (!(player.level() instanceof ServerLevel level)) {
            ModNetworking.endEndingCutscene(player);
            return;
        }
        cleanup(level, s);
        // A player who started in spectator comes back in survival.
        GameType restore = s.previousGameType == GameType.SPECTATOR ? GameType.SURVIVAL : s.previousGameType;
        player.setGameMode(restore);
        player.setInvisible(false);
        player.removeEffect(MobEffects.DARKNESS);
        // Flying is switched off unless the restored mode is creative, and onUpdateAbilities sends
        // the change.
        player.getAbilities().flying = restore == GameType.CREATIVE;
        player.onUpdateAbilities();

        // Give the Chronosphere back if the player doesn't have one.
        if (!hasChronosphere(player)) {
            Compat.give(player, new ItemStack(ModItems.CHRONOSPHERE.get()));
            ChronosphereHandler.clearBuffer(player.getUUID());
        }

        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        // Falls back to the player's current level when no overworld is found.
        if (overworld == null) {
            overworld = level;
        }
        BlockPos spawn = Compat.spawnPos(overworld);
        // The spawn chunk is loaded first so the heightmap reads real terrain.
        overworld.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4);
        int safeY = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
        // A height within two blocks of the minimum is treated as no ground: with minimum -64, a
        // reading of -63 falls back to the higher of spawn Y and sea level.
        if (safeY <= overworld.getMinY() + 2) {
            safeY = Math.max(spawn.getY(), overworld.getSeaLevel());
        }
        trySetMorning(overworld);
        // Lands at the centre of the spawn block, yaw and pitch zero.
        player.teleportTo(overworld, spawn.getX() + 0.5, safeY, spawn.getZ() + 0.5, Set.of(), 0f, 0f, false);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0f;
        ChronosphereHandler.clearBuffer(player.getUUID());

        if (s.historyReclaimed) {
            Compat.tell(player, Component.translatable("message.rewritten.ending_reclaimed"), false);
        } else {
            Compat.tell(player, Component.translatable("message.rewritten.ending_new"), false);
        }

        StorySavedData save = StorySavedData.get(overworld);
        // Marks the story phase done in the overworld's saved data; onLogout never reaches this,
        // so that phase stays in progress.
        save.setPhase(StorySavedData.Phase.ENDING_DONE);
        ModNetworking.endEndingCutscene(player);

        // Secret ending for eligible players.
        if (EchoSavedData.get(overworld).isSecretEndingEligible(player.getUUID())) {
            MemoryReunionCutscene.start(player);
        }
    }

    /**
     * Sets the overworld clock to tick 1000 of the current day: day 5 gives 5 * 24000 + 1000 =
     * 121000. Does nothing if that clock is not registered.
     */
    private static void trySetMorning(ServerLevel level) {
        long day = Compat.dayNumber(level);
        Optional<Holder.Reference<WorldClock>> overworldClock = level.registryAccess().get(WorldClocks.OVERWORLD);
        if (overworldClock.isEmpty()) {
            return;
        }
        level.getServer().clockManager().setTotalTicks(overworldClock.get(), day * 24000L + 1000L);
    }

    /**
     * Uses the same downward floor search as tickAction, 3.2 blocks ahead, with the Archivist
     * turned to face the camera.
     */
    private static void spawnArchivist(ServerLevel level, EndingCutsceneSession s) {
        Vec3 feet = s.camPos.add(s.forward.scale(3.2));
        BlockPos under = BlockPos.containing(feet.x, s.camPos.y - 1.5, feet.z);
        while (under.getY() > level.getMinY() && level.getBlockState(under).isAir()) {
            under = under.below();
        }
        double y = under.getY() + 1.0;
        ArchivistEntity arch = Compat.create(ModEntities.ARCHIVIST.get(), level);
        // If creation fails the session has no Archivist: the stagger steps are skipped and the
        // Chronosphere drops at a point in front of the camera instead.
        if (arch == null) {
            return;
        }
        arch.snapTo(feet.x, y, feet.z, s.camYaw + 180f, 0f);
        arch.markCutsceneProp();
        arch.setPersistenceRequired();
        // Grace period of ACTION_END ticks, the length of the action script.
        arch.armGracePeriod(ACTION_END);
        level.addFreshEntity(arch);
        s.archivist = arch;

        MemorySpawner.despawnAllStolen(level);
    }

    private static void spawnGroundChronosphere(ServerLevel level, EndingCutsceneSession s) {
        Vec3 at;
        if (s.archivist != null) {
            // Spawns 0.4 blocks toward the camera from the Archivist and 0.2 up.
            at = s.archivist.position().add(-s.forward.x * 0.4, 0.2, -s.forward.z * 0.4);
        } else {
            at = s.camPos.add(s.forward.scale(2.8)).add(0, -1.2, 0);
        }
        ItemEntity drop = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(ModItems.CHRONOSPHERE.get()));
        // A pickup delay of 32767 ticks, far past the cutscene, so the player cannot collect the
        // prop; the item never expires and cleanupProps removes it.
        drop.setPickUpDelay(32767);
        drop.setUnlimitedLifetime();
        // A small push toward the camera and up.
        drop.setDeltaMovement(s.forward.scale(-0.05).add(0, 0.1, 0));
        drop.setGlowingTag(true);
        level.addFreshEntity(drop);
        s.groundDrop = drop;
    }

    /**
     * Swaps the ground item for an invisible frame holding the sphere 2.6 blocks ahead and 0.4
     * below eye height.
     */
    private static void liftChronosphere(ServerLevel level, EndingCutsceneSession s) {
        if (s.groundDrop != null && s.groundDrop.isAlive()) {
            s.groundDrop.discard();
            s.groundDrop = null;
        }
        Vec3 hold = s.camPos.add(s.forward.scale(2.6)).add(0, -0.4, 0);
        // The support block sits one more step along forward, behind the frame as seen from the
        // camera.
        BlockPos support = BlockPos.containing(hold.x + s.forward.x, hold.y, hold.z + s.forward.z);
        BlockPos framePos = BlockPos.containing(hold.x, hold.y, hold.z);

        // The frame faces back toward the camera; a vertical result is replaced by north.
        Direction facing = Direction.getApproximateNearest(-s.forward.x, 0, -s.forward.z);
        if (facing.getAxis().isVertical()) {
            facing = Direction.NORTH;
        }
        if (level.getBlockState(support).isAir()) { // a block already there holds the frame and is left alone
            // Only a barrier placed here is recorded, so cleanupProps turns back to air only
            // blocks this code placed.
            s.frameSupport = support.immutable();
            level.setBlock(support, Blocks.BARRIER.defaultBlockState(), Block.UPDATE_ALL);
        }

        ItemFrame frame = new ItemFrame(level, framePos, facing);
        frame.setInvisible(true);
        frame.setInvulnerable(true);
        frame.setSilent(true);
        lockItemFrame(frame);
        frame.setItem(new ItemStack(ModItems.CHRONOSPHERE.get()), false);
        level.addFreshEntity(frame);
        s.chronosphereFrame = frame;
    }

    private static void shatter(ServerLevel level, EndingCutsceneSession s) {
        Vec3 p = frameItemPos(s);
        level.sendParticles(ParticleTypes.EXPLOSION, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 28, 0.9, 0.9, 0.9, 0.06);
        level.sendParticles(BLUE, p.x, p.y, p.z, 10, 0.7, 0.7, 0.7, 0);
        level.sendParticles(PURPLE, p.x, p.y, p.z, 8, 0.7, 0.7, 0.7, 0);
        if (s.chronosphereFrame != null && s.chronosphereFrame.isAlive()) {
            lockItemFrame(s.chronosphereFrame);
            s.chronosphereFrame.setItem(new ItemStack(ModItems.CHRONOSPHERE.get()), false);
        }
    }

    /**
     * Falls back to 2.6 blocks ahead at eye height once the frame is gone.
     */
    private static Vec3 frameItemPos(EndingCutsceneSession s) {
        if (s.chronosphereFrame != null && s.chronosphereFrame.isAlive()) {
            return s.chronosphereFrame.position();
        }
        return s.camPos.add(s.forward.scale(2.6));
    }

    /**
     * Writes the frame's saved data, sets Fixed, Invisible and a zero item drop chance, and loads
     * it back, so the frame picks these up through its own load path. Problems go to the mod
     * logger through the scoped collector the try block closes.
     */
    private static void lockItemFrame(ItemFrame frame) {
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(
                frame.problemPath(), RewrittenMod.LOGGER)) {
            TagValueOutput out = TagValueOutput.createWithContext(reporter, frame.registryAccess());
            frame.saveWithoutId(out);
            CompoundTag tag = out.buildResult();
            tag.putBoolean("Fixed", true);
            tag.putBoolean("Invisible", true);
            tag.putFloat("ItemDropChance", 0f);
            frame.load(TagValueInput.create(reporter, frame.registryAccess(), tag));
        }
        frame.setInvisible(true);
        frame.setInvulnerable(true);
        frame.setSilent(true);
    }

    /**
     * Each prop is removed only if still alive, so repeated calls do no harm.
     */
    private static void cleanupProps(ServerLevel level, EndingCutsceneSession s) {
        if (s.archivist != null && s.archivist.isAlive()) {
            s.archivist.removeBossBar();
            s.archivist.discard();
            s.archivist = null;
        }
        if (s.groundDrop != null && s.groundDrop.isAlive()) {
            s.groundDrop.discard();
        }
        if (s.chronosphereFrame != null && s.chronosphereFrame.isAlive()) {
            lockItemFrame(s.chronosphereFrame);
            // The frame is emptied before discard, and its drop chance is zero, so no Chronosphere
            // drops from it.
            s.chronosphereFrame.setItem(ItemStack.EMPTY, false);
            s.chronosphereFrame.discard();
        }
        if (s.frameSupport != null) {
            level.setBlock(s.frameSupport, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Any Chronosphere item entity within 16 blocks of the camera on each axis is removed,
        // tracked by the session or not.
        AABB scan = new AABB(s.camPos, s.camPos).inflate(16);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, scan)) {
            if (item.getItem().is(ModItems.CHRONOSPHERE.get())) {
                item.discard();
            }
        }
    }

    private static void cleanup(ServerLevel level, EndingCutsceneSession s) {
        cleanupProps(level, s);
    }

    private static boolean hasChronosphere(ServerPlayer player) {
        // Checks every slot up to the inventory's container size.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(ModItems.CHRONOSPHERE.get())) {
                return true;
            }
        }
        return false;
    }

    private static void teleportCamera(ServerPlayer player, ServerLevel level, EndingCutsceneSession s) {
        // camPos is an eye position, so the eye height is subtracted to get the feet position for
        // the teleport.
        double feetY = s.camPos.y - player.getEyeHeight();
        player.teleportTo(level, s.camPos.x, feetY, s.camPos.z, Set.of(), s.camYaw, s.camPitch, false);
    }
}
