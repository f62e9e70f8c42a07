package com.briribex.echoes.echo;

import com.briribex.echoes.Compat;
import com.briribex.echoes.archive.ArchiveRooms;
import com.briribex.echoes.block.EchoRelayBlock;
import com.briribex.echoes.story.StorySavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraft.world.scores.TeamColor;

/**
 * Server-side spawner and ticker for memory mannequins: scripted demos, hostile and stolen
 * memories, looping history ghosts, peaceful clones and the player's ally.
 */
public final class MemorySpawner {
    public static final String TEAM_ID = "rewritten_memory";
    public static final String TEAM_STOLEN = "rewritten_stolen";
    public static final String TAG = "rewritten_memory";
    public static final String TAG_STOLEN = "rewritten_stolen";
    public static final String TAG_LOOP = "rewritten_memory_loop";
    public static final String TAG_ALLY = "rewritten_memory_ally";

    /**
     * ACTIVE lives only in memory and only this class touches it, so after a restart it starts
     * empty and the orphan sweep in tick discards every tagged memory mannequin that loads. One
     * list serves every dimension; each entry is aged and ticked only by the level whose key it
     * stores.
     */
    private static final List<ActiveMemory> ACTIVE = new ArrayList<>();
    private static final double PLAYER_SPEED = 0.215D; // ally walking speed per tick
    private static final float ALLY_DAMAGE = 2.0F;
    private static final int MAX_STOLEN_MEMORIES = 2; // living stolen memories allowed at once
    private static final double ALLY_RECALL_DISTANCE_SQR = 15.0D * 15.0D; // ~15 blocks
    private static final int PARKOUR_START_DELAY = 24; // ticks a parkour demo holds still before walking

    private MemorySpawner() {
    }

    private static final class ActiveMemory {
        // The behaviours a tracked memory can run; tick() dispatches on this.
        private enum Mode { PLAYBACK, RELAY, PARKOUR, BUTTON, HOSTILE, LOOP, FREEING, ALLY, PEACEFUL }

        final UUID mannequinId;
        final ResourceKey<Level> dimension;
        Mode mode;
        final ArchiveRooms.Room dungeonRoom;
        final BlockPos roomOrigin;
        final BlockPos relayTarget;
        final BlockPos buttonPos;              // BUTTON: the button the ghost hints at
        final BlockPos[] path;
        final UUID targetPlayerId;             // the player whose memory this is
        boolean stolen;                        // set when a captured memory is awakened
        // LOOP: the history record this ghost belongs to.
        final String advancementId;
        int age;
        // HOSTILE: -1 while mobs remain in the room, else the age at which it was cleared.
        // The demo is discarded DEMO_CLEAR_FADE ticks after that.
        int roomClearedAge = -1;
        final int lifetime;

        ActiveMemory(UUID mannequinId, ResourceKey<Level> dimension, Mode mode, ArchiveRooms.Room dungeonRoom, BlockPos roomOrigin, BlockPos relayTarget, BlockPos buttonPos, BlockPos[] path, UUID targetPlayerId, boolean stolen, String advancementId, int lifetime) {
            this.mannequinId = mannequinId;
            this.dimension = dimension;
            this.mode = mode;
            this.dungeonRoom = dungeonRoom == null ? ArchiveRooms.Room.NONE : dungeonRoom;
            this.roomOrigin = roomOrigin == null ? null : roomOrigin.immutable();
            this.relayTarget = relayTarget;
            this.buttonPos = buttonPos;
            this.path = path;
            this.targetPlayerId = targetPlayerId;
            this.stolen = stolen;
            this.advancementId = advancementId;
            this.lifetime = lifetime;
        }
    }

    public static Mannequin spawnScripted(ServerLevel level, ServerPlayer skinSource, String script, BlockPos at, BlockPos[] path, BlockPos relay) {
        return spawnScripted(level, skinSource, script, at, path, relay, null, ArchiveRooms.Room.NONE, EchoGear.EMPTY);
    }

    public static Mannequin spawnScripted(ServerLevel level, ServerPlayer skinSource, String script, BlockPos at, BlockPos[] path, BlockPos relay, BlockPos buttonPos, ArchiveRooms.Room room, EchoGear gear) {
        ActiveMemory.Mode kind = switch (script) {
            case "relay" -> ActiveMemory.Mode.RELAY;
            case "parkour" -> ActiveMemory.Mode.PARKOUR;
            case "button" -> ActiveMemory.Mode.BUTTON;
            case "playback" -> ActiveMemory.Mode.PLAYBACK;
            default -> ActiveMemory.Mode.PLAYBACK;
        };
        Mannequin mannequin = createMannequin(level, skinSource, at, true, false, gear, TAG);
        if (mannequin == null) {
            return null;
        }
        int life = switch (kind) {
            // Five ticks per node, matching tickPlayback, plus 20. Example: 20 nodes give 120
            // ticks; 10 nodes give 70, raised to the 80-tick floor. A null path counts as one
            // node, so 80.
            case PLAYBACK -> Math.max(80, (path == null ? 1 : path.length) * 5 + 20);
            // 224 = PARKOUR_START_DELAY 24 + 200 ticks of walking.
            case PARKOUR -> 224;  // start delay plus walking time
            case BUTTON -> 160;
            default -> 200;
        };
        ACTIVE.add(new ActiveMemory(mannequin.getUUID(), level.dimension(), kind, room, resolveRoomOrigin(level, room, at), relay, buttonPos, path, skinSource.getUUID(), false, null, life));
        return mannequin;
    }

    /**
     * Summon the looping ghost of an unfreed history record: it walks {@code path} as a
     * perpetual circuit until its player frees it ({@link #tryFree}).
     * Returns null if one is already out for this record.
     */
    public static Mannequin spawnLooping(ServerLevel level, ServerPlayer skinSource, String advancementId, BlockPos at, BlockPos[] path, EchoGear gear) {
        if (hasActiveLoop(skinSource.getUUID(), advancementId)) {
            return null;
        }
        Mannequin mannequin = createMannequin(level, skinSource, at, true, false, gear, TAG);
        if (mannequin == null) {
            return null;
        }
        mannequin.addTag(TAG_LOOP);
        // This lifetime is never checked: tick skips the lifetime test for LOOP and FREEING.
        ACTIVE.add(new ActiveMemory(mannequin.getUUID(), level.dimension(), ActiveMemory.Mode.LOOP, ArchiveRooms.Room.NONE, null, null, null, path, skinSource.getUUID(), false, advancementId, Integer.MAX_VALUE / 4));
        return mannequin;
    }

