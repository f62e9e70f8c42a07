package com.briribex.echoes.echo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * World-saved store for persistent echo records, discovered puzzles,
 * and Freed markers. Each record may carry a path of block positions
 * and the gear captured with it.
 */
public class EchoSavedData extends SavedData {

    /**
     * Record of one captured echo. Path and gear may be omitted, and the shorter constructors fill
     * them in the same way the codec does.
     */
    public record EchoRecord(String advancementId, BlockPos pos, Identifier dimension, long gameTime,
                             List<BlockPos> path, EchoGear gear) {
        public EchoRecord(String advancementId, BlockPos pos, Identifier dimension,
                          long gameTime) {
            this(advancementId, pos, dimension, gameTime, List.of(pos), EchoGear.EMPTY);
        }

        public EchoRecord(String advancementId, BlockPos pos, Identifier dimension,
                          long gameTime, List<BlockPos> path) {
            this(advancementId, pos, dimension, gameTime, path, EchoGear.EMPTY);
        }

        // Path uses BlockPos.CODEC (x,y,z int). Gear default empty for old saves.
        public static final Codec<EchoRecord> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(EchoRecord::advancementId),
                BlockPos.CODEC.fieldOf("pos").forGetter(EchoRecord::pos),
                Identifier.CODEC.fieldOf("dim").forGetter(EchoRecord::dimension),
                Codec.LONG.fieldOf("time").forGetter(EchoRecord::gameTime),
                // A missing or empty path falls back to the single record position.
                BlockPos.CODEC.listOf().optionalFieldOf("path", List.of())
                        .forGetter(EchoRecord::path),
                EchoGear.CODEC.optionalFieldOf("gear", EchoGear.EMPTY)
                        .forGetter(EchoRecord::gear)
        ).apply(i, (id, pos, dim, time, path, gear) -> new EchoRecord(
                id, pos, dim, time,
                (path == null || path.isEmpty()) ? List.of(pos) : List.copyOf(path),
                gear == null ? EchoGear.EMPTY : gear)));
    }

    /**
     * Shared shape for both the discovered and the freed lists: one player and the ids saved for
     * them.
     */
    public record Discovery(UUID player, List<String> ids) {
        public static final Codec<Discovery> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("uuid").forGetter(Discovery::player),
                Codec.STRING.listOf().fieldOf("ids").forGetter(Discovery::ids)
        ).apply(i, Discovery::new));
    }

    // Every field is optional with an empty default, so absent fields load back as empty.
    public static final Codec<EchoSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            EchoRecord.CODEC.listOf().optionalFieldOf("records", List.of()).forGetter(d -> d.records),
            Discovery.CODEC.listOf().optionalFieldOf("discovered", List.of()).forGetter(EchoSavedData::encodeDiscoveries),
            Discovery.CODEC.listOf().optionalFieldOf("freed", List.of()).forGetter(EchoSavedData::encodeFreed),
            // Players still eligible for the secret Archivist ending.
            UUIDUtil.CODEC.listOf().optionalFieldOf("secretEnding", List.of()).forGetter(d -> List.copyOf(d.secretEndingEligible))
    ).apply(i, EchoSavedData::fromCodec));

    /**
     * Each id list is copied into a new HashSet so that the mark methods can add to it later.
     * Duplicate ids in a saved list collapse into one, and if a player UUID appears twice, the
     * later entry replaces the earlier one.
     */
    private static EchoSavedData fromCodec(List<EchoRecord> records, List<Discovery> discoveries,
                                           List<Discovery> freedList, List<UUID> secretEnding) {
        EchoSavedData data = new EchoSavedData();
        data.records.addAll(records);
        for (Discovery d : discoveries) data.discovered.put(d.player(), new HashSet<>(d.ids()));
        if (freedList != null) for (Discovery d : freedList) data.freed.put(d.player(), new HashSet<>(d.ids()));
        if (secretEnding != null) data.secretEndingEligible.addAll(secretEnding);
        return data;
    }

    /**
     * Builds a snapshot of the map for encoding. The order follows HashMap iteration, so saved
     * order is not stable between saves.
     */
    private List<Discovery> encodeDiscoveries() {
        List<Discovery> list = new ArrayList<>();
        for (var e : discovered.entrySet()) list.add(new Discovery(e.getKey(), List.copyOf(e.getValue())));
        return list;
    }

    private List<Discovery> encodeFreed() {
        List<Discovery> list = new ArrayList<>();
        for (var e : freed.entrySet()) list.add(new Discovery(e.getKey(), List.copyOf(e.getValue())));
        return list;
    }

    // SavedDataType<T> constructor takes (id, constructor, codec, DataFixTypes)
    public static final SavedDataType<EchoSavedData> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("rewritten", "echoes"),
                    EchoSavedData::new,
                    CODEC,
                    null);

    /** All captured echo records, one per advancement id. */
    private final List<EchoRecord> records = new ArrayList<>();
    /** player UUID → ids already discovered */
    private final Map<UUID, Set<String>> discovered = new HashMap<>();
    /** player UUID → ids already freed */
    private final Map<UUID, Set<String>> freed = new HashMap<>();
    /** Players who freed every history record and earned the secret Archivist ending. */
    private final Set<UUID> secretEndingEligible = new HashSet<>();

    /**
     * Each ServerLevel has its own storage, and the first access creates an empty instance through
     * TYPE. Callers that want one shared store pass the overworld.
     */
    public static EchoSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns the live list, not a copy. Additions made through it skip the duplicate-id check and
     * do not call setDirty.
     */
    public List<EchoRecord> getRecords() { return records; }

    /** History-bearing records only — excludes the puzzle records. */
    public List<EchoRecord> getHistoryRecords() {
        List<EchoRecord> out = new ArrayList<>();
        for (EchoRecord r : records) {
            // Only this exact prefix marks a puzzle record. Any other id, including one with a
            // different namespace, counts as history.
            if (!r.advancementId().startsWith("rewritten:puzzle_")) out.add(r);
        }
        return out;
    }
    public boolean hasRecord(String advancementId) {
        for (EchoRecord r : records) if (r.advancementId().equals(advancementId)) return true;
        return false;
    }

    /**
     * The first record for an id wins. A later record with the same id is dropped and does not
     * mark the data dirty.
     */
    public void addRecord(EchoRecord record) {
        if (!hasRecord(record.advancementId())) {
            records.add(record);
            setDirty();
        }
    }

    public boolean hasDiscovered(UUID player, String advancementId) {
        Set<String> set = discovered.get(player);
        return set != null && set.contains(advancementId);
    }

    /**
     * Marks dirty on every call, even when the id was already present.
     */
    public void markDiscovered(UUID player, String advancementId) {
        discovered.computeIfAbsent(player, u -> new HashSet<>()).add(advancementId);
        setDirty();
    }

    public boolean hasFreed(UUID player, String advancementId) {
        Set<String> set = freed.get(player);
        return set != null && set.contains(advancementId);
    }

    public void markFreed(UUID player, String advancementId) {
        freed.computeIfAbsent(player, u -> new HashSet<>()).add(advancementId);
        setDirty();
    }

    /**
     * Counts every freed id for the player, including puzzle ids, since the set is not filtered
     * against records.
     */
    public int freedCount(UUID player) {
        Set<String> set = freed.get(player);
        return set == null ? 0 : set.size();
    }

    /** True when {@code player} has Freed every history record — the secret-ending requirement. */
    public boolean allHistoryFreed(UUID player) {
        List<EchoRecord> history = getHistoryRecords();
        // With no history records nobody qualifies, so an empty store never grants the secret
        // ending.
        if (history.isEmpty()) return false;
        for (EchoRecord r : history) {
            if (!hasFreed(player, r.advancementId())) return false;
        }
        return true;
    }

    /** The tree's root record if captured, otherwise the earliest-in-time history record. */
    public EchoRecord earliestHistoryRecord() {
        EchoRecord root = null;
        EchoRecord earliest = null;
        for (EchoRecord r : getHistoryRecords()) {
            String id = r.advancementId();
            // Prefer the vanilla tree root / "getting wood" — the first true advancement.
            if (id.endsWith("story/root") || id.contains("getting_wood") || id.endsWith("story/mine_wood")) {
                if (root == null || r.gameTime() < root.gameTime()) root = r;
            }
            if (earliest == null || r.gameTime() < earliest.gameTime()) earliest = r;
        }
        // Fall back to the chronologically first capture if the root isn't among them.
        return root != null ? root : earliest;
    }

    public void markSecretEndingEligible(UUID player) {
        secretEndingEligible.add(player);
        setDirty();
    }

    public boolean isSecretEndingEligible(UUID player) {
        return secretEndingEligible.contains(player);
    }

    /** Clear a player's secret-ending eligibility. */
    public void clearSecretEndingEligible(UUID player) {
        // Marks dirty only when the player was actually in the set.
        if (secretEndingEligible.remove(player)) setDirty();
    }

    /** Forget a player's discoveries. Freed markers and the history records are untouched. */
    public void clearDiscoveries(UUID player) {
        discovered.remove(player);
        setDirty();
    }
}
