/*
 * Runs a per-player scripted scene on the server: a start call snapshots the player's game mode
 * and camera geometry into a session, and each level tick advances that session's age and fires
 * timed steps until it finishes. While a session runs, the player is held as an invisible
 * spectator at a fixed point, and an Archivist and an invisible item frame holding a Chronosphere
 * are spawned as props. Two captured echoes are spawned partway through. All state lives in the
 * static ACTIVE map and in each session's flags and entity ids, so starting, ticking, logout and
 * cleanup all go through that map. On finish the Archivist is kept and handed over to its fight,
 * the frame and its support block are removed, and the story data records the Archivist as
 * spawned; on logout or a forced replay every prop is removed instead.
 */
package com.briribex.echoes.cutscene;

import com.briribex.echoes.Compat;
import com.briribex.echoes.RewrittenMod;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.entity.ArchivistEntity;
import com.briribex.echoes.entity.ModEntities;
import com.briribex.echoes.item.ModItems;
import com.briribex.echoes.sound.ModSounds;
import com.briribex.echoes.story.ChronosphereHandler;
import com.briribex.echoes.story.StorySavedData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Boss intro cutscene for the Archivist. The player is held as an invisible spectator
 * at a fixed camera while the Archivist turns, casts beams, spawns two captured echoes
 * that turn and awaken, and speaks three lines. A Chronosphere is shown on an invisible
 * item frame in front of the Archivist for the duration of the cutscene.
 */
public final class BossIntroCutscene {
    // Timeline in ticks.
    private static final int SETTLE_END = 40;
    private static final int TURN_START = 40;
    private static final int TURN_END = 110;
    private static final int CAST_START = 120;
    private static final int BEAM_START = 130;
    private static final int BEAM_END = 220;
    private static final int ECHO_SPAWN = 220;
    private static final int LINE1 = 245;
    private static final int LINE2 = 290;
    private static final int ECHO_TURN_START = 315;
    private static final int ECHO_AWAKEN = 395;
    private static final int LINE3 = 420;
    /**
     * Added to FINISH to set the darkness effect and the Archivist's grace period, giving 475 + 40
     * = 515 ticks, so both outlast the scene that sets them.
     */
    private static final int LOOK_HOLD = 40;
    private static final int FINISH = 475;

    /**
     * One session per player UUID, shared by every level; tickLevel only advances the sessions
     * whose player is in the level being ticked.
     */
    private static final Map<UUID, BossIntroCutsceneSession> ACTIVE = new HashMap<>();

    private BossIntroCutscene() {
    }

    public static boolean isActive(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    public static boolean anyActive() {
        return !ACTIVE.isEmpty();
    }

    /** Replays the intro, discarding any session in progress and resetting the Archivist's spawned flag. */
    public static void forcePlay(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            // Removing first means startAt's duplicate check passes below, so the replay starts a
            // fresh session at age zero.
            BossIntroCutsceneSession existing = ACTIVE.remove(player.getUUID());
            if (existing != null) {
                cleanupProps(level, existing, false);
                // Puts back the stored mode as it is, even spectator, unlike finish and onLogout,
                // which map spectator to survival; startAt then snapshots this restored mode as
                // the new session's previous mode.
                player.setGameMode(existing.previousGameType);
            }
            ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
            if (overworld == null) {
                overworld = level;
            }
            StorySavedData story = StorySavedData.get(overworld);
            BlockPos bossSpawn = story.getBossSpawnPos();
            if (bossSpawn == null) {
                // With no stored spawn the Archivist is placed 7 blocks ahead of the player along
                // their horizontal facing.
                bossSpawn = player.blockPosition().relative(player.getDirection(), 7);
            }
            // Clears the flag that finish sets to true, so the story data does not report the
            // Archivist as spawned while the replay runs.
            story.setArchivistSpawned(false);
            startAt(player, bossSpawn);
        }
    }

