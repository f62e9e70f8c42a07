/*
 * Persists, per saved level, the block state that stood at each position before a player first
 * placed or broke something there, in the order positions were first touched. Callers refresh the
 * cap through setCap, then call record; once the map grows past the cap, the oldest positions are
 * evicted first. The codec writes each position with its block id and full state. On load, entries
 * with only an id fall back to that block's default state. snapshot copies the map, and
 * snapshotAndClear also empties it and marks the data dirty.
 */
package com.briribex.echoes.story;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Remembers the block that stood at each position before a player first changed it,
 * oldest first, dropping the oldest entries beyond the cap.
 */
public class PlayerBuildTracker extends SavedData {

    /** The block's id, and its whole state (orientation and other properties); older saves hold the id alone. */
    public record Entry(long pos, Identifier blockId, Optional<BlockState> state) {
        /**
         * The state field is optional, so entries saved with only pos and block still decode, with
         * state left empty.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.LONG.fieldOf("pos").forGetter(Entry::pos),
                        Identifier.CODEC.fieldOf("block").forGetter(Entry::blockId),
                        BlockState.CODEC.optionalFieldOf("state").forGetter(Entry::state)
                ).apply(instance, Entry::new)
        );
    }

    /**
     * A missing cap decodes as 8,192 and a missing change list as empty. fromCodec then raises any
     * cap below 256 to 256.
     */
    public static final Codec<PlayerBuildTracker> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.INT.optionalFieldOf("cap", 8_192).forGetter(data -> data.cap),
                    Entry.CODEC.listOf().optionalFieldOf("changes", List.of()).forGetter(PlayerBuildTracker::encodeEntries)
            ).apply(instance, PlayerBuildTracker::fromCodec)
    );

    public static final SavedDataType<PlayerBuildTracker> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("rewritten", "build_tracker"),
            PlayerBuildTracker::new,
            CODEC,
            null
    );

    /**
     * Insertion order is the eviction order, so the first key is always the oldest tracked
     * position.
     */
    private final LinkedHashMap<Long, BlockState> changes = new LinkedHashMap<>();
    private int cap = 8_192;

    /**
     * Entries whose block lookup returns null are dropped. An entry without a saved state gets the
     * block's default state, so its orientation and other properties reset.
     */
    private static PlayerBuildTracker fromCodec(int cap, List<Entry> entries) {
        PlayerBuildTracker data = new PlayerBuildTracker();
        data.cap = Math.max(256, cap);
        for (Entry e : entries) {
            Block block = BuiltInRegistries.BLOCK.getValue(e.blockId());
            if (block != null) {
                data.changes.put(e.pos(), e.state().orElse(block.defaultBlockState()));
            }
        }
        return data;
    }

    /**
     * Every written entry carries Optional.of(state), so a save followed by a load restores the
     * full state instead of the default.
     */
    private List<Entry> encodeEntries() {
        List<Entry> list = new ArrayList<>();
        for (Map.Entry<Long, BlockState> e : changes.entrySet()) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(e.getValue().getBlock());
            if (id != null) {
                list.add(new Entry(e.getKey(), id, Optional.of(e.getValue())));
            }
        }
        return list;
    }

    public static PlayerBuildTracker get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * The floor of 256 matches fromCodec. Lowering the cap does not trim anything right away; the
     * excess is evicted on the next call to record.
     */
    public void setCap(int cap) {
        this.cap = Math.max(256, cap);
    }

    /**
     * Only the first change at a position is kept, so the stored state is what stood there before
     * any player edit. A repeat call returns early, without refreshing order or marking dirty.
     * Example: with cap 256 and 256 positions tracked, a new position makes the size 257 and
     * evicts the first one recorded.
     */
    public void record(BlockPos pos, BlockState previous) {
        long key = pos.asLong();
        if (changes.containsKey(key)) return;
        changes.put(key, previous);
        while (changes.size() > cap) {
            Long oldest = changes.keySet().iterator().next();
            changes.remove(oldest);
        }
        setDirty();
    }

    /**
     * The copy is taken before clearing, so the caller still gets every entry.
     */
    public Map<Long, BlockState> snapshotAndClear() {
        Map<Long, BlockState> copy = snapshot();
        clear();
        return copy;
    }

    public Map<Long, BlockState> snapshot() {
        return new LinkedHashMap<>(changes);
    }

    public void clear() {
        changes.clear();
        setDirty();
    }

}
