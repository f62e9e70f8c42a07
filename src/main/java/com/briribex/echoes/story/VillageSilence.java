/*
 * Villagers are kept out of the world while the story's rewrite is done but its new beginning is
 * not, and every handler decides through the same shouldErase check on the overworld's story data.
 * Spawn finalization and entity joins are handled as they happen. A chunk load queues a sweep of
 * that chunk on the server. The overworld tick runs a sweep of every dimension after 40
 * consecutive active calls.
 */
package com.briribex.echoes.story;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * Once the rewrite is complete and the <i>new beginning</i> has <b>not</b> happened yet,
 * villagers are removed from the world:
 *
 * <ul>
 *   <li>block spawns other than command and summoned ones,</li>
 *   <li>discard villagers on join,</li>
 *   <li>when chunks load, strip villagers again,</li>
 *   <li>periodic scrub of loaded server levels.</li>
 * </ul>
 *
 * <p>Once <i>new beginning</i> is true, villagers are allowed again
 * and {@link VillageRepopulation} adds a fresh wave.
 */
public final class VillageSilence {
    /**
     * Counts overworld tick calls since the last sweep; it is static, shared by every call, and
     * reset to zero whenever erasing is inactive.
     */
    private static int scrubTicker;

    private VillageSilence() {
    }

    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getEntity() instanceof Villager)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!shouldErase(level)) {
            return;
        }

        // Let command and summoned spawns through.
        EntitySpawnReason reason = event.getSpawnReason();
        if (reason == EntitySpawnReason.COMMAND
                || reason == EntitySpawnReason.MOB_SUMMONED) {
            return;
        }

        // Every spawn reason other than command and mob-summoned is cancelled.
        event.setSpawnCancelled(true);
    }

    /**
     * Returns true only when it discarded the villager, so the caller can tell the join was
     * handled.
     */
    public static boolean onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return false;
        }

        if (!(event.getEntity() instanceof Villager villager)) {
            return false;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return false;
        }

        if (!shouldErase(level)) {
            return false;
        }

        villager.discard();
        return true;
    }

    public static void onChunkLoad(ChunkEvent.Load event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        if (!shouldErase(level)) {
            return;
        }

        int cx = chunk.getPos().x();
        int cz = chunk.getPos().z();
        // Hands the sweep to the server's executor instead of scanning inside the load event;
        // stripVillagersInChunk checks again that the chunk is still present.
        level.getServer().execute(() -> stripVillagersInChunk(level, cx, cz));
    }

    public static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        if (!shouldErase(level)) {
            scrubTicker = 0;
            return;
        }

        // Pre-increment, so the sweep runs on the 40th consecutive active overworld call, and then
        // counting restarts.
        if (++scrubTicker < 40) {
            return;
        }
        scrubTicker = 0;
        eraseLoadedVillagers(level);
    }

    /**
     * Matches are collected first and discarded afterwards, so entities are not removed while a
     * level's entity list is being iterated.
     */
    public static void eraseLoadedVillagers(ServerLevel anyLevel) {
        for (ServerLevel dim : anyLevel.getServer().getAllLevels()) {
            List<Villager> found = new ArrayList<>();
            for (Entity entity : dim.getAllEntities()) {
                if (entity instanceof Villager villager) {
                    found.add(villager);
                }
            }
            for (Villager villager : found) {
                villager.discard();
            }
        }
    }

    private static boolean shouldErase(ServerLevel level) {
        // The decision always comes from the overworld's story data, whichever level asks; the
        // asking level is used only when there is no overworld.
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = level;
        }
        StorySavedData story = StorySavedData.get(overworld);
        return story.isRewriteDone() && !story.isNewBeginning();
    }

    private static void stripVillagersInChunk(ServerLevel level, int chunkX, int chunkZ) {
        if (!level.hasChunk(chunkX, chunkZ)) {
            return;
        }
        // Shifting left by 4 turns chunk coordinates into block coordinates, so chunk 3 spans x 48
        // to 64. Vertically, the box runs from the minimum build height to one past the maximum.
        AABB box = new AABB(
                chunkX << 4, level.getMinY(), chunkZ << 4,
                (chunkX << 4) + 16, level.getMaxY() + 1, (chunkZ << 4) + 16
        );
        for (Villager villager : level.getEntitiesOfClass(Villager.class, box)) {
            villager.discard();
        }
    }
}
