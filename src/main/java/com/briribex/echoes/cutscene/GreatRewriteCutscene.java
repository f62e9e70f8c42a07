/*
 * Runs the finale cutscene as one static session. start snapshots each online player's inventory
 * and game type, stages an archivist prop and a framed chronosphere in the venue level, and locks
 * the players into a fixed spectator camera. tickLevel then advances the session once per venue
 * tick: it pins the cameras, re-asserts the props, applies the pending world changes at tick 80
 * and sends a fade cue. At DURATION it calls finish, which restores and rewards each viewer.
 * Persistent-data flags written in start let recoverAfterCrash undo the spectator lock if the
 * session is lost before finish runs.
 */
package com.briribex.echoes.cutscene;

import com.briribex.echoes.Compat;
import com.briribex.echoes.RewrittenMod;
import com.briribex.echoes.echo.EchoBackfill;
import com.briribex.echoes.entity.ArchivistEntity;
import com.briribex.echoes.entity.ModEntities;
import com.briribex.echoes.item.ModItems;
import com.briribex.echoes.network.ModNetworking;
import com.briribex.echoes.story.ChronosphereHandler;
import com.briribex.echoes.story.GreatRewrite;
import com.briribex.echoes.story.GreatRewritePlayerSnapshot;
import com.briribex.echoes.story.PlayerBuildTracker;
import com.briribex.echoes.story.StorySavedData;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side co-op finale: every online player is locked to spectator, rewarded together, then
 * released to the overworld spawn with their inventories restored.
 */
public final class GreatRewriteCutscene {
    /**
     * Cutscene length in ticks; the fade cue goes out 50 ticks before it, at age 150, and
     * tickLevel calls finish once age reaches it.
     */
    public static final int DURATION = 200;
    /**
     * Persistent-data flags are set on each viewer in start and cleared by finish or
     * recoverAfterCrash. If the server stops mid-cutscene, the first flag survives on the player,
     * and the second tells recovery whether to restore creative rather than survival.
     */
    private static final String RECOVERY_TAG = "RewrittenGreatRewriteCutsceneActive";
    private static final String RECOVERY_CREATIVE_TAG = "RewrittenGreatRewriteWasCreative";
    /**
     * Dust particles emitted at the framed item every 8 ticks.
     */
    private static final DustParticleOptions BLUE = new DustParticleOptions(0x4FC3F7, 1.15f);
    private static final DustParticleOptions PURPLE = new DustParticleOptions(0xAB47BC, 1.1f);

    /**
     * The only running cutscene, or null when idle; finish nulls it before doing any work, so a
     * repeated finish or skip returns early.
     */
    private static GreatRewriteCutsceneSession session;

    private GreatRewriteCutscene() {}

    public static boolean isActive() {
        return session != null;
    }

    /**
     * True only for players captured at start and not yet dropped by tickLevel for being offline.
     */
    public static boolean isWatching(UUID id) {
        return session != null && session.viewers.containsKey(id);
    }

    /** Ends the running cutscene immediately. */
    public static void skip() {
        GreatRewriteCutsceneSession s = session;
        if (s == null) return;
        // Finishes in the venue, where the archivist, frame and barrier were placed, so cleanup
        // finds them.
        finish(s.venue);
    }

