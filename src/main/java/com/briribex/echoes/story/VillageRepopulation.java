/*
 * Once the story reaches its new beginning, every 40 game ticks each server player's surrounding
 * 5x5 chunks are scanned for village structure starts. Each village found gets up to five
 * persistent villagers, only once. A saved set of village keys in the overworld's data storage
 * records which villages were handled. The key is claimed before spawning, so a village whose
 * spawn attempts all fail is not retried. Spawn points are drawn at random inside the village
 * bounding box and checked against the terrain before a villager is added.
 */
package com.briribex.echoes.story;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraftforge.event.TickEvent;

/**
 * Once the <i>new beginning</i> is reached, each village near a player is repopulated
 * once with a small wave of fresh villagers.
 */
public final class VillageRepopulation {
    /**
     * Upper bound per village; fewer are placed if the 64 attempts in spawnVillagers run out
     * first.
     */
    private static final int VILLAGERS_PER_VILLAGE = 5;

    private VillageRepopulation() {
    }

    /**
     * Persisted claim set stored under rewritten:village_repop; there is no way to remove a key,
     * so each claim is permanent.
     */
    public static final class Data extends SavedData {
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(builder -> builder.group(
                        Codec.STRING.listOf().optionalFieldOf("done", List.of()).forGetter(data -> List.copyOf(data.done)))
                .apply(builder, Data::fromCodec));
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("rewritten", "village_repop"),
                Data::new,
                CODEC,
                null
        );

        private final Set<String> done = new HashSet<>();

        /**
         * Copies the decoded list into the set, so duplicate saved entries collapse into one key.
         */
        private static Data fromCodec(List<String> done) {
            Data data = new Data();
            if (done != null) {
                data.done.addAll(done);
            }
            return data;
        }

        /**
         * Callers pass the overworld, or the current level when there is none, so all dimensions
         * share one set, separated by the dimension prefix of each key.
         */
        public static Data get(ServerLevel overworld) {
            return overworld.getDataStorage().computeIfAbsent(TYPE);
        }

        /**
         * Returns true only the first time a key is seen, and marks the data dirty so the new key
         * is saved.
         */
        public boolean markIfNew(String key) {
            if (done.contains(key)) {
                return false;
            }
            done.add(key);
            setDirty();
            return true;
        }
    }

    public static void onPlayerTick(TickEvent.PlayerTickEvent.Post event) {
        if (!(event.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Runs only on game ticks divisible by 40.
        if ((level.getGameTime() % 40L) != 0L) {
            return;
        }

        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = level;
        }
        // Nothing is scanned or claimed before the new beginning, so villages seen earlier stay
        // unclaimed and are repopulated once the flag turns true.
        if (!StorySavedData.get(overworld).isNewBeginning()) {
            return;
        }

        ChunkPos center = player.chunkPosition();
        // Offsets from -2 to 2 on both axes cover 25 chunks centred on the player.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                repopulateChunk(level, overworld, new ChunkPos(center.x() + dx, center.z() + dz));
            }
        }
    }

    private static void repopulateChunk(ServerLevel level, ServerLevel overworld, ChunkPos chunkPos) {
        if (!level.hasChunk(chunkPos.x(), chunkPos.z())) {
            return;
        }

        // The predicate limits the returned starts to structures tagged as villages.
        List<StructureStart> starts = level.structureManager().startsForStructure(
                chunkPos,
                structure -> isVillage(level, structure)
        );
        if (starts.isEmpty()) {
            return;
        }

        Data data = Data.get(overworld);
        for (StructureStart start : starts) {
            if (start == null || !start.isValid()) {
                continue;
            }

            // Claimed before spawning, so a village stays marked even if no villager fits.
            String key = villageKey(level, start);
            if (key == null || !data.markIfNew(key)) {
                continue;
            }

            spawnVillagers(level, start.getBoundingBox());
        }
    }

    /**
     * Maps the structure back to its registry key and tests its holder for the village tag; an
     * unregistered structure yields false.
     */
    private static boolean isVillage(ServerLevel level, Structure structure) {
        Optional<ResourceKey<Structure>> key = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .getResourceKey(structure);
        if (key.isEmpty()) {
            return false;
        }
        return level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .get(key.get())
                .map(holder -> holder.is(StructureTags.VILLAGE))
                .orElse(false);
    }

    /**
     * Uses the same dimension|id|start-chunk format as the lore keys, kept in a separate set, with
     * village as the fallback id for unregistered structures.
     */
    private static String villageKey(ServerLevel level, StructureStart start) {
        Structure structure = start.getStructure();
        if (structure == null) {
            return null;
        }
        Optional<ResourceKey<Structure>> key = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .getResourceKey(structure);
        String id = key.map(resourceKey -> resourceKey.identifier().toString()).orElse("village");
        ChunkPos startChunk = start.getChunkPos();
        return level.dimension().identifier() + "|" + id + "|" + startChunk.x() + "," + startChunk.z();
    }

    private static void spawnVillagers(ServerLevel level, BoundingBox box) {
        if (box == null) {
            return;
        }

        RandomSource random = level.getRandom();
        int spawned = 0;
        int attempts = 64;
        for (int attempt = 0; attempt < attempts && spawned < VILLAGERS_PER_VILLAGE; attempt++) {
            // The +1 makes maxX reachable, and Math.max keeps the bound positive; for example,
            // minX 100 and maxX 131 gives x from 100 to 131.
            int x = box.minX() + random.nextInt(Math.max(1, box.maxX() - box.minX() + 1));
            int z = box.minZ() + random.nextInt(Math.max(1, box.maxZ() - box.minZ() + 1));
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // A surface more than 2 below or 4 above the box is clamped into the box's y range;
            // for example, box y 60 to 75 with height 90 becomes 75.
            if (y < box.minY() - 2 || y > box.maxY() + 4) {
                y = Math.max(box.minY(), Math.min(box.maxY(), y));
            }

            BlockPos feet = new BlockPos(x, y, z);
            // If the chosen block is solid it tries one block higher; a second solid block skips
            // the attempt.
            if (!level.getBlockState(feet).isAir() && !level.getBlockState(feet).canBeReplaced()) {
                feet = feet.above();
            }
            if (!level.getBlockState(feet).isAir() && !level.getBlockState(feet).canBeReplaced()) {
                continue;
            }
            // Needs something other than air directly below, so the villager does not start in
            // midair.
            if (level.getBlockState(feet.below()).isAir()) {
                continue;
            }

            // MOB_SUMMONED is one of the two reasons the spawn filter in VillageSilence lets
            // through; create may return null, which just costs an attempt.
            Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (villager == null) {
                continue;
            }

            // Centres the villager on the block, with a random yaw from 0 to 360 and level pitch.
            villager.snapTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            villager.finalizeSpawn(level, level.getCurrentDifficultyAt(feet), EntitySpawnReason.MOB_SUMMONED, null);
            villager.setPersistenceRequired();
            level.addFreshEntity(villager);
            spawned++;
        }
    }
}