    /**
     * Starts the intro at the stored boss spawn. Does nothing if no spawn is stored or
     * the player already has a session running.
     */
    public static void start(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            // Guarded here and again in startAt, so a second call during a session does nothing.
            if (!ACTIVE.containsKey(player.getUUID())) {
                ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
                if (overworld == null) {
                    overworld = level;
                }
                StorySavedData story = StorySavedData.get(overworld);
                BlockPos bossSpawn = story.getBossSpawnPos();
                if (bossSpawn == null) {
                    return;
                }
                startAt(player, bossSpawn);
            }
        }
    }

    private static void startAt(ServerPlayer player, BlockPos bossSpawn) {
        if (player.level() instanceof ServerLevel level) {
            if (!ACTIVE.containsKey(player.getUUID())) {
                ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
                if (overworld == null) {
                    overworld = level;
                }
                // Camera and facing are all taken from the player's position at this moment and
                // stay fixed for the whole session.
                Vec3 feet = player.position();
                Vec3 archivistFeet = Vec3.atBottomCenterOf(bossSpawn);
                Vec3 toArchivist = archivistFeet.subtract(feet);
                // If the player stands within 0.1 blocks of the spawn horizontally, the direction
                // falls back to +z so that normalize below gets a nonzero vector.
                if (toArchivist.horizontalDistanceSqr() < 0.01) {
                    toArchivist = new Vec3(0.0, 0.0, 1.0);
                }
                Vec3 toward = new Vec3(toArchivist.x, 0.0, toArchivist.z).normalize();
                // Yaw that looks along toward. Example: toward (0,0,1) gives atan2(-0, 1) = 0
                // degrees.
                float camYaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
                float camPitch = 8.0f;
                // Camera sits above the higher of the two feet heights, so a boss placed above the
                // player stays in view.
                Vec3 camPos = new Vec3(feet.x, Math.max(feet.y, archivistFeet.y) + 1.2, feet.z);
                // Yaw that looks back from the Archivist toward the player; for toward (0,0,1)
                // this is atan2(0,-1) = 180, and the start yaw is wrapDegrees(360) = 0, facing
                // away from the player.
                float archivistEndYaw = (float) Math.toDegrees(Math.atan2(toward.x, -toward.z));
                float archivistStartYaw = Mth.wrapDegrees(archivistEndYaw + 180.0f);
                // Horizontal unit vector perpendicular to toward, used for beam ends and echo
                // spots; toward (0,0,1) gives right (-1,0,0).
                Vec3 right = new Vec3(-toward.z, 0.0, toward.x).normalize();
                BossIntroCutsceneSession session = new BossIntroCutsceneSession(
                        player.getUUID(),
                        player.gameMode.getGameModeForPlayer(),
                        bossSpawn,
                        camPos,
                        camYaw,
                        camPitch,
                        archivistStartYaw,
                        archivistEndYaw,
                        right
                );
                ACTIVE.put(player.getUUID(), session);
                ChronosphereHandler.clearBuffer(player.getUUID());
                MemorySpawner.despawnAllStolen(overworld);
                // The previous mode was read into the session above before this change, so finish
                // can put it back.
                player.setGameMode(GameType.SPECTATOR);
                player.setInvisible(true);
                // Darkness with no particles, ambient flag or icon, lasting 515 ticks.
                player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, FINISH + LOOK_HOLD, 0, false, false, false));
                player.setDeltaMovement(Vec3.ZERO);
                // Snaps the camera once now; tickSession repeats this every tick to hold the
                // spectator in place.
                teleportCamera(player, level, session);
                spawnArchivist(level, session);
                spawnChronosphereFrame(level, session);
                level.playSound(null, bossSpawn, SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 0.7f, 0.85f);
            }
        }
    }

    /**
     * A player who logs out mid-intro gets back their game mode and visibility; the props go with the
     * session, so the intro plays again when they next enter the boss room.
     */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removed before cleanup, so tickLevel never sees this session again.
        BossIntroCutsceneSession session = ACTIVE.remove(event.getEntity().getUUID());
        if (session != null && event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            cleanupProps(level, session, false);
            // A player who was already a spectator before the scene comes back in survival, the
            // same rule finish uses.
            player.setGameMode(session.previousGameType == GameType.SPECTATOR ? GameType.SURVIVAL : session.previousGameType);
            player.setInvisible(false);
            player.removeEffect(MobEffects.DARKNESS);
        }
    }

    /**
     * Called per level; a session whose player is offline is cleaned up in whichever level ticks
     * first, and the iterator's remove keeps the loop valid while entries are dropped.
     */
    public static void tickLevel(ServerLevel level) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, BossIntroCutsceneSession>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            BossIntroCutsceneSession session = it.next().getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(session.playerId);
            if (player == null) {
                cleanupProps(level, session, false);
                it.remove();
            } else if (player.level() == level) {
                // Age goes up before the step runs, so the first tick a session sees is age 1 and
                // every timeline check is against the new value.
                session.age++;
                tickSession(level, player, session);
                // finish sets this flag, so a session is dropped on the same tick it reaches
                // FINISH.
                if (session.finished) {
                    it.remove();
                }
            }
        }
    }

    private static void tickSession(ServerLevel level, ServerPlayer player, BossIntroCutsceneSession session) {
        // Re-teleporting and zeroing motion each tick keeps the spectator from drifting away from
        // the camera point.
        teleportCamera(player, level, session);
        player.setDeltaMovement(Vec3.ZERO);
        ensureChronosphereFrame(level, session);
        ArchivistEntity archivist = archivistOf(level, session);
        if (archivist != null && archivist.isAlive()) {
            float yaw = session.archivistStartYaw;
            // Between ages 40 and 110 the yaw eases from start to end; at age 75 t is 0.5, smooth
            // gives 0.5, so the Archivist is halfway round.
            if (session.age >= TURN_START && session.age <= TURN_END) {
                float t = (session.age - TURN_START) / (float) (TURN_END - TURN_START);
                yaw = lerpYaw(session.archivistStartYaw, session.archivistEndYaw, smooth(t));
            } else if (session.age > TURN_END) {
                yaw = session.archivistEndYaw;
            }
            setFacing(archivist, yaw);
            // Runs on one exact tick only, because the age goes up by one each tick.
            if (session.age == CAST_START) {
                archivist.forceCastPose(110);
                level.playSound(null, archivist.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 0.85f, 0.95f);
            }
            if (session.age >= BEAM_START && session.age <= BEAM_END) {
                // Beam strength grows linearly from 0.45 at age 130 to 1.0 at age 220; at age 175
                // it is 0.45 + 0.5 * 0.55 = 0.725.
                float intensity = 0.45f + ((session.age - BEAM_START) / (float) (BEAM_END - BEAM_START)) * 0.55f;
                Vec3 eye = archivist.getEyePosition();
                // The beams end 3 blocks either side of the eye; spawnEchoes uses the same two
                // points, so the echoes appear where the beams land.
                Vec3 leftEnd = eye.add(session.right.scale(-3.0));
                Vec3 rightEnd = eye.add(session.right.scale(3.0));
                archivist.drawBeamToward(leftEnd, intensity);
                archivist.drawBeamToward(rightEnd, intensity);
                if (session.age == BEAM_START) {
                    level.playSound(null, archivist.blockPosition(), SoundEvents.GUARDIAN_ATTACK, SoundSource.HOSTILE, 0.9f, 1.05f);
                }
            }
        }
        // Echo, awaken and line steps each test an exact age plus a one-shot flag, so none can
        // repeat within a session.
        if (session.age == ECHO_SPAWN && !session.echoesSpawned) {
            session.echoesSpawned = true;
            spawnEchoes(level, player, session);
        }
        // Runs from age 315 until the awaken step sets its flag; at age 395 this block runs first
        // with t = 1, then awakening follows below, so the echoes end fully turned.
        if (session.age >= ECHO_TURN_START && session.echoesSpawned && !session.echoesAwakened) {
            // Over 80 ticks; at age 355 t is 0.5.
            float t = Math.min(1.0f, (session.age - ECHO_TURN_START) / (float) (ECHO_AWAKEN - ECHO_TURN_START));
            // The echoes sweep through the same yaws the Archivist used, from its start yaw to its
            // end yaw.
            turnEchoTowardPlayer(level, session.echoLeftId, player, session.archivistStartYaw, session.archivistEndYaw, t);
            turnEchoTowardPlayer(level, session.echoRightId, player, session.archivistStartYaw, session.archivistEndYaw, t);
        }
        if (session.age == ECHO_AWAKEN && !session.echoesAwakened) {
            session.echoesAwakened = true;
            MemorySpawner.awakenCaptured(level, session.echoLeftId, player);
            MemorySpawner.awakenCaptured(level, session.echoRightId, player);
            level.playSound(null, session.bossSpawn, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 0.55f, 1.35f);
        }
        if (session.age == LINE1 && !session.line1) {
            session.line1 = true;
            speak(player, "cutscene.rewritten.boss_intro.1");
        }
        if (session.age == LINE2 && !session.line2) {
            session.line2 = true;
            speak(player, "cutscene.rewritten.boss_intro.2");
        }
        if (session.age == LINE3 && !session.line3) {
            session.line3 = true;
            speak(player, "cutscene.rewritten.boss_intro.3");
        }
        // Uses >= rather than ==, so a session past FINISH still ends.
        if (session.age >= FINISH) {
            finish(level, player, session);
        }
    }

    private static void finish(ServerLevel level, ServerPlayer player, BossIntroCutsceneSession session) {
        session.finished = true;
        cleanupProps(level, session, true);
        // A player who entered the scene as a spectator is given survival rather than being left a
        // spectator.
        GameType restore = session.previousGameType == GameType.SPECTATOR ? GameType.SURVIVAL : session.previousGameType;
        player.setGameMode(restore);
        player.setInvisible(false);
        player.removeEffect(MobEffects.DARKNESS);
        // Flying is on only for creative, so a survival player released mid-air does not keep
        // flying; with fall distance reset below, they take no built-up fall damage.
        player.getAbilities().flying = restore == GameType.CREATIVE;
        player.onUpdateAbilities();
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0;
        ChronosphereHandler.clearBuffer(player.getUUID());
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = level;
        }
        // Written to the overworld's story data, the same store that start and forcePlay read the
        // spawn from.
        StorySavedData.get(overworld).setArchivistSpawned(true);
    }

    private static void spawnArchivist(ServerLevel level, BossIntroCutsceneSession s) {
        ArchivistEntity archivist = Compat.create(ModEntities.ARCHIVIST.get(), level);
        if (archivist == null) {
            return;
        }
        // Centred on the spawn block and facing away from the player, so the turn in tickSession
        // begins from this pose.
        archivist.snapTo(
                s.bossSpawn.getX() + 0.5,
                s.bossSpawn.getY(),
                s.bossSpawn.getZ() + 0.5,
                s.archivistStartYaw,
                0.0f
        );
        archivist.markCutsceneProp();
        archivist.setPersistenceRequired();
        archivist.setHealth(archivist.getMaxHealth());
        // Grace lasts 515 ticks, 40 beyond the scene's end.
        archivist.armGracePeriod(FINISH + LOOK_HOLD);
        level.addFreshEntity(archivist);
        // Facing is set again after the entity is added to the level, in addition to the yaw
        // passed to snapTo.
        setFacing(archivist, s.archivistStartYaw);
        s.archivistId = archivist.getUUID();
    }

    private static void spawnEchoes(ServerLevel level, ServerPlayer player, BossIntroCutsceneSession s) {
        ArchivistEntity archivist = archivistOf(level, s);
        // If the Archivist is gone, no echoes spawn and both echo ids stay null, which the turn
        // and awaken steps then get.
        if (archivist == null || !archivist.isAlive()) {
            return;
        }
        Vec3 eye = archivist.getEyePosition();
        // Each echo is placed on ground beneath the matching beam end.
        BlockPos left = standableNear(level, BlockPos.containing(eye.add(s.right.scale(-3.0))));
        BlockPos right = standableNear(level, BlockPos.containing(eye.add(s.right.scale(3.0))));
        Mannequin leftEcho = MemorySpawner.spawnIntroCaptured(level, player, left, s.archivistStartYaw);
        Mannequin rightEcho = MemorySpawner.spawnIntroCaptured(level, player, right, s.archivistStartYaw);
        // A null echo leaves its id unset and gets no particle burst; the other echo still
        // appears.
        if (leftEcho != null) {
            s.echoLeftId = leftEcho.getUUID();
            burst(level, leftEcho.position());
        }
        if (rightEcho != null) {
            s.echoRightId = rightEcho.getUUID();
            burst(level, rightEcho.position());
        }
        level.playSound(null, s.bossSpawn, SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 0.8f, 0.7f);
    }

    /**
     * Walks down while both the block and the one below have no collision, then steps up one if
     * the result is solid. Example: start at y 70 over a floor at y 64: it descends to 65, where
     * 64 is solid, and returns 65. Inside a wall, it returns one block up.
     */
    private static BlockPos standableNear(ServerLevel level, BlockPos near) {
        BlockPos p = near;
        // The lower bound stops the walk two blocks above the world floor when there is no ground.
        while (p.getY() > level.getMinY() + 1 && level.getBlockState(p).getCollisionShape(level, p).isEmpty() && level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) {
            p = p.below();
        }
        if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
            p = p.above();
        }
        return p;
    }

    private static void burst(ServerLevel level, Vec3 at) {
        // Both bursts are centred one block above the feet, around body height.
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, at.x, at.y + 1.0, at.z, 12, 0.35, 0.6, 0.35, 0.02);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y + 1.0, at.z, 18, 0.35, 0.55, 0.35, 0.01);
    }

    private static void turnEchoTowardPlayer(ServerLevel level, UUID id, ServerPlayer player, float startYaw, float endYaw, float t) {
        // A null id comes from an echo that failed to spawn; skipping keeps the other echo
        // turning.
        if (id == null) {
            return;
        }
        Entity entity = level.getEntity(id);
        if (!(entity instanceof Mannequin mannequin) || !mannequin.isAlive()) {
            return;
        }
        float yaw = lerpYaw(startYaw, endYaw, smooth(t));
        setFacing(mannequin, yaw);
        // Motion is zeroed each tick so the echo holds its spot while it turns.
        mannequin.setDeltaMovement(Vec3.ZERO);
    }

    private static void spawnChronosphereFrame(ServerLevel level, BossIntroCutsceneSession s) {
        // Direction the Archivist faces at the start, away from the player; the frame sits 0.85
        // blocks that way and 1.55 above the spawn's floor.
        Vec3 away = Vec3.directionFromRotation(0.0f, s.archivistStartYaw).normalize();
        Vec3 hold = Vec3.atBottomCenterOf(s.bossSpawn).add(0.0, 1.55, 0.0).add(away.scale(0.85));
        // The frame faces back toward the Archivist, and its support block goes on the far side of
        // the frame.
        Direction face = Direction.getApproximateNearest(-away.x, 0.0, -away.z);
        // Guard that keeps the frame wall-mounted if the nearest direction came out vertical.
        if (face.getAxis().isVertical()) {
            face = Direction.NORTH;
        }
        BlockPos framePos = BlockPos.containing(hold);
        BlockPos barrier = framePos.relative(face.getOpposite());
        // Only a barrier this code placed is recorded in frameSupport, so cleanup clears no block
        // that was already there.
        if (level.getBlockState(barrier).isAir()) { // a block already there holds the frame and is left alone
            s.frameSupport = barrier.immutable();
            level.setBlock(barrier, Blocks.BARRIER.defaultBlockState(), Block.UPDATE_ALL);
        }
        ItemFrame frame = new ItemFrame(level, framePos, face);
        frame.setInvisible(true);
        frame.setInvulnerable(true);
        frame.setSilent(true);
        lockItemFrame(frame);
        frame.setItem(new ItemStack(ModItems.CHRONOSPHERE.get()), false);
        level.addFreshEntity(frame);
        s.chronosphereFrameId = frame.getUUID();
        // Removes Chronosphere drops within 12 blocks of the spawn so none lies loose near the
        // frame.
        clearLooseChronospheres(level, s);
    }

    private static void ensureChronosphereFrame(ServerLevel level, BossIntroCutsceneSession s) {
        // Puts the barrier back if something cleared it during the scene.
        if (s.frameSupport != null && level.getBlockState(s.frameSupport).isAir()) {
            level.setBlock(s.frameSupport, Blocks.BARRIER.defaultBlockState(), Block.UPDATE_ALL);
        }
        ItemFrame frame = frameOf(level, s);
        // A missing or dead frame is respawned, which also places a new support and a new id.
        if (frame == null || !frame.isAlive()) {
            spawnChronosphereFrame(level, s);
            return;
        }
        frame.setInvisible(true);
        // Puts the Chronosphere back if the frame was emptied.
        if (frame.getItem().isEmpty()) {
            frame.setItem(new ItemStack(ModItems.CHRONOSPHERE.get()), false);
        }
    }

    private static void lockItemFrame(ItemFrame frame) {
        // Round-trips the frame through a saved tag to set the fixed flag, invisibility and zero
        // drop chance, then loads the tag back into the same entity; save and load problems go to
        // the mod logger.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(frame.problemPath(), RewrittenMod.LOGGER)) {
            TagValueOutput out = TagValueOutput.createWithContext(reporter, frame.registryAccess());
            frame.saveWithoutId(out);
            CompoundTag tag = out.buildResult();
            tag.putBoolean("Fixed", true);
            tag.putBoolean("Invisible", true);
            tag.putFloat("ItemDropChance", 0.0f);
            frame.load(TagValueInput.create(reporter, frame.registryAccess(), tag));
        }
        // Set again after the load, in addition to the tag keys.
        frame.setInvisible(true);
        frame.setInvulnerable(true);
        frame.setSilent(true);
    }

    private static void cleanupProps(ServerLevel level, BossIntroCutsceneSession s, boolean keepArchivist) {
        ItemFrame frame = frameOf(level, s);
        if (frame != null && frame.isAlive()) {
            // The frame is locked and emptied before discard, and the drop chance is zero, so
            // removing it should leave no Chronosphere behind; the sweep below removes any that
            // do.
            lockItemFrame(frame);
            frame.setItem(ItemStack.EMPTY, false);
            frame.discard();
        }
        s.chronosphereFrameId = null;
        if (s.frameSupport != null) {
            // Clears only the block whose position was recorded when the barrier was placed.
            level.setBlock(s.frameSupport, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            s.frameSupport = null;
        }
        clearLooseChronospheres(level, s);
        ArchivistEntity archivist = archivistOf(level, s);
        if (archivist != null && archivist.isAlive()) {
            // On a normal finish the same Archivist is kept for the fight; otherwise it loses its
            // boss bar and is removed.
            if (keepArchivist) {
                archivist.beginFightFromCutscene();
            } else {
                archivist.removeBossBar();
                archivist.discard();
            }
        }
        if (!keepArchivist) {
            // The id is kept when the Archivist is kept, so later lookups still find it.
            s.archivistId = null;
        }
    }

    /**
     * Looks up by stored id in this level only; an entity of another type gives null.
     */
    private static ArchivistEntity archivistOf(ServerLevel level, BossIntroCutsceneSession s) {
        if (s.archivistId == null) {
            return null;
        }
        Entity entity = level.getEntity(s.archivistId);
        return entity instanceof ArchivistEntity archivist ? archivist : null;
    }

    private static ItemFrame frameOf(ServerLevel level, BossIntroCutsceneSession s) {
        if (s.chronosphereFrameId == null) {
            return null;
        }
        Entity entity = level.getEntity(s.chronosphereFrameId);
        return entity instanceof ItemFrame frame ? frame : null;
    }

    private static void clearLooseChronospheres(ServerLevel level, BossIntroCutsceneSession s) {
        // Box grown 12 blocks each way around the spawn block.
        AABB box = new AABB(s.bossSpawn).inflate(12.0);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
            if (item.getItem().is(ModItems.CHRONOSPHERE.get())) {
                item.discard();
            }
        }
    }

    private static void speak(ServerPlayer player, String key) {
        Component message = Component.translatable(key);
        // The same line is sent twice, once with the flag false and once with it true.
        Compat.tell(player, message, false);
        Compat.tell(player, message, true);
        // Each of the three line keys maps to its voice clip; any other key plays no sound.
        SoundEvent voice = switch (key) {
            case "cutscene.rewritten.boss_intro.1" -> ModSounds.ARCHIVIST_BOSS_INTRO_1.get();
            case "cutscene.rewritten.boss_intro.2" -> ModSounds.ARCHIVIST_BOSS_INTRO_2.get();
            case "cutscene.rewritten.boss_intro.3" -> ModSounds.ARCHIVIST_BOSS_INTRO_3.get();
            default -> null;
        };
        if (voice != null && player.level() instanceof ServerLevel level) {
            // Played at the player's position in the voice category, at full volume and normal
            // pitch.
            level.playSound(null, player.blockPosition(), voice, SoundSource.VOICE, 1.0f, 1.0f);
        }
    }

    private static void teleportCamera(ServerPlayer player, ServerLevel level, BossIntroCutsceneSession s) {
        // Subtracts eye height so the player's eyes, not their feet, land at camPos.
        double feetY = s.camPos.y - player.getEyeHeight();
        // The empty set marks no coordinate as relative, so position and rotation are set
        // absolutely.
        player.teleportTo(level, s.camPos.x, feetY, s.camPos.z, Set.of(), s.camYaw, s.camPitch, false);
    }

    /**
     * Body and head yaw are set along with the entity yaw, and pitch is zeroed, so the entity
     * faces the given direction.
     */
    private static void setFacing(LivingEntity entity, float yaw) {
        entity.setYRot(yaw);
        entity.setYBodyRot(yaw);
        entity.setYHeadRot(yaw);
        entity.setXRot(0.0f);
    }

    private static float lerpYaw(float from, float to, float t) {
        // Takes the short way round. Example: from 170 to -170 wraps to +20 degrees, so t = 0.5
        // gives 180 rather than 0.
        return from + Mth.wrapDegrees(to - from) * t;
    }

    private static float smooth(float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        // Smoothstep on t clamped to 0..1: 0.25 maps to 0.0625 * 2.5 = 0.15625, 0.5 maps to 0.5,
        // with zero slope at both ends.
        return t * t * (3.0f - 2.0f * t);
    }
}