    public static void start(ServerLevel level) {
        // Only one cutscene at a time; a second start while active is ignored.
        if (session != null) return;
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        // Falls back to the calling level when the overworld is not loaded; the venue likewise
        // falls back to the overworld.
        if (overworld == null) overworld = level;
        ServerLevel venue = CutsceneVenue.level(level.getServer());
        if (venue == null) venue = overworld;
        StorySavedData story = StorySavedData.get(overworld);
        // Once the story records the rewrite as done, the finale never runs again.
        if (story.isRewriteDone()) return;

        // The block snapshot is held in the session and applied at age 80, in finish if skipped
        // earlier, or right away below if nobody is watching.
        Map<Long, BlockState> pending = PlayerBuildTracker.get(overworld).snapshot();
        BlockPos origin = CutsceneVenue.prepareStage(overworld);
        clearCenterStage(venue, origin);
        GreatRewriteCutsceneSession s = new GreatRewriteCutsceneSession(venue, overworld, origin, pending);

        // Players outside a server level are skipped. Each viewer's inventory and game type are
        // captured here, before the spectator switch below, so finish restores the pre-cutscene
        // state.
        for (ServerPlayer player : overworld.getServer().getPlayerList().getPlayers()) {
            if (!(player.level() instanceof ServerLevel)) continue;
            EchoBackfill.fromPlayer(player);
            s.viewers.put(player.getUUID(), new GreatRewriteCutsceneViewer(player,
                    GreatRewritePlayerSnapshot.capture(player)));
            ChronosphereHandler.clearBuffer(player.getUUID());
        }

        // With no viewers, the world changes apply immediately and no session is stored, so no
        // props, rewards or cleanup happen.
        if (s.viewers.isEmpty()) {
            GreatRewrite.applyWorldChanges(overworld, pending);
            return;
        }
        session = s;

        Vec3 archPos = archivistPos(s);
        // If creation returns null, the cutscene runs without an archivist; tickLevel and
        // cleanupEntities both skip a null one.
        ArchivistEntity archivist = Compat.create(ModEntities.ARCHIVIST.get(), venue);
        if (archivist != null) {
            archivist.snapTo(archPos.x, archPos.y, archPos.z, 90, 0);
            archivist.markCutsceneProp();
            archivist.setPersistenceRequired();
            archivist.armGracePeriod(220);
            archivist.forceCastPose(DURATION);
            venue.addFreshEntity(archivist);
            s.archivist = archivist;
        }

        spawnChronosphereFrame(venue, s);

        // The camera sits at (5.2, 2.55, 8) from origin, west of the archivist at x+8.5. Yaw -90
        // faces east toward it, and the archivist's yaw 90 faces back west toward the camera.
        Vec3 cam = local(s, 5.2, 2.55, 8);
        for (GreatRewriteCutsceneViewer v : s.viewers.values()) {
            ServerPlayer player = venue.getServer().getPlayerList().getPlayer(v.id);
            if (player == null) continue;
            // Recovery flags are written before the mode switch, so a crash any time after this
            // leaves a record that recoverAfterCrash can act on.
            player.getPersistentData().putBoolean(RECOVERY_TAG, true);
            player.getPersistentData().putBoolean(RECOVERY_CREATIVE_TAG,
                    v.previousGameType == GameType.CREATIVE);
            player.setGameMode(GameType.SPECTATOR);
            player.setInvisible(true);
            // 240 ticks of darkness outlasts the 200-tick cutscene; finish removes it explicitly.
            player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 240, 0, false, false, false));
            teleportCamera(player, venue, cam, -90, 5);
            ModNetworking.startOpeningCutscene(player);
            ModNetworking.openingCue(player, OpeningCue.LETTERBOX, 0);
        }

        venue.playSound(null, BlockPos.containing(archPos),
                SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.2f, 0.7f);
    }

    public static void tickLevel(ServerLevel level) {
        GreatRewriteCutsceneSession s = session;
        // Age advances only on the venue's tick, so other dimensions ticking do not speed the
        // cutscene up.
        if (s == null || level != s.venue) return;

        s.age++;
        // Pose, facing and position are re-asserted every tick so the archivist stays on its mark
        // facing the camera.
        if (s.archivist != null && s.archivist.isAlive()) {
            s.archivist.hideBossBar();
            s.archivist.forceCastPose(40);
            s.archivist.setYRot(90);
            s.archivist.setYBodyRot(90);
            s.archivist.setYHeadRot(90);
            s.archivist.setPos(archivistPos(s));
        }

        ensureChronosphereFrame(level, s);

        Vec3 cam = local(s, 5.2, 2.55, 8);
        Vec3 energy = frameItemPos(s);

        // An explicit iterator lets offline viewers be removed mid-loop. A removed viewer gets no
        // restore in finish, so its recovery flag stays set for recoverAfterCrash.
        Iterator<Map.Entry<UUID, GreatRewriteCutsceneViewer>> it = s.viewers.entrySet().iterator();
        while (it.hasNext()) {
            GreatRewriteCutsceneViewer v = it.next().getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(v.id);
            if (player == null) {
                it.remove();
                continue;
            }
            // Zeroing velocity and re-teleporting every tick keeps each spectator pinned to the
            // camera point.
            player.setDeltaMovement(Vec3.ZERO);
            teleportCamera(player, level, cam, -90, 5);
        }

        // Every 8th tick (ages 8, 16, 24, ...) puffs particles at the framed item's position.
        if (s.age % 8 == 0) {
            level.sendParticles(BLUE, energy.x, energy.y, energy.z, 1,
                    0.12, 0.12, 0.12, 0.0);
            level.sendParticles(PURPLE, energy.x, energy.y, energy.z, 1,
                    0.12, 0.12, 0.12, 0.0);
            level.sendParticles(ParticleTypes.ENCHANT, energy.x, energy.y, energy.z, 2,
                    0.25, 0.25, 0.25, 0.0);
        }

        // Every 10th tick removes dropped chronosphere items near the stage.
        if (s.age % 10 == 0) clearLooseChronospheres(level, s);

        // worldApplied makes this fire once and stops finish from applying the same blocks a
        // second time.
        if (s.age == 80 && !s.worldApplied) {
            s.worldApplied = true;
            GreatRewrite.applyWorldChanges(s.overworld, s.pendingBlocks);
            level.playSound(null, s.origin.offset(8, 2, 8),
                    SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 0.7f, 0.85f);
        }

        // Age 150: the client fade starts 50 ticks before finish teleports everyone out.
        if (s.age == DURATION - 50) {
            for (GreatRewriteCutsceneViewer v : s.viewers.values()) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(v.id);
                if (player != null) ModNetworking.openingCue(player, OpeningCue.FADE, 0);
            }
        }

        // finish nulls the session, so this ends the cutscene exactly once.
        if (s.age >= DURATION) finish(level);
    }

    private static void finish(ServerLevel level) {
        GreatRewriteCutsceneSession s = session;
        // The session is cleared first so isActive reads false and any re-entry returns early.
        session = null;
        if (s == null) return;
        // A skip before age 80 still applies the snapshotted world changes here.
        if (!s.worldApplied) GreatRewrite.applyWorldChanges(s.overworld, s.pendingBlocks);
        cleanupEntities(level, s);

        StorySavedData story = StorySavedData.get(s.overworld);
        for (GreatRewriteCutsceneViewer v : s.viewers.values()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(v.id);
            if (player == null) continue;
            // A viewer who was already in spectator comes back in survival; everyone else gets
            // their captured mode.
            GameType restore = v.previousGameType == GameType.SPECTATOR
                    ? GameType.SURVIVAL : v.previousGameType;
            player.setGameMode(restore);
            player.getPersistentData().putBoolean(RECOVERY_TAG, false);
            player.getPersistentData().putBoolean(RECOVERY_CREATIVE_TAG, false);
            player.setInvisible(false);
            player.removeEffect(MobEffects.DARKNESS);
            // Flight stays on only for creative; onUpdateAbilities sends the change to the client.
            player.getAbilities().flying = restore == GameType.CREATIVE;
            player.onUpdateAbilities();
            // The inventory is restored after the mode change and before the teleport and rewards.
            v.inventorySnap.restore(player);

            BlockPos spawn = CutsceneVenue.safeSpawn(s.overworld);
            player.teleportTo(s.overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                    Set.of(), 0, 0, false);
            player.setDeltaMovement(Vec3.ZERO);
            // Resetting fallDistance keeps any distance accumulated before the teleport from
            // counting as a fall on landing.
            player.fallDistance = 0;
            ChronosphereHandler.clearBuffer(player.getUUID());

            GreatRewrite.finishPlayerRewards(player, story);
            ModNetworking.endOpeningCutscene(player);
        }
    }

    /**
     * Clears the spectator lock for a player still flagged from {@link #start}, e.g. after a crash
     * mid-cutscene, and returns whether anything was restored.
     */
    public static boolean recoverAfterCrash(ServerPlayer player, ServerLevel overworld) {
        // Returns false and changes nothing unless start's flag is still set on this player.
        if (!player.getPersistentData().getBooleanOr(RECOVERY_TAG, false)) return false;
        boolean creative = player.getPersistentData().getBooleanOr(RECOVERY_CREATIVE_TAG, false);
        // Only creative or survival can be restored here, based on the second flag; any other
        // previous mode becomes survival.
        player.setGameMode(creative ? GameType.CREATIVE : GameType.SURVIVAL);
        player.setInvisible(false);
        player.removeEffect(MobEffects.DARKNESS);
        player.getAbilities().flying = creative;
        player.onUpdateAbilities();
        BlockPos spawn = CutsceneVenue.safeSpawn(overworld);
        player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                Set.of(), 0, 0, false);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        player.getPersistentData().putBoolean(RECOVERY_TAG, false);
        player.getPersistentData().putBoolean(RECOVERY_CREATIVE_TAG, false);
        ModNetworking.endOpeningCutscene(player);
        return true;
    }

    private static Vec3 archivistPos(GreatRewriteCutsceneSession s) {
        // The archivist stands at the bottom center of origin+(8,1,8); with origin (0,64,0) that
        // is (8.5, 65, 8.5).
        return Vec3.atBottomCenterOf(s.origin.offset(8, 1, 8));
    }

    /** Barrier block the item frame hangs on. */
    private static BlockPos frameBarrierPos(GreatRewriteCutsceneSession s) {
        return s.origin.offset(8, 2, 8);
    }

    /** Item frame position, one block west of its support. */
    private static BlockPos framePos(GreatRewriteCutsceneSession s) {
        return s.origin.offset(7, 2, 8);
    }

    private static Vec3 frameItemPos(GreatRewriteCutsceneSession s) {
        // Offset 0.35 west of the frame block's center; with origin (0,64,0), the frame at
        // (7,66,8) gives (7.15, 66.5, 8.5).
        return Vec3.atCenterOf(framePos(s)).add(-0.35, 0.0, 0.0);
    }

    private static void spawnChronosphereFrame(ServerLevel level, GreatRewriteCutsceneSession s) {
        BlockPos barrier = frameBarrierPos(s);
        BlockPos pos = framePos(s);
        // frameSupport is stored so ensureChronosphereFrame can re-place the barrier and
        // cleanupEntities can remove it.
        s.frameSupport = barrier.immutable();
        level.setBlock(barrier, Blocks.BARRIER.defaultBlockState(), Block.UPDATE_ALL);
        // Facing WEST hangs the frame on the barrier one block east, at x+8.
        ItemFrame frame = new ItemFrame(level, pos, Direction.WEST);
        frame.setInvisible(true);
        frame.setInvulnerable(true);
        frame.setSilent(true);
        lockItemFrame(frame);
        frame.setItem(new ItemStack(ModItems.CHRONOSPHERE.get()), false);
        level.addFreshEntity(frame);
        s.chronosphereFrame = frame;
        clearLooseChronospheres(level, s);
    }

    /** Round-trips the frame through its saved data to make it fixed, invisible and drop nothing. */
    private static void lockItemFrame(ItemFrame frame) {
        // The scoped collector reports any save or load problems to the mod logger while the frame
        // is written out, edited and read back.
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(frame.problemPath(), RewrittenMod.LOGGER)) {
            var out = TagValueOutput.createWithContext(
                    reporter, frame.registryAccess());
            frame.saveWithoutId(out);
            CompoundTag tag = out.buildResult();
            // These are the item frame's own save keys: fixed, invisible, and a zero chance of
            // dropping its item.
            tag.putBoolean("Fixed", true);
            tag.putBoolean("Invisible", true);
            tag.putFloat("ItemDropChance", 0f);
            frame.load(TagValueInput.create(
                    reporter, frame.registryAccess(), tag));
        }
        frame.setInvisible(true);
        frame.setInvulnerable(true);
        frame.setSilent(true);
    }

    private static void ensureChronosphereFrame(ServerLevel level, GreatRewriteCutsceneSession s) {
        // The barrier is re-placed only if something turned it to air.
        if (s.frameSupport != null && level.getBlockState(s.frameSupport).isAir()) {
            level.setBlock(s.frameSupport, Blocks.BARRIER.defaultBlockState(), Block.UPDATE_ALL);
        }
        if (s.chronosphereFrame != null && s.chronosphereFrame.isAlive()) {
            s.chronosphereFrame.setInvisible(true);
            // The chronosphere is put back whenever the frame has been emptied.
            if (s.chronosphereFrame.getItem().isEmpty()) {
                s.chronosphereFrame.setItem(new ItemStack(ModItems.CHRONOSPHERE.get()), false);
            }
            return;
        }
        // A dead or missing frame is respawned, which also re-places the barrier and resets
        // frameSupport.
        spawnChronosphereFrame(level, s);
    }

    private static void clearLooseChronospheres(ServerLevel level, GreatRewriteCutsceneSession s) {
        // The box is the origin block inflated 12 blocks on each side, a 25-block cube that covers
        // the stage offsets up to (8,2,8).
        AABB box = new AABB(s.origin).inflate(12);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
            if (item.getItem().is(ModItems.CHRONOSPHERE.get())) item.discard();
        }
    }

    private static void clearCenterStage(ServerLevel level, BlockPos origin) {
        // Clears the pedestal column up to two blocks above it plus its north and south
        // neighbours, and floors the spot beneath with polished deepslate.
        BlockPos ped = OpeningCutsceneStage.pedestal(origin);
        var air = Blocks.AIR.defaultBlockState();
        level.setBlock(ped, air, Block.UPDATE_ALL);
        level.setBlock(ped.above(), air, Block.UPDATE_ALL);
        level.setBlock(ped.above(2), air, Block.UPDATE_ALL);
        level.setBlock(ped.north(), air, Block.UPDATE_ALL);
        level.setBlock(ped.south(), air, Block.UPDATE_ALL);
        level.setBlock(ped.below(), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static void cleanupEntities(ServerLevel level, GreatRewriteCutsceneSession s) {
        if (s.chronosphereFrame != null && s.chronosphereFrame.isAlive()) {
            // The frame is re-locked and emptied before it is discarded; loose chronosphere items
            // around the stage are then removed.
            lockItemFrame(s.chronosphereFrame);
            s.chronosphereFrame.setItem(ItemStack.EMPTY, false);
            s.chronosphereFrame.discard();
        }
        clearLooseChronospheres(level, s);
        if (s.archivist != null && s.archivist.isAlive()) {
            s.archivist.clearCastPose();
            s.archivist.removeBossBar();
            s.archivist.discard();
        }
        if (s.frameSupport != null) {
            // The barrier support is removed only here, at the end of the cutscene.
            level.setBlock(s.frameSupport, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static void teleportCamera(ServerPlayer player, ServerLevel level, Vec3 cam, float yaw, float pitch) {
        // Teleport takes a feet position, so subtracting eye height puts the eyes at cam.y; with a
        // 1.62 eye height, 2.55 becomes 0.93 above origin.
        double feetY = cam.y - player.getEyeHeight();
        player.teleportTo(level, cam.x, feetY, cam.z, Set.of(), yaw, pitch, false);
    }

    private static Vec3 local(GreatRewriteCutsceneSession s, double x, double y, double z) {
        // Offsets are from origin's block corner, not its center.
        return new Vec3(s.origin.getX() + x, s.origin.getY() + y, s.origin.getZ() + z);
    }
}
