/*
 * Every 40 game ticks, each server player's surrounding 5x5 chunks are scanned for structure
 * starts, and signs are placed through LoreSigns. Village starts are walked piece by piece and get
 * one sign per house piece. Other structures that pass the filter get a scattered batch sized from
 * their bounding-box volume. What has been done is recorded as string keys in a saved set in the
 * overworld's data storage, so later ticks and later sessions skip it. Keys combine dimension,
 * structure id and start chunk, and house keys add the piece's minimum corner.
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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraftforge.event.TickEvent;

/**
 * Places lore signs in structures near players. Village houses always get one sign each;
 * other naturally generated structures get scattered signs once the rewrite is done.
 * Each decorated structure or house is remembered so it is only decorated once.
 */
public final class StructureLoreDecorator {
    private StructureLoreDecorator() {
    }

    /**
     * Persisted set of completion keys; the codec stores it as a "done" string list and reads a
     * missing field as an empty list.
     */
    public static final class Data extends SavedData {
        public static final Codec<Data> CODEC = RecordCodecBuilder.create(builder -> builder.group(
                        Codec.STRING.listOf().optionalFieldOf("done", List.of()).forGetter(data -> List.copyOf(data.done)))
                .apply(builder, Data::fromCodec));
        /**
         * Saved under the rewritten:structure_lore id; Data::new supplies an empty set when
         * nothing is stored yet.
         */
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("rewritten", "structure_lore"),
                Data::new,
                CODEC,
                null
        );

        private final Set<String> done = new HashSet<>();

        /**
         * Copies the decoded list into the set, so duplicate entries in saved data collapse into
         * one key.
         */
        private static Data fromCodec(List<String> done) {
            Data data = new Data();
            if (done != null) {
                data.done.addAll(done);
            }
            return data;
        }

        /**
         * Callers pass the overworld, or the current level when there is none, so keys from every
         * dimension share one set and are kept apart by the dimension prefix in each key.
         */
        public static Data get(ServerLevel overworld) {
            return overworld.getDataStorage().computeIfAbsent(TYPE);
        }

        /**
         * Works as a claim: only the first caller with a given key gets true, and setDirty makes
         * the storage save the new key.
         */
        public boolean markIfNew(String key) {
            if (done.contains(key)) {
                return false;
            }
            done.add(key);
            setDirty();
            return true;
        }