    /**
     * Spawn the player's ally ghost: a friendly memory clone that follows and defends them.
     * Only one per player -- any existing ally is despawned first. The ally is tracked with
     * a lifetime of 6000 ticks.
     */
    public static Mannequin spawnAlly(ServerLevel level, ServerPlayer skinSource, EchoGear gear) {
        // Runs first so a player never has two allies.
        despawnAllies(level, skinSource.getUUID());
        // The player may be in mid-air; the ally must start standing on a surface.
        BlockPos at = findStandable(level, skinSource.blockPosition());
        Mannequin mannequin = createMannequin(level, skinSource, at, false, false, gear, TAG);
        if (mannequin == null) {
            return null;
        }
        mannequin.addTag(TAG_ALLY);
        mannequin.setCustomName(Component.translatable("entity.rewritten.echo_ally"));
        mannequin.setNoGravity(false);
        mannequin.noPhysics = false;
        // Let the ally step up obstacles instead of walking into them.
        var stepAttr = mannequin.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT);
        if (stepAttr != null) {
            stepAttr.setBaseValue(1.0D);
        }
        // Centre the ally on the standable block.
        mannequin.setPos(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.getX() + 0.5D, at.getY() + 1.0D, at.getZ() + 0.5D, 40, 0.45D, 0.8D, 0.45D, 0.02D);
        level.sendParticles(ParticleTypes.END_ROD, at.getX() + 0.5D, at.getY() + 1.0D, at.getZ() + 0.5D, 24, 0.4D, 0.6D, 0.4D, 0.01D);
        level.playSound(null, at, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.9F, 1.2F);
        // 6000 ticks, five minutes.
        ACTIVE.add(new ActiveMemory(mannequin.getUUID(), level.dimension(), ActiveMemory.Mode.ALLY, ArchiveRooms.Room.NONE, null, null, null, null, skinSource.getUUID(), false, null, 6000));
        return mannequin;
    }

    /** Whether this player already has a tracked ally ghost (server-side). */
    public static boolean hasActiveAlly(UUID playerId) {
        for (ActiveMemory mem : ACTIVE) {
            if (mem.mode == ActiveMemory.Mode.ALLY && playerId.equals(mem.targetPlayerId)) {
                return true;
            }
        }
        return false;
    }

    /** True while this player has a non-stolen dungeon demo running in that room. */
    public static boolean hasActiveDungeonDemo(UUID playerId, ArchiveRooms.Room room) {
        // NONE or a null room never matches a demo.
        if (playerId == null || room == null || room == ArchiveRooms.Room.NONE) {
            return false;
        }
        for (ActiveMemory mem : ACTIVE) {
            if (mem.stolen
                || mem.dungeonRoom != room
                || !playerId.equals(mem.targetPlayerId)
                || (mem.mode != ActiveMemory.Mode.HOSTILE
                    && mem.mode != ActiveMemory.Mode.BUTTON
                    && mem.mode != ActiveMemory.Mode.PARKOUR
                    && mem.mode != ActiveMemory.Mode.PLAYBACK
                    && mem.mode != ActiveMemory.Mode.RELAY)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Despawn the player's ally and discard its mannequin. If the entity can't be found in
     * this level right now, it is queued for a discard attempt on the next tick.
     */
    public static void despawnAllies(ServerLevel level, UUID playerId) {
        java.util.Iterator<ActiveMemory> it = ACTIVE.iterator();
        while (it.hasNext()) {
            ActiveMemory mem = it.next();
            // The entry is removed before the entity lookup, so an ally that can't be found is no
            // longer tracked either way.
            if (mem.mode != ActiveMemory.Mode.ALLY || !playerId.equals(mem.targetPlayerId)) {
                continue;
            }
            it.remove();
            Entity e = level.getEntity(mem.mannequinId);
            if (e != null) {
                e.discard();
            } else {
                // Not resolvable in this level right now: retry on the next tick.
                pendingDiscard.add(mem.mannequinId);
            }
        }
    }

    /** Snap `near` onto a solid-footed block column -- used to drop an ally onto ground. */
    private static BlockPos findStandable(ServerLevel level, BlockPos near) {
        BlockPos p = near;
        // Step up once if the start block isn't air.
        if (!level.getBlockState(p).isAir()) {
            p = p.above();
        }
        // Descend while the block under us is air, capped so we don't fall forever in a void.
        while (p.getY() > level.getMinY() + 1 && level.getBlockState(p.below()).isAir()) {
            p = p.below();
        }
        // If we ended up mid-air somewhere (no solid ground in reach), fall back to the surface.
        if (level.getBlockState(p.below()).isAir()) {
            // Uses the heightmap of the original column, not of p. It gives the first free block
            // above the top motion-blocking, non-leaf block.
            p = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near);
        }
        return p;
    }

    /** Spawn a motionless memory clone that disappears after its lifetime. */
    public static Mannequin spawnPeaceful(ServerLevel level, ServerPlayer skinSource, BlockPos at, EchoGear gear) {
        Mannequin mannequin = createMannequin(level, skinSource, at, true, false, gear, TAG);
        if (mannequin == null) return null;
        mannequin.setDeltaMovement(Vec3.ZERO);
        ACTIVE.add(new ActiveMemory(mannequin.getUUID(), level.dimension(), ActiveMemory.Mode.PEACEFUL, ArchiveRooms.Room.NONE, null, null, null, null, skinSource.getUUID(), false, null, 1200));
        return mannequin;
    }

    /** Whether a loop ghost is already tracked for this player's record. */
    public static boolean hasActiveLoop(UUID playerId, String advancementId) {
        for (ActiveMemory mem : ACTIVE) {
            if (mem.mode == ActiveMemory.Mode.LOOP && playerId.equals(mem.targetPlayerId)
                    && advancementId != null && advancementId.equals(mem.advancementId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Free a looping ghost when its own player interacts with it: it switches to the freeing
     * animation, its record is marked freed, the player is told their progress, and the
     * capstone advancement is awarded once every record is freed.
     */
    public static boolean tryFree(ServerPlayer player, Mannequin mannequin) {
        if (mannequin == null || !mannequin.isAlive()) {
            return false;
        }
        for (ActiveMemory mem : ACTIVE) {
            if (!mem.mannequinId.equals(mannequin.getUUID())) {
                continue;
            }
            if (mem.mode != ActiveMemory.Mode.LOOP) {
                return false; // not a loop ghost
            }
            if (!player.getUUID().equals(mem.targetPlayerId)) {
                return false; // someone else's ghost
            }
            // Age restarts so the freeing timeline counts from the interaction. The new mode also
            // stops the regular particles in tick.
            mem.mode = ActiveMemory.Mode.FREEING;
            mem.age = 0;
            mannequin.removeTag(TAG_LOOP); // no longer a loop ghost
            // Prefers the overworld so freed records live in one place whatever the dimension, and
            // falls back to the player's own level.
            ServerLevel dataLevel = player.level().getServer().getLevel(Level.OVERWORLD);
            if (dataLevel == null && player.level() instanceof ServerLevel sl) dataLevel = sl;
            if (dataLevel != null && mem.advancementId != null) {
                EchoSavedData data = EchoSavedData.get(dataLevel);
                data.markFreed(player.getUUID(), mem.advancementId);
                int freed = data.freedCount(player.getUUID());
                int total = data.getHistoryRecords().size();
                Compat.tell(player, Component.translatable("message.rewritten.memory_freed", freed, total), true);
                if (data.allHistoryFreed(player.getUUID())) {
                    Compat.award(player, "echoes_reunited");
                }
            }
            // Returns true once the ghost is freeing, even when no progress could be recorded.
            return true;
        }
        return false;
    }

    /** Whether an entity is a memory ghost that's currently running a perpetual loop. */
    public static boolean isLoopingMemory(Entity entity) {
        return entity != null && entity.entityTags().contains(TAG_LOOP);
    }

    /** Whether an entity is a player's ally ghost. */
    public static boolean isAllyMemory(Entity entity) {
        return entity != null && entity.entityTags().contains(TAG_ALLY);
    }

    public static Mannequin spawnHostile(ServerLevel level, ServerPlayer skinSource, BlockPos at) {
        return spawnHostile(level, skinSource, at, ArchiveRooms.Room.ZOMBIE, false);
    }

    /** Spawn one hostile stolen memory tied to the boss room. */
    public static Mannequin spawnStolen(ServerLevel level, ServerPlayer skinSource, BlockPos at) {
        return spawnHostile(level, skinSource, at, ArchiveRooms.Room.BOSS, true);
    }

    /**
     * Spawn up to {@code count} stolen memories around {@code center}, never letting more than
     * MAX_STOLEN_MEMORIES live in this level at once.
     */
    public static void spawnStolenNear(ServerLevel level, ServerPlayer skinSource, BlockPos center, int count) {
        if (skinSource == null || count <= 0) return;
        // Counts living stolen mannequins in the whole level, tracked or not. Example: one alive
        // leaves room for one more, however large count is.
        int available = Math.max(0, MAX_STOLEN_MEMORIES - countLivingStolen(level));
        for (int i = 0; i < Math.min(count, available); i++) {
            // Spots fall in a 5 x 5 square at the centre's height. A spawn that fails still uses
            // up one of the available slots.
            BlockPos at = center.offset(level.getRandom().nextInt(5) - 2, 0, level.getRandom().nextInt(5) - 2);
            spawnStolen(level, skinSource, at);
        }
    }

    /**
     * Spawn a dormant, invulnerable captured memory in the boss room. It stays peaceful until
     * {@link #awakenCaptured} turns it into a hostile stolen memory.
     */
    public static Mannequin spawnIntroCaptured(ServerLevel level, ServerPlayer skinSource, BlockPos at, float yaw) {
        if (skinSource == null || at == null) return null;
        Mannequin mannequin = createMannequin(level, skinSource, at, false, false, EchoGear.EMPTY, TAG);
        if (mannequin == null) return null;
        mannequin.setCustomName(Component.translatable("entity.rewritten.stolen_memory"));
        mannequin.setInvulnerable(true);
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);
        mannequin.setDeltaMovement(Vec3.ZERO);
        // Lifetime 1200 (one minute) while dormant. awakenCaptured keeps it and resets age, so an
        // awakened stolen memory expires 1200 ticks after waking.
        ACTIVE.add(new ActiveMemory(mannequin.getUUID(), level.dimension(), ActiveMemory.Mode.PEACEFUL, ArchiveRooms.Room.BOSS, resolveRoomOrigin(level, ArchiveRooms.Room.BOSS, at), null, null, null, skinSource.getUUID(), false, null, 1200));
        return mannequin;
    }

    /**
     * Wake a captured memory: it becomes a hostile stolen memory, loses its invulnerability
     * and joins the stolen team together with the viewer.
     */
    public static void awakenCaptured(ServerLevel level, UUID mannequinId, ServerPlayer viewer) {
        if (mannequinId == null) return;
        for (ActiveMemory mem : ACTIVE) {
            if (mem.mannequinId.equals(mannequinId)) {
                mem.stolen = true;
                mem.mode = ActiveMemory.Mode.HOSTILE;
                mem.age = 0;
                Entity e = level.getEntity(mannequinId);
                if (e instanceof Mannequin mannequin) {
                    mannequin.addTag(TAG_STOLEN);
                    mannequin.setCustomName(Component.translatable("entity.rewritten.stolen_memory"));
                    mannequin.setInvulnerable(false);
                    // Without a viewer the team is left as it was, but TAG_STOLEN alone already
                    // makes isStolenMemory true.
                    if (viewer != null) {
                        ensureTeam(level, mannequin, viewer, true);
                    }
                }
                return;
            }
        }
    }

    private static int countLivingStolen(ServerLevel level) {
        int count = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mannequin mannequin && mannequin.isAlive() && isStolenMemory(mannequin)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Remove stolen memory mannequins inside {@code box}, or every one in this level when
     * {@code box} is null.
     */
    public static void despawnStolen(ServerLevel level, AABB box) {
        if (box != null) {
            for (Mannequin m : level.getEntitiesOfClass(Mannequin.class, box)) {
                // Matches mannequins whose bounding box touches the box, not only those whose
                // position is inside it.
                if (isStolenMemory(m)) m.discard();
            }
            return;
        }
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mannequin m && isStolenMemory(m)) m.discard();
        }
    }

    public static void despawnAllStolen(ServerLevel level) {
        despawnStolen(level, null);
    }

    public static Mannequin spawnHostile(ServerLevel level, ServerPlayer skinSource, BlockPos at, ArchiveRooms.Room room, boolean stolen) {
        Mannequin mannequin = createMannequin(level, skinSource, at, false, stolen, EchoGear.EMPTY, stolen ? TAG_STOLEN : TAG);
        if (mannequin == null) return null;
        // 600 ticks only binds stolen memories; tick treats non-stolen HOSTILE entries as
        // immortal, and they leave through tickHostile instead.
        ACTIVE.add(new ActiveMemory(mannequin.getUUID(), level.dimension(), ActiveMemory.Mode.HOSTILE, room, resolveRoomOrigin(level, room, at), null, null, null, skinSource.getUUID(), stolen, null, 600));
        return mannequin;
    }

    private static BlockPos resolveRoomOrigin(ServerLevel level, ArchiveRooms.Room room, BlockPos at) {
        if (room == null || room == ArchiveRooms.Room.NONE) return null;
        StorySavedData story = StorySavedData.get(level);
        BlockPos origin = story.getRoomOrigin(room);
        if (origin != null) return origin.immutable();
        if (at == null) return null;
        // Fallback: derive the origin from the spawn point, taken as the room's centre.
        return at.offset(-(room.sizeX / 2), -1, -(room.sizeZ / 2)).immutable();
    }

    private static Mannequin createMannequin(ServerLevel level, ServerPlayer skinSource, BlockPos at, boolean noGravity, boolean stolen, EchoGear gear, String tag) {
        Mannequin mannequin = EntityTypes.MANNEQUIN.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (mannequin == null) return null;

        mannequin.setComponent(DataComponents.PROFILE, ResolvableProfile.createResolved(skinSource.getGameProfile()));
        if (stolen) {
            mannequin.setCustomName(Component.translatable("entity.rewritten.stolen_memory"));
            mannequin.addTag(TAG_STOLEN);
        } else {
            mannequin.setCustomName(Component.translatable("entity.rewritten.echo_clone"));
            mannequin.addTag(tag == null ? TAG : tag);
            // Non-stolen mannequins always carry TAG besides any extra tag, so the orphan sweep
            // and isMemoryEntity see them. Stolen ones carry only TAG_STOLEN.
            if (!TAG.equals(tag) && tag != null) mannequin.addTag(TAG);
        }
        mannequin.setCustomNameVisible(true);
        mannequin.setNoGravity(noGravity);
        mannequin.setGlowingTag(true);
        // 20 * 60 * 10 = 12000 ticks, ten minutes, with no particles or icon. Apart from the glow
        // outline and name, only players on the mannequin's team see its body.
        mannequin.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 20 * 60 * 10, 0, false, false, false));
        ensureTeam(level, mannequin, skinSource, stolen);
        if (gear != null && gear != EchoGear.EMPTY) {
            gear.apply(mannequin);
        }

        // Position and yaw are set before addFreshEntity so the entity is added where it stands.
        // Yaw copies the source player's, pitch is level.
        mannequin.snapTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D, skinSource.getYRot(), 0.0F);
        level.addFreshEntity(mannequin);
        return mannequin;
    }

    private static void ensureTeam(ServerLevel level, Mannequin mannequin, ServerPlayer viewer, boolean stolen) {
        ServerScoreboard scoreboard = level.getServer().getScoreboard();
        String teamId = stolen ? TEAM_STOLEN : TEAM_ID;
        PlayerTeam team = scoreboard.getPlayerTeam(teamId);
        if (team == null) {
            team = scoreboard.addPlayerTeam(teamId);
            team.setColor(java.util.Optional.of(stolen ? TeamColor.RED : TeamColor.AQUA));
            team.setSeeFriendlyInvisibles(true);
            team.setNameTagVisibility(Team.Visibility.ALWAYS);
        }
        // A mannequin's scoreboard entry is its UUID string. The viewer joins the same team so the
        // team's see-friendly-invisibles rule shows them the invisible mannequin. A score holder
        // is on one team at a time, so this also moves the viewer off any earlier team, including
        // the other memory team.
        scoreboard.addPlayerToTeam(mannequin.getStringUUID(), team);
        scoreboard.addPlayerToTeam(viewer.getScoreboardName(), team);
    }

    /** Despawn every non-stolen dungeon demo that doesn't belong to room {@code keep}. */
    public static void despawnDungeonExcept(ArchiveRooms.Room keep) {
        despawnDungeonExcept(null, keep, null);
    }

    /** Per-player variant: despawns only this player's demos. */
    public static void despawnDungeonExcept(ArchiveRooms.Room keep, UUID playerId) {
        despawnDungeonExcept(null, keep, playerId);
    }

    /**
     * Level-scoped variant. With a level the demos vanish in a puff right away; without one
     * their mannequins are queued for discard on the next tick.
     */
    public static void despawnDungeonExcept(ServerLevel level, ArchiveRooms.Room keep, UUID playerId) {
        java.util.Iterator<ActiveMemory> it = ACTIVE.iterator();
        while (it.hasNext()) {
            ActiveMemory mem = it.next();
            // Unlike hasActiveDungeonDemo there is no mode filter. The captured intro memory
            // (PEACEFUL in BOSS, not stolen) is also removed when keep is another room. keep NONE
            // removes every room demo.
            if (mem.dungeonRoom == ArchiveRooms.Room.NONE || mem.stolen) continue;
            if (playerId != null && !playerId.equals(mem.targetPlayerId)) continue;
            if (mem.dungeonRoom != keep) {
                it.remove();
                discardDemo(level, mem.mannequinId);
            }
        }
    }

    /**
     * Discard a demo with a puff at its current position, or queue it for discard when the
     * level is unknown or the entity isn't loaded there.
     */
    private static void discardDemo(ServerLevel level, UUID mannequinId) {
        if (level != null) {
            Entity e = level.getEntity(mannequinId);
            if (e != null) {
                level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 1.0D, e.getZ(), 18, 0.35D, 0.6D, 0.35D, 0.02D);
                level.sendParticles(ParticleTypes.END_ROD, e.getX(), e.getY() + 1.0D, e.getZ(), 10, 0.3D, 0.5D, 0.3D, 0.01D);
                e.discard();
                return;
            }
        }
        pendingDiscard.add(mannequinId);
    }

    /**
     * Despawn this player's loop ghosts in this dimension that are farther than
     * {@code maxDist} blocks from them; entries whose entity is missing are dropped.
     */
    public static void despawnDistantLoops(ServerLevel level, ServerPlayer player, double maxDist) {
        double maxSq = maxDist * maxDist;
        java.util.Iterator<ActiveMemory> it = ACTIVE.iterator();
        while (it.hasNext()) {
            ActiveMemory mem = it.next();
            if (mem.mode != ActiveMemory.Mode.LOOP
                    || !player.getUUID().equals(mem.targetPlayerId)
                    || !mem.dimension.equals(level.dimension())) {
                continue;
            }
            Entity entity = level.getEntity(mem.mannequinId);
            // An unloaded ghost loses its entry here. If its chunk loads again, the orphan sweep
            // discards it, since it still carries TAG.
            if (entity == null) {
                it.remove();
                continue;
            }
            if (player.distanceToSqr(entity) > maxSq) {
                entity.discard();
                it.remove();
            }
        }
    }

    /** After the rewrite is done, remove loop and freeing ghosts standing inside the archive. */
    public static void despawnLoopsInsideArchive(ServerLevel level, StorySavedData story) {
        if (story == null || !story.isRewriteDone() || story.getArchiveMin() == null) return;
        java.util.Iterator<ActiveMemory> it = ACTIVE.iterator();
        while (it.hasNext()) {
            ActiveMemory mem = it.next();
            if ((mem.mode != ActiveMemory.Mode.LOOP && mem.mode != ActiveMemory.Mode.FREEING)
                    || !mem.dimension.equals(level.dimension())) {
                continue;
            }
            Entity entity = level.getEntity(mem.mannequinId);
            if (entity == null) {
                it.remove();
                continue;
            }
            if (story.isInsideArchive(entity.position())) {
                it.remove();
                discardDemo(level, mem.mannequinId);
            }
        }
    }

    /** Mannequins whose lookup missed; one discard attempt is made on the next tick. */
    private static final List<UUID> pendingDiscard = new ArrayList<>();

    /** Ticks left until the next orphan sweep, per dimension. */
    private static final java.util.Map<ResourceKey<Level>, Integer> ORPHAN_SWEEP_TICKS = new java.util.HashMap<>();

    public static void tick(ServerLevel level) {
        // Every 100 ticks, discard memory mannequins in this dimension that aren't tracked by ACTIVE.
        int untilSweep = ORPHAN_SWEEP_TICKS.getOrDefault(level.dimension(), 0);
        // The counter runs 100 down to 0 and sweeps at 0, so sweeps land 101 ticks apart, the
        // first on a dimension's first tick.
        if (untilSweep <= 0) {
            discardOrphanedMemories(level);
            ORPHAN_SWEEP_TICKS.put(level.dimension(), 100);
        } else {
            ORPHAN_SWEEP_TICKS.put(level.dimension(), untilSweep - 1);
        }
        if (!pendingDiscard.isEmpty()) {
            java.util.Iterator<UUID> pit = pendingDiscard.iterator();
            while (pit.hasNext()) {
                UUID id = pit.next();
                Entity e = level.getEntity(id);
                if (e != null) {
                    e.discard();
                }
                // The id is dropped whether or not the lookup hit, so each queued id gets one
                // attempt, in whichever dimension ticks first.
                pit.remove();
            }
        }
        if (ACTIVE.isEmpty()) return;
        java.util.Iterator<ActiveMemory> it = ACTIVE.iterator();
        while (it.hasNext()) {
            ActiveMemory mem = it.next();
            if (!mem.dimension.equals(level.dimension())) continue;
            // Age rises before any mode runs, so the first mode tick after spawning or a reset
            // sees age 1. Entries of other dimensions neither age nor expire here.
            mem.age++;
            Entity entity = level.getEntity(mem.mannequinId);
            // These modes ignore their lifetime, except the ally which still expires.
            boolean immortal = mem.mode == ActiveMemory.Mode.LOOP || mem.mode == ActiveMemory.Mode.FREEING || mem.mode == ActiveMemory.Mode.ALLY || (mem.mode == ActiveMemory.Mode.HOSTILE && !mem.stolen);
            // && binds tighter than ||, so the last clause reads (ALLY and age > lifetime). It
            // puts the ally back under its 6000-tick limit even though immortal includes it.
            if (!(entity instanceof Mannequin mannequin) || !mannequin.isAlive() || (!immortal && mem.age > mem.lifetime) || mem.mode == ActiveMemory.Mode.ALLY && mem.age > mem.lifetime) {
                // Missing, dead or expired: discard quietly and stop tracking.
                if (entity != null) {
                    entity.discard();
                }
                it.remove();
                continue;
            }

            if (shouldDespawnDemoAfterRoomChange(level, mem)) {
                it.remove();
                discardDemo(level, mem.mannequinId);
                continue;
            }

            switch (mem.mode) {
                case PLAYBACK -> tickPlayback(mannequin, mem);
                case RELAY -> {
                    followPath(mannequin, mem, 8);
                    // At 8 ticks per node, age 48 is when the ghost reaches node 6.
                    if (mem.age == 48 && mem.relayTarget != null) {
                        EchoRelayBlock.pulse(level, mem.relayTarget);
                    }
                }
                case PARKOUR -> {
                    // Hold still for the start delay, then walk the path.
                    if (mem.age <= PARKOUR_START_DELAY) {
                        mannequin.setDeltaMovement(Vec3.ZERO);
                    } else {
                        // Age 25 gives walking age 1 and node 0. Node k is reached at age 24 +
                        // 10k.
                        followPathFromAge(mannequin, mem, 10, mem.age - PARKOUR_START_DELAY);
                    }
                }
                case BUTTON -> {
                    tickButtonHint(level, mannequin, mem);
                }
                case HOSTILE -> {
                    if (tickHostile(level, mannequin, mem)) {
                        it.remove();
                        discardDemo(level, mem.mannequinId);
                        continue;
                    }
                }
                case LOOP -> {
                    tickLoop(mannequin, mem);
                }
                case FREEING -> {
                    if (tickFreeing(level, mannequin, mem)) {
                        it.remove();
                    }
                }
                case ALLY -> {
                    tickAlly(level, mannequin, mem);
                }
                case PEACEFUL -> {
                    // Frozen in place.
                    mannequin.setDeltaMovement(Vec3.ZERO);
                }
            }
            keepDemoInRoom(level, mannequin, mem);
            if (mem.mode != ActiveMemory.Mode.FREEING && mem.age % 5 == 0) {
                level.sendParticles(mem.stolen ? ParticleTypes.DAMAGE_INDICATOR : ParticleTypes.END_ROD, mannequin.getX(), mannequin.getY() + 1.0D, mannequin.getZ(), 3, 0.3D, 0.5D, 0.3D, 0.01D);
                level.sendParticles(ParticleTypes.ENCHANT, mannequin.getX(), mannequin.getY() + 1.0D, mannequin.getZ(), 4, 0.35D, 0.5D, 0.35D, 0.0D);
            }
        }
    }

    /**
     * Discard every memory mannequin in this dimension that isn't tracked by an
     * {@code ActiveMemory} entry.
     */
    private static void discardOrphanedMemories(ServerLevel level) {
        java.util.Set<UUID> controlled = new java.util.HashSet<>();
        for (ActiveMemory mem : ACTIVE) {
            if (mem.dimension.equals(level.dimension())) {
                controlled.add(mem.mannequinId);
            }
        }
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Mannequin mannequin)) continue;
            if (!(mannequin.entityTags().contains(TAG) || mannequin.entityTags().contains(TAG_STOLEN))) continue;
            if (controlled.contains(mannequin.getUUID())) continue;
            mannequin.discard();
        }
    }

    /** A dungeon demo goes away when its player is gone or has entered a different room. */
    private static boolean shouldDespawnDemoAfterRoomChange(ServerLevel level, ActiveMemory mem) {
        if (mem.stolen || mem.dungeonRoom == ArchiveRooms.Room.NONE || mem.roomOrigin == null) return false;
        if (mem.mode != ActiveMemory.Mode.HOSTILE
                && mem.mode != ActiveMemory.Mode.BUTTON
                && mem.mode != ActiveMemory.Mode.PARKOUR
                && mem.mode != ActiveMemory.Mode.PLAYBACK
                && mem.mode != ActiveMemory.Mode.RELAY) return false;
        if (level.getServer() == null) return false;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(mem.targetPlayerId);
        // An offline or dead owner removes the demo at once.
        if (player == null || !player.isAlive()) return true;
        StorySavedData story = StorySavedData.get(level);
        ArchiveRooms.Room here = ArchiveRooms.resolve(story, player.position());
        // NONE, for example a corridor, keeps the demo. Only a different room removes it.
        return here != ArchiveRooms.Room.NONE && here != mem.dungeonRoom;
    }

    private static final int LOOP_STEP_TICKS = 5;

    private static void tickLoop(Mannequin mannequin, ActiveMemory mem) {
        if (mem.path == null || mem.path.length == 0) {
            mannequin.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Perpetual, no pause at the wraps -- just keep walking the recorded circuit.
        int cycle = Math.max(1, mem.path.length * LOOP_STEP_TICKS);
        // Example: 4 nodes give a 20-tick cycle. Age 33 gives tAge 13, idx 2, next 3, t 0.6. The
        // last node leads back to the first.
        int tAge = mem.age % cycle;
        int idx = tAge / LOOP_STEP_TICKS;
        int next = (idx + 1) % mem.path.length;
        float t = (float) (tAge % LOOP_STEP_TICKS) / LOOP_STEP_TICKS;
        BlockPos a = mem.path[idx];
        BlockPos b = mem.path[next];
        double x = a.getX() + 0.5D + (b.getX() - a.getX()) * t;
        double y = a.getY() + (b.getY() - a.getY()) * t;
        double z = a.getZ() + 0.5D + (b.getZ() - a.getZ()) * t;
        // Two equal consecutive nodes give atan2(0, 0) = 0, so the ghost faces +Z for that step.
        mannequin.setYRot((float) Math.toDegrees(Math.atan2(-(b.getX() - a.getX()), b.getZ() - a.getZ())));
        mannequin.setPos(x, y, z);
        mannequin.setDeltaMovement(Vec3.ZERO);
        mannequin.hurtMarked = true;
    }

    private static final int FREE_TURN = 20;     // ghost only turns to face its player until here
    private static final int FREE_HOLD = 35;     // ...then glows in place until here
    private static final int FREE_DISSOLVE = 55; // ...then fades out and vanishes after this

    /**
     * Freeing animation of a loop ghost: it faces its player, glows, fades out and is
     * discarded. Returns true when the entry should be removed.
     */
    private static boolean tickFreeing(ServerLevel level, Mannequin mannequin, ActiveMemory mem) {
        // Resolve the ghost's player by UUID each tick.
        Player player = level.getServer() == null ? null : level.getServer().getPlayerList().getPlayer(mem.targetPlayerId);
        mannequin.setDeltaMovement(Vec3.ZERO);
        if (player != null) {
            lookAt(mannequin, player);
        }
        // Timeline by age: 1-20 turn only, 21-35 glow, 36-55 dissolve, 56 flash and discard.
        if (mem.age <= FREE_TURN) {
            return false;
        }
        if (mem.age <= FREE_HOLD) {
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, mannequin.getX(), mannequin.getY() + 1.0D, mannequin.getZ(), 8, 0.35D, 0.55D, 0.35D, 0.01D);
            level.sendParticles(ParticleTypes.END_ROD, mannequin.getX(), mannequin.getY() + 1.0D, mannequin.getZ(), 6, 0.3D, 0.5D, 0.3D, 0.01D);
        } else if (mem.age > FREE_DISSOLVE) {
            // Final flash and sound, then discard.
            level.playSound(null, mannequin.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.7F, 1.6F);
            level.sendParticles(ParticleTypes.END_ROD, mannequin.getX(), mannequin.getY() + 1.0D, mannequin.getZ(), 40, 0.5D, 0.8D, 0.5D, 0.04D);
            mannequin.discard();
            return true;
        } else {
            // Dissolving: particles while the model fades to invisible.
            level.sendParticles(ParticleTypes.END_ROD, mannequin.getX(), mannequin.getY() + 1.0D, mannequin.getZ(), 16, 0.4D, 0.7D, 0.4D, 0.02D);
            level.sendParticles(ParticleTypes.CLOUD, mannequin.getX(), mannequin.getY() + 1.0D, mannequin.getZ(), 4, 0.2D, 0.4D, 0.2D, 0.01D);
            // Age 36 gives 1 - 1/20 = 0.95. Age 48 gives 0.35, still visible. From age 49 (0.30)
            // the model is invisible.
            float scale = 1.0F - (mem.age - FREE_HOLD) / (float) (FREE_DISSOLVE - FREE_HOLD);
            mannequin.setInvisible(scale < 0.35F);
        }
        return false;
    }

    /** Ticks an ally spends nodding at its owner before it starts following and fighting. */
    private static final int ALLY_NOD_END = 50;
    /** How long a cleared hostile demo lingers before it is discarded. */
    private static final int DEMO_CLEAR_FADE = 60;

    /**
     * The ally ghost: recalled next to its owner when too far away, nods at the owner after
     * spawning, then chases the nearest hostile (or follows the owner) and strikes it in melee.
     */
    private static void tickAlly(ServerLevel level, Mannequin mannequin, ActiveMemory mem) {
        ServerPlayer owner = level.getServer() == null ? null : level.getServer().getPlayerList().getPlayer(mem.targetPlayerId);
        mannequin.setNoGravity(false);
        mannequin.noPhysics = false;
        // Past ~15 blocks from its owner, the ally teleports back beside them.
        if (owner != null && owner.isAlive() && owner.level() == level && owner.distanceToSqr(mannequin) > ALLY_RECALL_DISTANCE_SQR) {
            BlockPos recall = findRecallPos(level, owner);
            mannequin.setPos(recall.getX() + 0.5D, recall.getY(), recall.getZ() + 0.5D);
            mannequin.setDeltaMovement(Vec3.ZERO);
            mannequin.fallDistance = 0.0F;
            mannequin.hurtMarked = true;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, mannequin.getX(), mannequin.getY() + 1.0D, mannequin.getZ(), 20, 0.3D, 0.6D, 0.3D, 0.02D);
            level.playSound(null, mannequin.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.5F, 1.5F);
        }
        if (mem.age <= ALLY_NOD_END) {
            // Face the owner and nod once over the intro.
            mannequin.setDeltaMovement(Vec3.ZERO);
            if (owner != null) {
                lookAt(mannequin, owner);
                // One full sine period over 50 ticks: pitch peaks at 18 degrees (looking down)
                // near age 12-13 and -18 near age 37-38, then returns to 0.
                float phase = mem.age / (float) ALLY_NOD_END;
                float nod = (float) (Math.sin(phase * Math.PI * 2.0D) * 18.0D);
                mannequin.setXRot(nod);
            }
            return;
        }
        mannequin.setXRot(0.0F);
        // Chase the nearest hostile; otherwise follow the owner when more than 4 blocks away.
        LivingEntity target = nearestHostile(level, mannequin, 24.0D);
        Vec3 goal = null;
        if (target != null) {
            goal = target.position();
        } else if (owner != null && owner.isAlive() && owner.level() == level && owner.distanceTo(mannequin) > 4.0D) {
            goal = owner.position();
        }
        Vec3 motion = mannequin.getDeltaMovement();
        double mx = 0.0D;
        double mz = 0.0D;
        if (goal != null) {
            Vec3 delta = goal.subtract(mannequin.position());
            double dist = delta.horizontalDistance();
            // The ally stops within 1.6 blocks horizontally, so it does not push into its goal.
            if (dist > 1.6D) {
                // In water 0.215 * 0.55, about 0.118 blocks per tick.
                double speed = mannequin.isInWater() ? PLAYER_SPEED * 0.55D : PLAYER_SPEED;
                Vec3 step = new Vec3(delta.x, 0.0D, delta.z).normalize().scale(speed);
                mx = step.x;
                mz = step.z;
                mannequin.setYRot((float) Math.toDegrees(Math.atan2(-step.x, step.z)));
                mannequin.hurtMarked = true;
            }
        }
        // Vertical motion: swim up in water, hop walls on the ground, fall under gravity in the air.
        double my = motion.y;
        if (mannequin.isInWater()) {
            my = 0.075D;             // swim upward
            if (mannequin.horizontalCollision) my = 0.12D; // and climb the pool wall
        } else if (mannequin.onGround()) {
            my = Math.min(my, 0.0D); // stay pinned on the ground
            if ((mx != 0.0D || mz != 0.0D) && mannequin.horizontalCollision) {
                my = 0.42D; // blocked while walking: jump
            }
        } else {
            my -= 0.08D;             // airborne: gravity
        }
        mannequin.setDeltaMovement(mx, my, mz);
        // Move, then apply heavy ground friction.
        mannequin.move(net.minecraft.world.entity.MoverType.SELF, mannequin.getDeltaMovement());
        if (mannequin.onGround()) {
            mannequin.setDeltaMovement(mannequin.getDeltaMovement().multiply(0.6D, 1.0D, 0.6D));
        }
        settleOnGround(level, mannequin);
        if (target != null) {
            double dist = target.distanceTo(mannequin);
            // The nod phase returns before this point, so the first possible strike is at age 60,
            // then every 12 ticks.
            if (dist < 2.4D && mem.age % 12 == 0) {
                mannequin.swing(InteractionHand.MAIN_HAND);
                // Attribute the hit to the owner when they are online.
                var source = owner != null ? level.damageSources().playerAttack(owner) : level.damageSources().magic();
                Vec3 delta = target.position().subtract(mannequin.position());
                boolean hit = target.hurtServer(level, source, ALLY_DAMAGE);
                if (hit) {
                    Vec3 kb = delta.normalize().scale(0.35D);
                    target.push(kb.x, 0.2D, kb.z);
                    level.playSound(null, mannequin.blockPosition(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 0.7F, 1.1F);
                }
            }
        }
    }

    /** A free, supported spot next to the owner to recall the ally to; else the owner's own block. */
    private static BlockPos findRecallPos(ServerLevel level, ServerPlayer owner) {
        // The four sides are tried before the diagonals.
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (int[] off : offsets) {
            BlockPos candidate = findStandable(level, owner.blockPosition().offset(off[0], 0, off[1]));
            boolean bodyClear = level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty()
                    && level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty();
            boolean supported = !level.getBlockState(candidate.below()).getCollisionShape(level, candidate.below()).isEmpty()
                    || !level.getFluidState(candidate).isEmpty();
            if (bodyClear && supported) return candidate;
        }
        return owner.blockPosition();
    }

    /**
     * If the mannequin's feet are inside a solid block with room above it, pop it up onto
     * that block and stop its vertical motion.
     */
    private static void settleOnGround(ServerLevel level, Mannequin mannequin) {
        BlockPos feet = mannequin.blockPosition();
        boolean blockedAtFeet = !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty();
        boolean openAbove = level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
        // Pops up only one block, and only when the block above the feet is free.
        if (blockedAtFeet && openAbove) {
            mannequin.setPos(mannequin.getX(), feet.getY() + 1.0D, mannequin.getZ());
            mannequin.setDeltaMovement(mannequin.getDeltaMovement().multiply(1.0D, 0.0D, 1.0D));
            mannequin.setOnGround(true);
            mannequin.hurtMarked = true;
        }
    }

    /** Nearest living monster within {@code range} that isn't a player or a memory. */
    private static LivingEntity nearestHostile(ServerLevel level, Mannequin mannequin, double range) {
        LivingEntity best = null;
        // The box is a cube. Comparing with range squared limits the search to a sphere.
        double bestDist = range * range;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, mannequin.getBoundingBox().inflate(range))) {
            if (!e.isAlive() || e == mannequin || e instanceof Player || isMemoryEntity(e)) {
                continue;
            }
            // Monsters count when they implement Enemy or are zombies.
            if (!(e instanceof Enemy || e instanceof net.minecraft.world.entity.monster.zombie.Zombie)) {
                continue;
            }
            double d = e.distanceToSqr(mannequin);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    /** Turn yaw and pitch so the mannequin looks at the target's eyes. */
    private static void lookAt(Mannequin mannequin, LivingEntity target) {
        // Yaw 0 faces +Z. A target due +X gives atan2(-1, 0) = -90 degrees. Pitch is negated so
        // looking up is negative.
        Vec3 delta = target.getEyePosition().subtract(mannequin.getEyePosition());
        mannequin.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        double horiz = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        mannequin.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, horiz)));
    }

    private static void tickPlayback(Mannequin mannequin, ActiveMemory mem) {
        if (mem.path == null || mem.path.length == 0) {
            mannequin.setDeltaMovement(Vec3.ZERO);
            return;
        }
        // Interpolate between path nodes; turn only while there is a next node to walk to.
        int ticksPerStep = 5;
        // Once the path is done, idx and next both clamp to the last node and the ghost stands
        // there until its lifetime ends. The idx < next test below then keeps the last heading.
        int idx = Math.min(mem.path.length - 1, mem.age / ticksPerStep);
        int next = Math.min(mem.path.length - 1, idx + 1);
        float t = (float) (mem.age % ticksPerStep) / ticksPerStep;
        BlockPos a = mem.path[idx];
        BlockPos b = mem.path[next];
        double x = a.getX() + 0.5D + (b.getX() - a.getX()) * t;
        double y = a.getY() + (b.getY() - a.getY()) * t;
        double z = a.getZ() + 0.5D + (b.getZ() - a.getZ()) * t;
        if (idx < next) {
            mannequin.setYRot((float) Math.toDegrees(Math.atan2(-(b.getX() - a.getX()), b.getZ() - a.getZ())));
        }
        mannequin.setPos(x, y, z);
        mannequin.setDeltaMovement(Vec3.ZERO);
        mannequin.hurtMarked = true;
    }

    private static void followPath(Mannequin mannequin, ActiveMemory mem, int ticksPerStep) {
        followPathFromAge(mannequin, mem, ticksPerStep, mem.age);
    }

    private static void followPathFromAge(Mannequin mannequin, ActiveMemory mem, int ticksPerStep, int age) {
        if (mem.path == null || mem.path.length == 0) return;
        // Jumps from node to node with no interpolation. Ages below zero clamp to node 0, and past
        // the end the last node holds.
        int idx = Math.min(mem.path.length - 1, Math.max(0, age) / ticksPerStep);
        moveTo(mannequin, mem.path[idx]);
    }

    private static final int TEACH_STEP_TICKS = 6;  // ticks per step around the button
    private static final int TEACH_PAW_TICKS = 10;  // ticks between swings at the button

    /**
     * Button hint: the ghost steps around the eight spots next to the button, one block below
     * it, facing the button, and regularly swings at it with a sound, crit particles and a
     * break effect on the block north of the button.
     */
    private static void tickButtonHint(ServerLevel level, Mannequin mannequin, ActiveMemory mem) {
        if (mem.buttonPos == null) return;
        BlockPos b = mem.buttonPos;
        // 6 ticks per spot times 8 spots makes a 48-tick orbit.
        int step = mem.age / TEACH_STEP_TICKS % 8;
        int[][] orbit = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
        // The stand spot is one block below the button, on the eight cells around its column.
        BlockPos stand = b.offset(orbit[step][0], -1, orbit[step][1]);
        moveTo(mannequin, stand);
        mannequin.setYRot((float) Math.toDegrees(Math.atan2(-(b.getX() + 0.5D - mannequin.getX()), b.getZ() + 0.5D - mannequin.getZ())));
        if (mem.age % TEACH_PAW_TICKS == 0) {
            mannequin.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, b, SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 0.6F, 1.1F);
            level.sendParticles(ParticleTypes.CRIT, b.getX() + 0.5D, b.getY() + 0.4D, b.getZ() + 0.5D, 6, 0.2D, 0.2D, 0.2D, 0.05D);
            BlockPos wall = b.north();
            level.levelEvent(2001, wall, Block.getId(level.getBlockState(wall)));
        }
    }

    /** Remove the two-block gate at {@code lower} with a sound and smoke. */
    public static void clearBedrockGate(ServerLevel level, BlockPos lower) {
        if (lower == null) return;
        level.setBlock(lower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lower.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.playSound(null, lower, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.8F, 1.4F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, lower.getX() + 0.5D, lower.getY() + 1.0D, lower.getZ() + 0.5D, 20, 0.4D, 0.6D, 0.4D, 0.02D);
    }

    private static void moveTo(Mannequin mannequin, BlockPos p) {
        mannequin.setPos(p.getX() + 0.5D, p.getY(), p.getZ() + 0.5D);
        mannequin.setDeltaMovement(Vec3.ZERO);
        mannequin.hurtMarked = true;
    }

    /**
     * One tick of a hostile memory; returns true when it should be discarded. Stolen memories
     * hunt players; demo memories fight the room's monsters and leave DEMO_CLEAR_FADE ticks
     * after the room is cleared.
     */
    private static boolean tickHostile(ServerLevel level, Mannequin mannequin, ActiveMemory mem) {
        // Look for monsters inside the room when it is known, else within 16 blocks.
        AABB huntBox = roomHuntBox(mem);
        LivingEntity nearestMob = null;
        // 4096 = 64 squared, so mobs more than 64 blocks away are ignored even inside a large room
        // box.
        double bestDistSq = 4096.0D;
        // The query returns entities whose boxes touch huntBox. The contains test further keeps
        // only those whose feet position is inside it.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, huntBox != null ? huntBox : mannequin.getBoundingBox().inflate(16.0D), ent -> ent.isAlive() && ent instanceof Enemy && !(ent instanceof Player) && (huntBox == null || huntBox.contains(ent.position())))) {
            double d = e.distanceToSqr(mannequin);
            if (d < bestDistSq) {
                bestDistSq = d;
                nearestMob = e;
            }
        }
        LivingEntity target;
        if (mem.stolen) {
            // Stolen memories hunt their own player, or the nearest player in this level.
            Player player = level.getServer() == null ? null : level.getServer().getPlayerList().getPlayer(mem.targetPlayerId);
            if (player == null || !player.isAlive() || player.level() != level) {
                player = nearestPlayer(level, mannequin, 32.0D);
            }
            target = player;
        } else {
            if (nearestMob == null) {
                // Room cleared: face the nearest player and leave after DEMO_CLEAR_FADE ticks.
                if (mem.roomClearedAge < 0) {
                    mem.roomClearedAge = mem.age;
                }
                mannequin.setDeltaMovement(Vec3.ZERO);
                Player watcher = nearestPlayer(level, mannequin, 24.0D);
                if (watcher != null) {
                    lookAt(mannequin, watcher);
                }
                // Cleared at age A, the demo returns true from age A + 60 while no monster shows
                // up.
                return mem.age - mem.roomClearedAge >= DEMO_CLEAR_FADE;
            }
            mem.roomClearedAge = -1; // a monster showed up again: fight resumes
            target = nearestMob;
        }

        if (target == null) {
            return false;
        }
        Vec3 delta = target.position().subtract(mannequin.position());
        double dist = delta.horizontalDistance();
        double desired = mem.stolen ? 2.2D : 1.4D;
        // Stolen memories chase beyond 2.35 blocks and back off below 1.8. Demos chase beyond 1.55
        // and never back off.
        if (dist > desired + 0.15D) {
            double chaseSpeed = mem.stolen ? 0.22D : 0.28D;
            Vec3 step = new Vec3(delta.x, 0.0D, delta.z).normalize().scale(chaseSpeed);
            // setPos skips block collision. The room clamp is the only bound on the chase, and
            // outside a known room there is none.
            setPosInRoom(mannequin, mem, mannequin.getX() + step.x, mannequin.getY(), mannequin.getZ() + step.z);
            mannequin.setYRot((float) Math.toDegrees(Math.atan2(-step.x, step.z)));
            mannequin.setDeltaMovement(new Vec3(0.0D, mannequin.getDeltaMovement().y, 0.0D));
            mannequin.hurtMarked = true;
        } else if (dist < desired - 0.4D && mem.stolen) {
            Vec3 step = new Vec3(delta.x, 0.0D, delta.z).normalize().scale(-0.14D);
            setPosInRoom(mannequin, mem, mannequin.getX() + step.x, mannequin.getY(), mannequin.getZ() + step.z);
            mannequin.hurtMarked = true;
        }

        // Strikes within 2.6 blocks every 12 ticks: 1.5 magic damage from stolen memories, 3.0
        // from demos.
        if (dist < 2.6D && mem.age % 12 == 0) {
            mannequin.swing(InteractionHand.MAIN_HAND);
            boolean hit = target.hurtServer(level, level.damageSources().magic(), mem.stolen ? 1.5F : 3.0F);
            if (hit) {
                Vec3 kb = delta.normalize().scale(0.45D);
                target.push(kb.x, 0.25D, kb.z);
                level.playSound(null, mannequin.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8F, 1.0F);
            }
        }
        return false;
    }

    /** Interior box of the memory's room, or null when the room is unknown. */
    private static AABB roomHuntBox(ActiveMemory mem) {
        if (mem.roomOrigin == null || mem.dungeonRoom == ArchiveRooms.Room.NONE) {
            return null;
        }
        ArchiveRooms.Room room = mem.dungeonRoom;
        BlockPos o = mem.roomOrigin;
        // Example: a room of size 15 x 6 x 15 at origin (0, 64, 0) gives x and z 1.2 to 13.8, y 63
        // to 69.5. This keeps the walls out of the box.
        return new AABB(
            o.getX() + 1.2D, o.getY() - 1.0D, o.getZ() + 1.2D,
            o.getX() + room.sizeX - 1.2D, o.getY() + room.sizeY - 0.5D, o.getZ() + room.sizeZ - 1.2D);
    }

    private static void setPosInRoom(Mannequin mannequin, ActiveMemory mem, double x, double y, double z) {
        AABB box = roomHuntBox(mem);
        if (box != null) {
            // Clamped 0.2 inside the box sides and top and 0.05 above its floor, so the clamped
            // point passes box.contains in keepDemoInRoom.
            x = net.minecraft.util.Mth.clamp(x, box.minX + 0.2D, box.maxX - 0.2D);
            y = net.minecraft.util.Mth.clamp(y, box.minY + 0.05D, box.maxY - 0.2D);
            z = net.minecraft.util.Mth.clamp(z, box.minZ + 0.2D, box.maxZ - 0.2D);
        }
        mannequin.setPos(x, y, z);
    }

    private static void keepDemoInRoom(ServerLevel level, Mannequin mannequin, ActiveMemory mem) {
        if (mem.roomOrigin == null || mem.dungeonRoom == ArchiveRooms.Room.NONE) return;
        AABB box = roomHuntBox(mem);
        if (box == null || box.contains(mannequin.position())) return;
        setPosInRoom(mannequin, mem, mannequin.getX(), mannequin.getY(), mannequin.getZ());
        mannequin.setDeltaMovement(Vec3.ZERO);
        mannequin.hurtMarked = true;
    }

    private static Player nearestPlayer(ServerLevel level, Mannequin mannequin, double range) {
        Player best = null;
        double bestDist = range * range;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive()) continue;
            double d = player.distanceToSqr(mannequin);
            if (d < bestDist) {
                bestDist = d;
                best = player;
            }
        }
        return best;
    }

    public static boolean isMemoryEntity(Entity entity) {
        if (!(entity instanceof Mannequin)) return false;
        // Checks tags first, then team, then the literal name text below.
        if (entity.entityTags().contains(TAG) || entity.entityTags().contains(TAG_STOLEN) || entity.entityTags().contains(TAG_LOOP) || entity.entityTags().contains(TAG_ALLY)) return true;
        if (entity.getTeam() != null) {
            String name = entity.getTeam().getName();
            if (TEAM_ID.equals(name) || TEAM_STOLEN.equals(name)) return true;
        }
        Component name = entity.getCustomName();
        if (name == null) return false;
        String s = name.getString();
        // Compares the plain rendered name text, ignoring case.
        return s.equalsIgnoreCase("Memory") || s.equalsIgnoreCase("Stolen Memories") || s.equalsIgnoreCase("Echo");
    }

    public static boolean isStolenMemory(Entity entity) {
        // Falls back to team membership, so an awakened memory without TAG_STOLEN would still
        // count while on the stolen team.
        return entity != null && (entity.entityTags().contains(TAG_STOLEN) || entity.getTeam() != null && TEAM_STOLEN.equals(entity.getTeam().getName()));
    }
}
