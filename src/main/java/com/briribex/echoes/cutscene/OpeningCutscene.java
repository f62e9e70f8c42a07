/*
 * Runs a one-time scripted scene by using the player as a camera. scheduleForNewPlayer queues a
 * player in PENDING_START. tickLevel counts that entry down on overworld ticks and then calls
 * begin, which records the player's return spot and game mode in a session in ACTIVE and switches
 * them to an invisible spectator. Each later overworld tick advances every session by one tick:
 * tickSession teleports the camera, spawns and moves the Archivist, emits particles and sounds,
 * and sends timed cues to the client. Every exit path (reaching DURATION, skip, forcePlay, logout,
 * or leaving the overworld) removes the ACTIVE entry and then calls finish. finish restores the
 * player, and only a completed or skipped run sets the seen flag.
 */
package com.briribex.echoes.cutscene;

import com.briribex.echoes.Compat;
import com.briribex.echoes.entity.ArchivistEntity;
import com.briribex.echoes.entity.ModEntities;
import com.briribex.echoes.network.ModNetworking;
import com.briribex.echoes.sound.ModSounds;
import com.briribex.echoes.story.ChronosphereHandler;
import com.briribex.echoes.story.StorySavedData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The opening cutscene, shown once to players who have not seen it yet.
 * <p>
 * Sequence ({@value #DURATION} ticks):
 * <ol>
 *   <li>The camera drifts along the stage toward the pedestal.</li>
 *   <li>The Archivist appears at the entrance and walks up to the pedestal.</li>
 *   <li>He touches the pedestal; light and particles gather around it.</li>
 *   <li>A series of flashes plays on the client: village, house, forest, mine, crops.</li>
 *   <li>The top of the pedestal is cleared, he turns to the camera and speaks his line,
 *       then the screen fades.</li>
 * </ol>
 * The player is held in spectator mode as a camera the whole time. Camera motion is
 * server-scripted by teleporting the player; the client runs the timed cues
 * (see {@link OpeningCue}).
 */
public final class OpeningCutscene {
    /**
     * Key in the player's persistent NBT. It is read with a default of false, so a player who has
     * never had it written counts as not having seen the scene.
     */
    public static final String SEEN_TAG = "RewrittenOpeningSeen";

    /** Total scripted length in ticks (~32.0 seconds). */
    public static final int DURATION = 640;

    // Phase boundaries (ticks).
    private static final int T_ARRIVE_END = 90;   // first camera move ends
    /**
     * Ends the second camera leg and is the exact tick the Archivist spawns. His walk then runs
     * 110 ticks, up to tick 280.
     */
    private static final int T_WALK_END = 170;   // archivist appears
    private static final int T_FIRST_STRIKE = 285; // archivist touches the pedestal
    /**
     * Ends the orbiting motes, the touch effects and the fourth camera leg. The five flashes fire
     * between here and T_FLASHES_END, at ticks 405 to 465.
     */
    private static final int T_MONTAGE_END = 400;
    private static final int T_FLASHES_END = 490;
    /**
     * Equal to T_FLASHES_END, so the line is spoken on the first tick the camera switches to
     * following the Archivist.
     */
    private static final int T_DIALOGUE = 490;
    /**
     * T_WALK_BACK only bounds the eye particles. T_FADE has the same value, which leaves 80 ticks
     * of fade before DURATION at 640.
     */
    private static final int T_WALK_BACK = 560;
    private static final int T_FADE = 560;

    /**
     * A packed RGB colour and a particle scale. These two alternate among the orbiting motes and
     * burst together while the pedestal is touched.
     */
    private static final DustParticleOptions BLUE = new DustParticleOptions(0x4FC3F7, 1.2F);
    private static final DustParticleOptions PURPLE = new DustParticleOptions(0xAB47BC, 1.1F);

    /**
     * Both maps are static, keyed by player UUID and shared by every level. A player has at most
     * one session and one pending countdown, holding the remaining ticks.
     */
    private static final Map<UUID, OpeningCutsceneSession> ACTIVE = new HashMap<>();
    private static final Map<UUID, Integer> PENDING_START = new HashMap<>();

    private OpeningCutscene() {
    }

    public static boolean hasSeen(ServerPlayer player) {
        // A missing key yields false, so only markSeen can make this return true.
        return player.getPersistentData().getBooleanOr(SEEN_TAG, false);
    }

    public static void markSeen(ServerPlayer player) {
        player.getPersistentData().putBoolean(SEEN_TAG, true);
    }

    public static boolean isActive(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    public static boolean anyActive() {
        return !ACTIVE.isEmpty();
    }

    /** Queues the cutscene to start 60 ticks later for a player who has not seen it. */
    public static void scheduleForNewPlayer(ServerPlayer player) {
        // Scheduling is skipped for anyone already flagged. forcePlay is the only way to replay
        // the scene.
        if (hasSeen(player)) {
            return;
        }
        // The finished-story check reads saved data held on the overworld, so without an overworld
        // nothing is scheduled.
        ServerLevel overworld = player.level().getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return;
        }
        if (StorySavedData.get(overworld).isRewriteDone()) {
            return; // the story is already finished in this world
        }
        // put replaces any earlier countdown, so scheduling twice restarts the wait at 60 ticks.
        PENDING_START.put(player.getUUID(), 60);
    }

    public static void forcePlay(ServerPlayer player) {
        // Ignores the seen flag and the story state. A pending start is dropped so it cannot fire
        // a second session later.
        PENDING_START.remove(player.getUUID());
        OpeningCutsceneSession existing = ACTIVE.remove(player.getUUID());
        if (existing != null) {
            cleanupEntities(existing);
            // The running session ends unmarked, which sends the player back to its saved spot.
            // begin then records that spot again as the new return point. finish repeats the
            // entity cleanup, which does nothing because a discarded Archivist is no longer alive.
            finish(player, existing, false);
        }
        begin(player);
    }

    public static void skip(ServerPlayer player) {
        // Skipping counts as seeing: finish gets true, so the flag is set and the player lands at
        // the overworld spawn. Skipping with no active session only cancels a pending start.
        PENDING_START.remove(player.getUUID());
        OpeningCutsceneSession session = ACTIVE.remove(player.getUUID());
        if (session == null) {
            return;
        }
        cleanupEntities(session);
        finish(player, session, true);
    }

    /** A player who logs out mid-scene is put back as they were; the scene plays again at their next login. */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The flag is not set, so scheduleForNewPlayer can queue the scene again. A pending entry
        // stays in the map until the countdown finds no online player and drops it.
        OpeningCutsceneSession session = ACTIVE.remove(event.getEntity().getUUID());
        if (session != null && event.getEntity() instanceof ServerPlayer player) {
            finish(player, session, false);
        }
    }

    /**
     * Both blocks act only for the overworld, so when this is called for every level, each counter
     * and session advances once per server tick.
     */
    public static void tickLevel(ServerLevel level) {
        // pending starts count down on the overworld tick only
        if (level.dimension() == Level.OVERWORLD) {
            Iterator<Map.Entry<UUID, Integer>> pending = PENDING_START.entrySet().iterator();
            while (pending.hasNext()) {
                Map.Entry<UUID, Integer> e = pending.next();
                // Example: an entry put at 60 is stored as 59, 58 … 1 over 59 calls. On the 60th
                // overworld tick left is 0, and the scene starts.
                int left = e.getValue() - 1;
                if (left > 0) {
                    e.setValue(left);
                    continue;
                }
                pending.remove();
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(e.getKey());
                // Rechecked at fire time because the player may have logged out, been flagged, or
                // started the scene through forcePlay during the wait.
                if (player != null && !hasSeen(player) && !isActive(player.getUUID())) {
                    begin(player);
                }
            }
        }

        if (level.dimension() != Level.OVERWORLD || ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, OpeningCutsceneSession>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            OpeningCutsceneSession session = it.next().getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(session.playerId);
            // A missing player or one in another level ends the session unmarked. The entry is
            // removed first, so finish never runs against a session still in the map.
            if (player == null || player.level() != level) {
                cleanupEntities(session);
                it.remove();
                if (player != null) {
                    finish(player, session, false);
                }
                continue;
            }
            // age is raised before the script runs, so the script first sees t = 1 (begin already
            // posed tick 0). When age reaches 640, finish runs with the seen flag set.
            session.age++;
            tickSession(level, player, session);
            if (session.age >= DURATION) {
                it.remove();
                finish(player, session, true);
            }
        }
    }

    private static void begin(ServerPlayer player) {
        // Returns without creating a session when the player is not on a server level or when the
        // overworld or the venue is missing. In that case nothing is marked.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        ServerLevel venue = CutsceneVenue.level(level.getServer());
        if (overworld == null || venue == null) {
            return;
        }

        // Remember where they are, for when the scene is interrupted by a replay.
        BlockPos returnPos = player.blockPosition().immutable();
        // Captured before the game mode or position changes so finish can put the player back.
        float returnYaw = player.getYRot();
        // Outside the overworld, return to the overworld spawn instead.
        if (player.level() != overworld) {
            // Used only by interrupted endings; finished or skipped runs go to spawn regardless.
            returnPos = CutsceneVenue.safeSpawn(overworld);
            returnYaw = 0.0F;
        }

        // build the stage in the overworld
        BlockPos origin = CutsceneVenue.prepareStage(overworld);
        OpeningCutsceneSession session = new OpeningCutsceneSession(
                player.getUUID(), origin, returnPos, returnYaw, player.gameMode.getGameModeForPlayer());
        // Registered before any cue is sent, so isActive is already true while the client reacts.
        ACTIVE.put(player.getUUID(), session);
        ChronosphereHandler.clearBuffer(player.getUUID());

        player.setGameMode(GameType.SPECTATOR);
        // Darkness lasts DURATION + 40 = 680 ticks, longer than the scene, and finish removes it
        // explicitly. The three false flags suppress ambient display, particles and the icon.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DURATION + 40, 0, false, false, false));
        player.setInvisible(true);
        // Cleared here and again every tick so the camera does not drift between teleports.
        player.setDeltaMovement(Vec3.ZERO);

        Vec3 cam = cameraAt(session, 0);
        // Positions the camera at tick 0 of the path, with the same pitch the first tick uses.
        teleportCamera(player, venue, cam, lookYaw(session, 0), lookPitch(0));
        ModNetworking.startOpeningCutscene(player);
        ModNetworking.openingCue(player, OpeningCue.LETTERBOX, 0);
    }

    private static void tickSession(ServerLevel level, ServerPlayer player, OpeningCutsceneSession session) {
        int t = session.age;
        // The camera pose is forced every tick, overriding any spectator input.
        player.setDeltaMovement(Vec3.ZERO);

        Vec3 cam = cameraAt(session, t);
        teleportCamera(player, level, cam, lookYaw(session, t), lookPitch(t));

        BlockPos ped = OpeningCutsceneStage.pedestal(session.origin);

        // the still stage: drifting ash
        if (t % 8 == 0) {
            level.sendParticles(ParticleTypes.ASH,
                    ped.getX() + 0.5, ped.getY() + 2.2, ped.getZ() + 0.5,
                    4, 2.5D, 1.2D, 2.5D, 0.0D);
        }

        // ticking that speeds up toward the montage
        int tickEvery = t < 280 ? 14 : t < T_MONTAGE_END ? 7 : 3;
        // The beat speeds up: every 14 ticks before 280, every 7 ticks until 400, then every 3
        // ticks. Pitch rises as 0.6 + t/800, for example 0.95 at t = 280 and 1.4 at t = 640.
        if (t % tickEvery == 0) {
            level.playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_HAT.value(),
                    SoundSource.MASTER, 0.25F, 0.6F + t / 800.0F);
        }

        // motes orbiting above the pedestal
        if (t >= 80 && t < T_MONTAGE_END && t % 4 == 0) {
            // The angle advances 0.18 rad per tick. Three motes sit 120° apart on a circle of
            // radius 1.1 blocks, and i % 2 colours them blue, purple, blue.
            double ang = t * 0.18D;
            for (int i = 0; i < 3; i++) {
                double a = ang + i * (Math.PI * 2.0D / 3.0D);
                level.sendParticles(i % 2 == 0 ? BLUE : PURPLE,
                        ped.getX() + 0.5D + Math.cos(a) * 1.1D,
                        ped.getY() + 2.0D + Math.sin(t * 0.1D + i) * 0.2D,
                        ped.getZ() + 0.5D + Math.sin(a) * 1.1D,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        // the Archivist appears at the entrance
        if (t == T_WALK_END) {
            // If creation returns null, the scene continues without him. Every later use checks
            // for null, and the camera falls back to a fixed point after tick 490.
            ArchivistEntity archivist = Compat.create(ModEntities.ARCHIVIST.get(), level);
            if (archivist != null) {
                BlockPos start = OpeningCutsceneStage.archivistStart(session.origin);
                // Yaw -90 faces east (+X), toward the pedestal, which is six cells further east.
                archivist.snapTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D, -90.0F, 0.0F);
                archivist.markCutsceneProp();
                archivist.setPersistenceRequired();
                // protected for the whole scripted length
                archivist.armGracePeriod(DURATION);
                // Stored on the session so later ticks and cleanupEntities can reach him.
                level.addFreshEntity(archivist);
                session.archivist = archivist;
                level.playSound(null, start, SoundEvents.EVOKER_AMBIENT, SoundSource.HOSTILE, 0.8F, 0.85F);
            }
        }

        // keep his boss bar hidden during the scene
        if (session.archivist != null && session.archivist.isAlive()) {
            // Hidden every tick rather than once, so the bar stays hidden for the whole scene even
            // if it reappears.
            session.archivist.hideBossBar();
        }

        // walking to the pedestal
        if (session.archivist != null && session.archivist.isAlive()
                && t >= T_WALK_END && t < 280) {
            // u runs from 0 at t = 170 to about 0.99 at t = 279, from his start to two cells west
            // of the pedestal. Example: at t = 225, u = 0.5, smooth gives 0.5, and local x = 4.5,
            // halfway between 2.5 and 6.5. Teleporting every tick overrides his own movement.
            float u = (t - T_WALK_END) / 110.0F;
            Vec3 from = Vec3.atBottomCenterOf(OpeningCutsceneStage.archivistStart(session.origin));
            Vec3 to = Vec3.atBottomCenterOf(ped.offset(-2, 0, 0));
            Vec3 p = from.lerp(to, smooth(u));
            session.archivist.teleportTo(p.x, p.y, p.z);
            session.archivist.setYRot(-90.0F);
            session.archivist.setXRot(10.0F);
        }

        // the touch

        // he raises his arm
        if (t == T_FIRST_STRIKE - 10 && session.archivist != null) {
            // Ten ticks before the touch, at t = 275. This is guarded only by null, not by
            // isAlive.
            session.archivist.swing(InteractionHand.MAIN_HAND);
            ModNetworking.openingCue(player, OpeningCue.SHAKE, 1);
        }
        // he touches the pedestal
        if (t == T_FIRST_STRIKE) {
            // touching keeps the effect block below running every tick until T_MONTAGE_END.
            session.touching = true;
            ModNetworking.openingCue(player, OpeningCue.SHAKE, 2);
            level.playSound(null, ped, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.2F, 0.7F);
            level.playSound(null, ped, SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.0F, 0.8F);
        }
        // the pedestal answers while he touches it
        if (session.touching && t >= T_FIRST_STRIKE && t < T_MONTAGE_END) {
            // bursts of light over the pedestal
            if (t % 2 == 0) {
                level.sendParticles(BLUE, ped.getX() + 0.5, ped.getY() + 2.0, ped.getZ() + 0.5,
                        12, 0.6D, 1.4D, 0.6D, 0.02D);
                level.sendParticles(PURPLE, ped.getX() + 0.5, ped.getY() + 2.5, ped.getZ() + 0.5,
                        8, 1.2D, 0.8D, 1.2D, 0.01D);
                level.sendParticles(ParticleTypes.ENCHANT,
                        ped.getX() + 0.5, ped.getY() + 1.5, ped.getZ() + 0.5,
                        10, 2.0D, 1.5D, 2.0D, 0.0D);
            }
            // end rod sparks circling the pedestal
            if (t % 6 == 0) {
                // Read every 6 ticks, so each spark advances 2.1 rad around a circle of radius 3.
                double a = t * 0.35D;
                level.sendParticles(ParticleTypes.END_ROD,
                        ped.getX() + 0.5 + Math.cos(a) * 3.0, ped.getY() + 2.0,
                        ped.getZ() + 0.5 + Math.sin(a) * 3.0, 2, 0.05D, 0.4D, 0.05D, 0.0D);
            }
            // Plays once, 35 ticks into the touch, at t = 320.
            if (t == T_FIRST_STRIKE + 35) {
                level.playSound(null, ped, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 0.55F, 1.4F);
            }
        }

        // the flashes, drawn on the client
        final int villageAt = 405;
        final int houseAt = 420;
        final int forestAt = 435;
        final int mineAt = 450;
        final int cropsAt = 465;
        // The flashes are 15 ticks apart, all between T_MONTAGE_END and T_FLASHES_END. The server
        // only sends the cue.
        if (t == villageAt) {
            ModNetworking.openingCue(player, OpeningCue.FLASH_VILLAGE, 0);
        }
        if (t == houseAt) {
            ModNetworking.openingCue(player, OpeningCue.FLASH_HOUSE, 0);
        }
        if (t == forestAt) {
            ModNetworking.openingCue(player, OpeningCue.FLASH_FOREST, 0);
        }
        if (t == mineAt) {
            ModNetworking.openingCue(player, OpeningCue.FLASH_MINE, 0);
        }
        if (t == cropsAt) {
            ModNetworking.openingCue(player, OpeningCue.FLASH_CROPS, 0);
        }

        // the line
        if (t == T_DIALOGUE) {
            // He turns to the camera and the top of the pedestal is cleared.
            if (session.archivist != null && session.archivist.isAlive()) {
                session.archivist.hideBossBar();
                session.archivist.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                session.archivist.setYRot(90.0F);
                session.archivist.setYBodyRot(90.0F);
                session.archivist.setYHeadRot(90.0F);
                // Removes the end rod and the amethyst block above the base, leaving the base and
                // its torches. This happens only when the Archivist is alive.
                level.setBlock(ped.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(ped.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            ModNetworking.openingCue(player, OpeningCue.HOLD_CHRONICLE, 0);
            ModNetworking.openingCue(player, OpeningCue.DIALOGUE, 0);
            Component line = Component.translatable("cutscene.rewritten.opening.line");
            // send the line both ways
            Compat.tell(player, line, false);
            Compat.tell(player, line, true);
            // and speak it aloud
            level.playSound(null, ped, ModSounds.ARCHIVIST_OPENING_PRESERVE.get(), SoundSource.VOICE, 1.0F, 1.0F);
        }

        // After the flashes, he keeps facing the camera
        if (t >= T_DIALOGUE && session.archivist != null && session.archivist.isAlive()) {
            // Reapplied every tick from 490 to 640. Yaw 90 faces west, toward the camera, which
            // cameraAt places 1.65 blocks west of him looking east.
            session.archivist.hideBossBar();
            session.archivist.setYRot(90.0F);
            session.archivist.setYBodyRot(90.0F);
            session.archivist.setYHeadRot(90.0F);
            if (t % 3 == 0 && t < T_WALK_BACK) {
                // A point 1.15 blocks above his feet, sparking every 3 ticks until T_WALK_BACK.
                Vec3 e = session.archivist.position().add(0.0D, 1.15D, 0.0D);
                level.sendParticles(BLUE, e.x, e.y, e.z, 3, 0.2D, 0.2D, 0.2D, 0.01D);
            }
        }

        if (t == T_FADE) {
            // Sent 80 ticks before the session ends at DURATION.
            ModNetworking.openingCue(player, OpeningCue.FADE, 0);
        }
    }

    private static void finish(ServerPlayer player, OpeningCutsceneSession session, boolean markSeen) {
        cleanupEntities(session);
        // Without a server level the player can only be told the scene ended. The state is not
        // restored in that case.
        if (!(player.level() instanceof ServerLevel level)) {
            ModNetworking.endOpeningCutscene(player);
            return;
        }
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = level;
        }
        GameType restore = session.previousGameType;
        // A player who started in spectator leaves in survival, not spectator.
        if (restore == GameType.SPECTATOR) {
            restore = GameType.SURVIVAL;
        }
        player.setGameMode(restore);
        player.setInvisible(false);
        player.removeEffect(MobEffects.DARKNESS);
        player.setDeltaMovement(Vec3.ZERO);
        // Reset so the teleport cannot cause fall damage.
        player.fallDistance = 0.0D;
        // Flying is left on only in creative.
        player.getAbilities().flying = restore == GameType.CREATIVE;
        player.onUpdateAbilities();
        // a finished or skipped scene ends at spawn; an interrupted one returns the player where they were
        BlockPos dest;
        float yaw;
        if (!markSeen) {
            dest = session.returnPos;
            yaw = session.returnYRot;
        } else {
            dest = CutsceneVenue.safeSpawn(overworld);
            yaw = 0.0F;
        }
        // An empty relative set makes every coordinate absolute. The destination is always in the
        // overworld, which is why begin swaps in the overworld spawn for players who started
        // elsewhere.
        player.teleportTo(overworld, dest.getX() + 0.5D, dest.getY(),
                dest.getZ() + 0.5D, Set.of(), yaw, 0.0F, false);
        ChronosphereHandler.clearBuffer(player.getUUID());
        if (markSeen) {
            markSeen(player);
        }
        ModNetworking.endOpeningCutscene(player);
    }

    /**
     * Removes the cutscene's Archivist and his boss bar, if he is still alive.
     */
    private static void cleanupEntities(OpeningCutsceneSession session) {
        // discard marks him removed, so a second call finds him not alive and does nothing.
        if (session.archivist != null && session.archivist.isAlive()) {
            session.archivist.removeBossBar();
            session.archivist.discard();
        }
    }

    private static void teleportCamera(ServerPlayer player, ServerLevel level, Vec3 cam, float yaw, float pitch) {
        // cam is where the eyes should be, so the eye height is subtracted to place the feet.
        double feetY = cam.y - player.getEyeHeight();
        player.teleportTo(level, cam.x, feetY, cam.z, Set.of(), yaw, pitch, false);
    }

    private static float smooth(float t) {
        // Clamps t to [0, 1] and returns 3t² - 2t³. Example: 0.25 gives 0.15625, and 0.5 gives
        // 0.5.
        t = Math.max(0.0F, Math.min(1.0F, t));
        return t * t * (3.0F - 2.0F * t);
    }

    private static Vec3 local(OpeningCutsceneSession s, double x, double y, double z) {
        // Offsets are relative to the stage origin, its minimum corner.
        return new Vec3(s.origin.getX() + x, s.origin.getY() + y, s.origin.getZ() + z);
    }

    private static Vec3 cameraAt(OpeningCutsceneSession s, int t) {
        // Four eased legs, all at local z 8.0: x goes 3.2 → 5.8 → 6.4 → 5.2 → 4.0, then holds
        // until 490. Example: at t = 45, u = 0.5, so x = 4.5.
        if (t < T_ARRIVE_END) {
            float u = smooth(t / (float) T_ARRIVE_END);
            return local(s, 3.2D, 2.7D, 8.0D).lerp(local(s, 5.8D, 2.6D, 8.0D), u);
        }
        if (t < T_WALK_END) {
            float u = smooth((t - T_ARRIVE_END) / (float) (T_WALK_END - T_ARRIVE_END));
            return local(s, 5.8D, 2.6D, 8.0D).lerp(local(s, 6.4D, 2.5D, 8.0D), u);
        }
        if (t < T_FIRST_STRIKE) {
            float u = smooth((t - T_WALK_END) / (float) (T_FIRST_STRIKE - T_WALK_END));
            return local(s, 6.4D, 2.5D, 8.0D).lerp(local(s, 5.2D, 2.4D, 8.0D), u);
        }
        if (t < T_MONTAGE_END) {
            float u = smooth((t - T_FIRST_STRIKE) / (float) (T_MONTAGE_END - T_FIRST_STRIKE));
            return local(s, 5.2D, 2.4D, 8.0D).lerp(local(s, 4.0D, 2.6D, 8.0D), u);
        }
        if (t < T_FLASHES_END) {
            return local(s, 4.0D, 2.6D, 8.0D);
        }
        // After the flashes the camera follows him, 1.65 blocks west and 1.55 blocks up. Without a
        // live Archivist it stops at local (5.5, 2.6, 8.0).
        if (s.archivist != null && s.archivist.isAlive()) {
            return s.archivist.position().add(-1.65D, 1.55D, 0.0D);
        }
        return local(s, 5.5D, 2.6D, 8.0D);
    }

    private static float lookYaw(OpeningCutsceneSession s, int t) {
        // always facing east
        return -90.0F;
    }

    private static float lookPitch(int t) {
        // Positive pitch looks down: 8° during arrival, 12° during the approach, 6° through the
        // touch, level during the flashes, then 2°.
        if (t < T_ARRIVE_END) {
            return 8.0F;
        }
        if (t < T_WALK_END) {
            return 12.0F;
        }
        if (t < T_MONTAGE_END) {
            return 6.0F;
        }
        if (t < T_FLASHES_END) {
            return 0.0F;
        }
        return 2.0F;
    }
}
