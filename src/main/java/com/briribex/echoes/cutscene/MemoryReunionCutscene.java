/*
 * Runs a server-side reunion cutscene for one player at a time, tracked by player UUID in a static
 * session map. start moves the player to the overworld spawn, switches them to invisible spectator
 * and places their freed memories as Mannequins: a ring of side memories plus one set apart for a
 * nod. tickLevel advances each session's age, and tickSession drives the whole timeline from that
 * age alone: dissolves, nod, message, lantern gift, then finish. skip and finish share the
 * messageShown and lanternGiven flags so rewards are never handed out twice, and finish restores
 * the player and returns them to spawn.
 */
package com.briribex.echoes.cutscene;

import com.briribex.echoes.Compat;
import com.briribex.echoes.echo.EchoGear;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.item.ModItems;
import com.briribex.echoes.network.ModNetworking;
import com.briribex.echoes.story.ChronosphereHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class MemoryReunionCutscene {
    public static final int DURATION = 220;

    /**
     * One session per player, shared across all levels. A session ended by finish stays here until
     * the next tickLevel pass over the player's level removes it.
     */
    private static final Map<UUID, MemoryReunionCutsceneSession> ACTIVE = new HashMap<>();

    private MemoryReunionCutscene() {
    }

    /**
     * Can still report true for a finished session that tickLevel has not removed yet.
     */
    public static boolean isActive(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    /**
     * Debug trigger: run the full memory-reunion ending immediately on demand.
     * If the player has freed no memories yet, every recorded one is marked
     * freed; with no history at all a small cast is synthesised so dissolve,
     * the last memory's nod, the message and the lantern gift all play out.
     * Marks the player eligible for the secret ending before starting.
     */
    public static void forcePlay(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel playerLevel)) {
            return;
        }
        // Falls back to the player's own level when no overworld is loaded.
        ServerLevel overworld = playerLevel.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = playerLevel;
        }
        EchoSavedData data = EchoSavedData.get(overworld);
        // Must run before start, because start only spawns freed memories and ends at once if
        // there are none.
        ensurePreviewMemories(player, overworld, data);
        data.markSecretEndingEligible(player.getUUID());
        start(player);
    }

    /**
     * Handles three cases. If any record is already freed, nothing changes. If records exist but
     * none are freed, every one is marked freed. With no records at all, three records are created
     * at the player's block with their current gear.
     */
    private static void ensurePreviewMemories(ServerPlayer player, ServerLevel overworld, EchoSavedData data) {
        List<EchoSavedData.EchoRecord> history = data.getHistoryRecords();
        boolean anyFreed = false;
        for (EchoSavedData.EchoRecord r : history) {
            if (data.hasFreed(player.getUUID(), r.advancementId())) {
                anyFreed = true;
                break;
            }
        }
        if (anyFreed) {
            return;
        }
        if (!history.isEmpty()) {
            for (EchoSavedData.EchoRecord r : history) {
                data.markFreed(player.getUUID(), r.advancementId());
            }
            return;
        }
        // No history at all: fabricate a few Echoes at the player's position
        // so the reunion is visible. These records are saved to the world data.
        EchoGear gear = EchoGear.capture(player);
        BlockPos here = player.blockPosition();
        // Creates ids ending in _1, _2 and _3, and marks each one freed. Their stored position is
        // not used for placement, since start arranges memories around the spawn.
        for (int i = 1; i <= 3; i++) {
            String id = "rewritten:debug_secret_" + i;
            data.addRecord(new EchoSavedData.EchoRecord(
                    id,
                    here.immutable(),
                    overworld.dimension().identifier(),
                    overworld.getGameTime(),
                    List.of(here.immutable()),
                    gear));
            data.markFreed(player.getUUID(), id);
        }
    }

    public static void start(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel playerLevel)) {
            return;
        }
        // Restoring the earlier session's game mode before reading it below lets the new session
        // record the real pre-cutscene mode rather than spectator.
        MemoryReunionCutsceneSession existing = ACTIVE.remove(player.getUUID());
        if (existing != null) {
            cleanup(playerLevel, existing);
            player.setGameMode(existing.previousGameType);
        }

        ServerLevel overworld = playerLevel.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = playerLevel;
        }
        // Teleporting first makes player.position() below the spawn point, so the ring is centred
        // there.
        teleportToWorldSpawn(player, overworld);
        ServerLevel level = overworld;

        MemoryReunionCutsceneSession session = new MemoryReunionCutsceneSession(player.getUUID(), player.gameMode.getGameModeForPlayer());
        ACTIVE.put(player.getUUID(), session);
        ChronosphereHandler.clearBuffer(player.getUUID());

        player.setGameMode(GameType.SPECTATOR);
        player.setInvisible(true);
        // The 40-tick darkness matches the 40-tick lead-in at the start of tickSession.
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, false));

        // Spawn the freed memories in a ring around the player at the world spawn.
        EchoSavedData data = EchoSavedData.get(level);
        // The record from earliestHistoryRecord is the one kept apart for the nod.
        EchoSavedData.EchoRecord lastRecord = data.earliestHistoryRecord();
        List<EchoSavedData.EchoRecord> freed = new ArrayList<>();
        for (EchoSavedData.EchoRecord r : data.getHistoryRecords()) {
            if (data.hasFreed(player.getUUID(), r.advancementId())) {
                freed.add(r);
            }
        }
        if (freed.isEmpty()) {
            // No freed memories means no reunion; end right away.
            finish(player, session);
            return;
        }
        if (!freed.contains(lastRecord)) {
            lastRecord = null; // only a freed memory comes back for the nod
        }

        Vec3 center = player.position();
        int i = 0;
        for (EchoSavedData.EchoRecord r : freed) {
            if (lastRecord != null && r.advancementId().equals(lastRecord.advancementId())) {
                continue; // Save the last one for the special "nod" moment.
            }
            // The divisor is the ring size. For example, 4 freed records including the nod one
            // give 3 ring slots at 0, 2π/3 and 4π/3 radians, 3.2 blocks out. Math.max keeps the
            // divisor at least 1.
            double angle = (Math.PI * 2 * i) / Math.max(1, freed.size() - (lastRecord == null ? 0 : 1));
            BlockPos at = BlockPos.containing(center.x + Math.cos(angle) * 3.2, center.y, center.z + Math.sin(angle) * 3.2);
            EchoGear gear = r.gear() == null ? EchoGear.EMPTY : r.gear();
            // A null spawn is not tracked, but i still advances, so its slot in the ring stays
            // empty.
            Mannequin m = MemorySpawner.spawnPeaceful(level, player, at, gear);
            if (m != null) {
                lookToward(m, center);
                session.memoryIds.add(m.getUUID());
            }
            i++;
        }

        if (lastRecord != null) {
            // Sits 2.4 blocks from the centre along +z, inside the ring.
            BlockPos at = BlockPos.containing(center.x, center.y, center.z + 2.4);
            EchoGear gear = lastRecord.gear() == null ? EchoGear.EMPTY : lastRecord.gear();
            Mannequin last = MemorySpawner.spawnPeaceful(level, player, at, gear);
            if (last != null) {
                lookToward(last, center);
                session.lastMemoryId = last.getUUID();
                session.memoryIds.add(last.getUUID());
            }
        }

        ModNetworking.startEndingCutscene(player);
    }

    /**
     * Called once per level. A session only ages while its player is online and in this level, so
     * the timeline pauses while they are elsewhere.
     */
    public static void tickLevel(ServerLevel level) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, MemoryReunionCutsceneSession>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, MemoryReunionCutsceneSession> e = it.next();
            MemoryReunionCutsceneSession session = e.getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(session.playerId);
            if (player == null || player.level() != level) {
                continue;
            }
            // Incremented before ticking, so the first tick sees age 1.
            session.age++;
            tickSession(level, player, session);
            if (session.finished) {
                it.remove();
            }
        }
    }

    /**
     * Each phase is computed from age, so only the flags need to be kept. For example, with 3 side
     * memories: dissolves happen at ages 40, 52 and 64. lastPhase is 40 + 3*12 + 10 = 86, the nod
     * runs from 86 to 115, and the last memory dissolves at 116. The message comes at 131, the
     * lantern at 151 and finish from 171.
     */
    private static void tickSession(ServerLevel level, ServerPlayer player, MemoryReunionCutsceneSession session) {
        if (session.age < 40) {
            return; // dark intro lead-in
        }

        // Phase 1: side memories dissolve one by one.
        int dissolveStart = 40;
        int perMemory = 12;
        // memoryIds does not shrink during playback because discarding an entity leaves its id in
        // the list, so each extra keeps the same index on every tick.
        List<UUID> extras = new ArrayList<>();
        for (UUID id : session.memoryIds) {
            if (session.lastMemoryId != null && id.equals(session.lastMemoryId)) {
                continue;
            }
            extras.add(id);
        }
        // Always non-negative here because ages below 40 returned above, and past the last extra
        // the index is out of range and does nothing.
        int dissolveIndex = (session.age - dissolveStart) / perMemory;
        if (dissolveIndex >= 0 && dissolveIndex < extras.size()) {
            int tickIn = (session.age - dissolveStart) % perMemory;
            UUID id = extras.get(dissolveIndex);
            Entity entity = level.getEntity(id);
            // Fires only on the first tick of each 12-tick slot. A missing entity, for example one
            // in an unloaded chunk, is silently skipped.
            if (entity != null && tickIn == 0) {
                level.sendParticles(ParticleTypes.END_ROD, entity.getX(), entity.getY() + 1.0, entity.getZ(), 30, 0.4, 0.7, 0.4, 0.03);
                level.playSound(null, entity.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.6f, 1.3f);
                entity.discard();
            }
        }

        // Phase 2: the last memory turns to face the player and nods.
        int lastPhase = dissolveStart + extras.size() * perMemory + 10;
        // Without a nod memory this phase does nothing, but the later phases still count from
        // lastPhase.
        if (session.age >= lastPhase && session.lastMemoryId != null) {
            Entity last = level.getEntity(session.lastMemoryId);
            if (last instanceof Mannequin mannequin) {
                lookToward(mannequin, player.position());
                // A single deep nod, paced over ~1.5 seconds.
                int local = session.age - lastPhase;
                if (local < 30) {
                    // Pitch follows half a sine wave from 0 up to 12 degrees and back. At local 15
                    // it is sin(π/2) * 12 = 12.
                    float nod = (float) (Math.sin((local / 30.0) * Math.PI) * 12.0);
                    mannequin.setXRot(nod);
                } else if (local == 30) {
                    // Then: soft beacon chime and the memory dissolves.
                    level.sendParticles(ParticleTypes.END_ROD, mannequin.getX(), mannequin.getY() + 1.0, mannequin.getZ(), 50, 0.5, 0.9, 0.5, 0.04);
                    level.playSound(null, mannequin.blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.8f, 1.5f);
                    mannequin.discard();
                }
            }
        }

        // Phase 3: final message shortly after the last memory has dissolved.
        int messageAt = lastPhase + 45;
        // The flag stops a repeat when skip has already shown the message.
        if (session.age == messageAt && !session.messageShown) {
            session.messageShown = true;
            Compat.tell(player, Component.translatable("message.rewritten.secret_ending.1"), false);
            Compat.tell(player, Component.translatable("message.rewritten.secret_ending.2"), false);
        }

        // Phase 4: hand the player the lantern and close the curtain.
        if (session.age == messageAt + 20 && !session.lanternGiven) {
            // Shared with skip so the lantern and advancements are granted once.
            session.lanternGiven = true;
            Compat.give(player, new ItemStack(ModItems.MEMORY_LANTERN.get()));
            Compat.award(player, "memory_lantern");
            Compat.award(player, "echoes_reunited");
            Compat.tell(player, Component.translatable("message.rewritten.memory_lantern_gift"), false);
        }

        // Uses >= so any tick at or past this age ends the session, and tickLevel then drops it
        // from the map.
        if (session.age >= messageAt + 40) {
            finish(player, session);
        }
    }

    /**
     * Grants the lantern and both advancements but not the gift message, then the ending lines if
     * they have not been shown yet, and ends at once.
     */
    public static void skip(ServerPlayer player) {
        MemoryReunionCutsceneSession session = ACTIVE.get(player.getUUID());
        // Ignoring finished sessions keeps skip from granting rewards a second time.
        if (session == null || session.finished) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Grant the reward and message the full cutscene would have given.
        if (!session.lanternGiven) {
            session.lanternGiven = true;
            Compat.give(player, new ItemStack(ModItems.MEMORY_LANTERN.get()));
            Compat.award(player, "memory_lantern");
            Compat.award(player, "echoes_reunited");
        }
        if (!session.messageShown) {
            session.messageShown = true;
            Compat.tell(player, Component.translatable("message.rewritten.secret_ending.1"), false);
            Compat.tell(player, Component.translatable("message.rewritten.secret_ending.2"), false);
        }
        finish(player, session);
    }

    private static void finish(ServerPlayer player, MemoryReunionCutsceneSession session) {
        // Set first so tickLevel removes the session even when the early return below skips the
        // restore.
        session.finished = true;
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        cleanup(level, session);
        // A player who was spectating before the cutscene comes back in survival, not spectator.
        GameType restore = session.previousGameType == GameType.SPECTATOR ? GameType.SURVIVAL : session.previousGameType;
        player.setGameMode(restore);
        player.setInvisible(false);
        player.removeEffect(MobEffects.DARKNESS);
        // Flying stays on only in creative, and onUpdateAbilities sends the change to the client.
        player.getAbilities().flying = restore == GameType.CREATIVE;
        player.onUpdateAbilities();
        ChronosphereHandler.clearBuffer(player.getUUID());
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = level;
        }
        teleportToWorldSpawn(player, overworld);
        // Clears the eligibility that forcePlay sets.
        EchoSavedData.get(overworld).clearSecretEndingEligible(player.getUUID());
        ModNetworking.endEndingCutscene(player);
    }

    /**
     * Moves the player to the world spawn, placed on the surface so they
     * don't end up inside the ground.
     */
    private static void teleportToWorldSpawn(ServerPlayer player, ServerLevel overworld) {
        BlockPos spawn = Compat.spawnPos(overworld);
        // Loading the chunk (block coordinate shifted right by 4) first means the heightmap has
        // real data for this column.
        overworld.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4);
        int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
        // A height near the bottom of the world means the column has no surface. In that case the
        // higher of the stored spawn Y and sea level is used instead.
        if (y <= overworld.getMinY() + 2) {
            y = Math.max(spawn.getY(), overworld.getSeaLevel());
        }
        // Adding 0.5 centres the player in the block. The empty set makes the coordinates
        // absolute, and yaw and pitch are reset to 0.
        player.teleportTo(overworld, spawn.getX() + 0.5, y, spawn.getZ() + 0.5, Set.of(), 0.0f, 0.0f, false);
        player.setDeltaMovement(Vec3.ZERO);
        // Clears momentum and fall distance carried from before the teleport.
        player.fallDistance = 0.0;
    }

    /**
     * Discards any tracked memory still present. Ids of entities that have already gone are
     * skipped.
     */
    private static void cleanup(ServerLevel level, MemoryReunionCutsceneSession session) {
        for (UUID id : session.memoryIds) {
            Entity e = level.getEntity(id);
            if (e != null) {
                e.discard();
            }
        }
        session.memoryIds.clear();
    }

    private static void lookToward(Mannequin mannequin, Vec3 target) {
        Vec3 delta = target.subtract(mannequin.position());
        // Yaw 0 faces +z, matching atan2(-dx, dz). A target directly along +z gives 0 degrees and
        // one along +x gives -90. Resetting pitch also clears any nod.
        mannequin.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        mannequin.setXRot(0.0f);
    }

}