        /**
         * Releases a claim so a later pass can retry, and marks dirty only when the key was
         * actually present.
         */
        public void unmark(String key) {
            if (done.remove(key)) {
                setDirty();
            }
        }
    }

    public static void onPlayerTick(TickEvent.PlayerTickEvent.Post event) {
        if (!(event.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Runs only on game ticks divisible by 40, about once every two seconds at 20 ticks per
        // second.
        if ((level.getGameTime() % 40L) != 0L) {
            return;
        }

        // Story state and claim keys are read from the overworld even for players in other
        // dimensions.
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = level;
        }

        boolean rewriteDone = StorySavedData.get(overworld).isRewriteDone();
        ChunkPos center = player.chunkPosition();
        // Offsets from -2 to 2 on both axes cover 25 chunks centred on the player's chunk.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                decorateChunk(level, overworld, new ChunkPos(center.x() + dx, center.z() + dz), rewriteDone);
            }
        }
    }

    private static void decorateChunk(ServerLevel level, ServerLevel overworld, ChunkPos chunkPos, boolean rewriteDone) {
        // Skips chunks the level does not currently hold.
        if (!level.hasChunk(chunkPos.x(), chunkPos.z())) {
            return;
        }

        List<StructureStart> starts = level.structureManager().startsForStructure(
                chunkPos,
                structure -> {
                    // Villages are always decorated; other structures only once the rewrite is done.
                    if (isVillage(level, structure)) {
                        return true;
                    }
                    return rewriteDone;
                }
        );
        if (starts.isEmpty()) {
            return;
        }

        // Saved data is fetched only after a matching start is found, so chunks with no starts
        // never touch it.
        Data data = Data.get(overworld);
        for (StructureStart start : starts) {
            if (start == null || !start.isValid()) {
                continue;
            }

            // The village itself is never claimed; its houses are claimed one by one, so houses in
            // chunks loaded later are still picked up on later passes.
            if (isVillage(level, start.getStructure())) {
                // Villages get one sign per house instead of scattered signs.
                decorateVillageHouses(level, data, start);
                continue;
            }

            // A start with no structure yields no key and is skipped; otherwise the first claim
            // wins, and the key's hash, fixed for a given structure, is passed to scatterInBox.
            String key = structureKey(level, start);
            if (key == null || !data.markIfNew(key)) {
                continue;
            }

            LoreSigns.scatterInBox(level, start.getBoundingBox(), desiredSignCount(start), key.hashCode());
        }
    }

    /**
     * Places one lore sign in each loaded house of the village, cycling through
     * {@link LoreSigns#TEXTS} from an index derived from the village key.
     */
    private static void decorateVillageHouses(ServerLevel level, Data data, StructureStart start) {
        String village = structureKey(level, start);
        if (village == null) {
            return;
        }

        // floorMod keeps the start index in 0 to size-1 even for negative hashes; for example, a
        // hash of -7 with 5 texts gives 3.
        int index = Math.floorMod(village.hashCode(), LoreSigns.TEXTS.size());
        for (StructurePiece piece : start.getPieces()) {
            if (!isHousePiece(piece)) {
                continue;
            }

            BoundingBox box = piece.getBoundingBox();
            if (box == null) {
                continue;
            }

            // Integer midpoint of the piece's box, used only to check that the house centre's
            // chunk is loaded; for example, x from 10 to 17 gives 13.
            BlockPos center = new BlockPos(
                    (box.minX() + box.maxX()) / 2,
                    (box.minY() + box.maxY()) / 2,
                    (box.minZ() + box.maxZ()) / 2
            );
            if (!level.hasChunkAt(center)) {
                continue;
            }

            // The piece's minimum corner tells houses within one village apart, and the house_v1
            // segment keeps these keys distinct from structure-level keys.
            String houseKey = village + "|house_v1|" + box.minX() + "," + box.minY() + "," + box.minZ();
            if (!data.markIfNew(houseKey)) {
                continue;
            }

            // The key is claimed before placing; the returned index is carried on, so consecutive
            // houses continue through the texts.
            int before = index;
            index = LoreSigns.placeOneInHouse(level, box, index);
            if (index == before) {
                // No sign could be placed: retry on a later pass.
                data.unmark(houseKey);
            }
        }
    }

    /**
     * A jigsaw piece counts as a house when its template path contains /houses/, as in vanilla
     * village pools; pieces that are not jigsaw pieces never count.
     */
    private static boolean isHousePiece(StructurePiece piece) {
        if (piece instanceof PoolElementStructurePiece pool
                && pool.getElement() instanceof SinglePoolElement single) {
            String path = single.getTemplateLocation().getPath();
            return path.contains("/houses/");
        }
        // Other pool elements: fall back to the piece's string form.
        if (piece instanceof PoolElementStructurePiece pool) {
            return pool.toString().contains("/houses/");
        }
        return false;
    }

    /**
     * Scales the number of signs with the volume of the structure's bounding box.
     */
    private static int desiredSignCount(StructureStart start) {
        BoundingBox box = start.getBoundingBox();
        // Multiplies max minus min on each axis; for example, min 0 and max 9 on every axis gives
        // 729, which yields 2 signs. A flat box gives 0, raised to 1 by Math.max.
        int volume = Math.max(1, (box.maxX() - box.minX()) * (box.maxY() - box.minY()) * (box.maxZ() - box.minZ()));
        if (volume < 200) {
            return 1;
        }
        if (volume < 2000) {
            return 2;
        }
        if (volume < 20000) {
            return 3;
        }
        return 5;
    }

    /**
     * Maps the structure instance back to its registry key and tests that holder against the
     * village tag; structures missing from the registry count as non-villages.
     */
    private static boolean isVillage(ServerLevel level, Structure structure) {
        if (structure == null) {
            return false;
        }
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
     * The start chunk identifies one generated instance, so every scanned chunk that references it
     * produces the same key, such as minecraft:overworld|minecraft:village_plains|12,-4;
     * unregistered structures share the id unknown.
     */
    private static String structureKey(ServerLevel level, StructureStart start) {
        Structure structure = start.getStructure();
        if (structure == null) {
            return null;
        }
        Optional<ResourceKey<Structure>> key = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE)
                .getResourceKey(structure);
        String id = key.map(resourceKey -> resourceKey.identifier().toString()).orElse("unknown");
        ChunkPos startChunk = start.getChunkPos();
        return level.dimension().identifier() + "|" + id + "|" + startChunk.x() + "," + startChunk.z();
    }
}
