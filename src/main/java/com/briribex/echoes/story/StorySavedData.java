/*
 * Keeps one world's story progress and archive layout in saved data that the server writes to disk
 * and restores through a codec. ArchiveGenerator output arrives through applyGeneratorResult,
 * which stores every position and moves the story to POST_REWRITE. Other code then reads positions
 * back, derives room origins and runs point-in-box tests for the archive, its rooms and the boss
 * area. Each public setter marks the data dirty so the change is saved. On load, fromCodec
 * rebuilds the state, moves an old single relay position into the shrine button slot and falls
 * back to ACT_I for unknown phase names.
 */
package com.briribex.echoes.story;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.briribex.echoes.archive.ArchiveGenerator;
import com.briribex.echoes.archive.ArchiveRooms;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Persistent story state stored in SavedData.
 * Manages:
 * - Story phase tracking
 * - Archive location and boundaries
 * - Room origins and anchor points
 * - Boss spawn locations and bounds
 * - Archivist state management
 */
public class StorySavedData extends SavedData {

    /**
     * The codec stores a phase by its constant name, so renaming a constant makes an existing save
     * load as ACT_I.
     */
    public enum Phase {
        ACT_I,
        POST_REWRITE,
        ARCHIVE_ENTERED,
        BOSS_DEFEATED,
        ENDING_IN_PROGRESS,
        ENDING_DONE
    }

    /**
     * Groups the archive's room positions under one nested "markers" field; a null component
     * stands for a key that is absent from the saved data.
     */
    public record ArchiveMarkers(
            BlockPos shrineButtonPos,
            BlockPos shrineBedrockPos,
            BlockPos parkourPos,
            BlockPos zombieRoomPos,
            BlockPos zombieOrigin,
            BlockPos shrineOrigin,
            BlockPos parkourOrigin,
            BlockPos leverPos,
            BlockPos leverGate,
            BlockPos bridgeMarker,
            BlockPos mazeMarker,
            Map<String, BlockPos> roomOrigins
    ) {
        /**
         * A null position is encoded by leaving its key out and decodes back to null, while
         * roomOrigins defaults to an empty map and is decoded into an unmodifiable copy.
         */
        public static final Codec<ArchiveMarkers> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BlockPos.CODEC.optionalFieldOf("shrineButtonPos").forGetter(d -> Optional.ofNullable(d.shrineButtonPos)),
                BlockPos.CODEC.optionalFieldOf("shrineBedrockPos").forGetter(d -> Optional.ofNullable(d.shrineBedrockPos)),
                BlockPos.CODEC.optionalFieldOf("parkourPos").forGetter(d -> Optional.ofNullable(d.parkourPos)),
                BlockPos.CODEC.optionalFieldOf("zombieRoomPos").forGetter(d -> Optional.ofNullable(d.zombieRoomPos)),
                BlockPos.CODEC.optionalFieldOf("zombieOrigin").forGetter(d -> Optional.ofNullable(d.zombieOrigin)),
                BlockPos.CODEC.optionalFieldOf("shrineOrigin").forGetter(d -> Optional.ofNullable(d.shrineOrigin)),
                BlockPos.CODEC.optionalFieldOf("parkourOrigin").forGetter(d -> Optional.ofNullable(d.parkourOrigin)),
                BlockPos.CODEC.optionalFieldOf("leverPos").forGetter(d -> Optional.ofNullable(d.leverPos)),
                BlockPos.CODEC.optionalFieldOf("leverGate").forGetter(d -> Optional.ofNullable(d.leverGate)),
                BlockPos.CODEC.optionalFieldOf("bridgeMarker").forGetter(d -> Optional.ofNullable(d.bridgeMarker)),
                BlockPos.CODEC.optionalFieldOf("mazeMarker").forGetter(d -> Optional.ofNullable(d.mazeMarker)),
                Codec.unboundedMap(Codec.STRING, BlockPos.CODEC).optionalFieldOf("roomOrigins", Map.of()).forGetter(d -> d.roomOrigins == null ? Map.of() : d.roomOrigins)
        ).apply(instance, (shrineButtonPos, shrineBedrockPos, parkourPos, zombieRoomPos, zombieOrigin, shrineOrigin,
                parkourOrigin, leverPos, leverGate, bridgeMarker, mazeMarker, origins) -> new ArchiveMarkers(
                shrineButtonPos.orElse(null), shrineBedrockPos.orElse(null), parkourPos.orElse(null), zombieRoomPos.orElse(null),
                zombieOrigin.orElse(null), shrineOrigin.orElse(null), parkourOrigin.orElse(null),
                leverPos.orElse(null), leverGate.orElse(null), bridgeMarker.orElse(null), mazeMarker.orElse(null),
                origins == null || origins.isEmpty() ? Map.of() : Map.copyOf(origins)
        )));
    }

    /** Empty when no archive markers are set, so the "markers" field is left out. */
    private Optional<ArchiveMarkers> markersOptional() {
        if (shrineButtonPos == null && shrineBedrockPos == null && parkourPos == null && zombieRoomPos == null
                && zombieOrigin == null && shrineOrigin == null && parkourOrigin == null && leverPos == null
                && (roomOrigins == null || roomOrigins.isEmpty())) {
            return Optional.empty();
        }
        // Returns a snapshot whose room map is an unmodifiable copy, so encoding never sees later
        // edits to the live HashMap.
        return Optional.of(new ArchiveMarkers(
                shrineButtonPos,
                shrineBedrockPos,
                parkourPos,
                zombieRoomPos,
                zombieOrigin,
                shrineOrigin,
                parkourOrigin,
                leverPos,
                leverGate,
                bridgeMarker,
                mazeMarker,
                roomOrigins == null ? Map.of() : Map.copyOf(roomOrigins)
        ));
    }

    /**
     * Decoding entry point for CODEC; the parameter order must match the field order in CODEC's
     * group, since apply passes them by position.
     */
    private static StorySavedData fromCodec(
            String phase,
            boolean tensionSent,
            boolean rewriteDone,
            long dayAtRewrite,
            Optional<BlockPos> archivePos,
            Optional<BlockPos> bossSpawnPos,
            Optional<BlockPos> portalPos,
            Optional<BlockPos> archiveMin,
            Optional<BlockPos> archiveMax,
            Optional<ArchiveMarkers> markers,
            Optional<BlockPos> legacyRelay,
            Optional<BlockPos> bossMin,
            Optional<BlockPos> bossMax,
            boolean archivistSpawned,
            boolean newBeginning
    ) {
        // Starts from the defaults of a fresh instance and overwrites them with each decoded
        // value.
        StorySavedData data = new StorySavedData();
        try {
            // An unknown or renamed phase string throws here and is caught, so a save with "FOO"
            // loads as ACT_I instead of failing.
            data.phase = Phase.valueOf(phase);
        } catch (IllegalArgumentException ignored) {
            data.phase = Phase.ACT_I;
        }
        data.tensionSent = tensionSent;
        data.rewriteDone = rewriteDone;
        data.dayAtRewrite = dayAtRewrite;
        data.archivePos = archivePos.orElse(null);
        data.bossSpawnPos = bossSpawnPos.orElse(null);
        data.portalPos = portalPos.orElse(null);
        data.archiveMin = archiveMin.orElse(null);
        data.archiveMax = archiveMax.orElse(null);
        // A markers block wins over the old relayPos key; relayPos is read only when no markers
        // block was saved.
        if (markers.isPresent()) {
            ArchiveMarkers m = markers.get();
            data.shrineButtonPos = m.shrineButtonPos();
            data.shrineBedrockPos = m.shrineBedrockPos();
            data.parkourPos = m.parkourPos();
            data.zombieRoomPos = m.zombieRoomPos();
            data.zombieOrigin = m.zombieOrigin();
            data.shrineOrigin = m.shrineOrigin();
            data.parkourOrigin = m.parkourOrigin();
            data.leverPos = m.leverPos();
            data.leverGate = m.leverGate();
            data.bridgeMarker = m.bridgeMarker();
            data.mazeMarker = m.mazeMarker();
            // Copies into a mutable HashMap because the decoded map is unmodifiable and
            // applyGeneratorResult or later code may replace or edit it.
            data.roomOrigins = m.roomOrigins() == null || m.roomOrigins().isEmpty() ? new HashMap<>() : new HashMap<>(m.roomOrigins());
        } else {
            // Migrate legacy single relay position → shrine button only.
            data.shrineButtonPos = legacyRelay.orElse(null);
        }
        data.bossMin = bossMin.orElse(null);
        data.bossMax = bossMax.orElse(null);
        data.archivistSpawned = archivistSpawned;
        data.newBeginning = newBeginning;
        return data;
    }

    /**
     * Scalar flags default to false, the phase to ACT_I and dayAtRewrite to -1 when their keys are
     * absent, so older or partial saves still decode.
     */
    public static final Codec<StorySavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("phase", Phase.ACT_I.name()).forGetter(d -> d.phase.name()),
            Codec.BOOL.optionalFieldOf("tensionSent", false).forGetter(d -> d.tensionSent),
            Codec.BOOL.optionalFieldOf("rewriteDone", false).forGetter(d -> d.rewriteDone),
            Codec.LONG.optionalFieldOf("dayAtRewrite", -1L).forGetter(d -> d.dayAtRewrite),
            BlockPos.CODEC.optionalFieldOf("archivePos").forGetter(d -> Optional.ofNullable(d.archivePos)),
            BlockPos.CODEC.optionalFieldOf("bossSpawnPos").forGetter(d -> Optional.ofNullable(d.bossSpawnPos)),
            BlockPos.CODEC.optionalFieldOf("portalPos").forGetter(d -> Optional.ofNullable(d.portalPos)),
            BlockPos.CODEC.optionalFieldOf("archiveMin").forGetter(d -> Optional.ofNullable(d.archiveMin)),
            BlockPos.CODEC.optionalFieldOf("archiveMax").forGetter(d -> Optional.ofNullable(d.archiveMax)),
            ArchiveMarkers.CODEC.optionalFieldOf("markers").forGetter(StorySavedData::markersOptional),
            BlockPos.CODEC.optionalFieldOf("relayPos").forGetter(d -> Optional.<BlockPos>empty()),
            BlockPos.CODEC.optionalFieldOf("bossMin").forGetter(d -> Optional.ofNullable(d.bossMin)),
            BlockPos.CODEC.optionalFieldOf("bossMax").forGetter(d -> Optional.ofNullable(d.bossMax)),
            Codec.BOOL.optionalFieldOf("archivistSpawned", false).forGetter(d -> d.archivistSpawned),
            Codec.BOOL.optionalFieldOf("newBeginning", false).forGetter(d -> d.newBeginning)
    ).apply(instance, StorySavedData::fromCodec));

    /**
     * The identifier is the saved-data key, and StorySavedData::new supplies default state when
     * the world has nothing stored under it.
     */
    public static final SavedDataType<StorySavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("rewritten", "story"),
            StorySavedData::new,
            CODEC,
            null
    );

    private Phase phase = Phase.ACT_I;
    private boolean tensionSent = false;
    private boolean rewriteDone = false;
    /**
     * Remains -1 until setDayAtRewrite is called.
     */
    private long dayAtRewrite = -1L;

    private BlockPos archivePos;
    private BlockPos bossSpawnPos;
    private BlockPos portalPos;
    private BlockPos archiveMin;
    private BlockPos archiveMax;
    private BlockPos shrineButtonPos;
    private BlockPos shrineBedrockPos;
    private BlockPos parkourPos;
    private BlockPos zombieRoomPos;

    /**
     * These positions have no public setters; they are set only by decoding or by
     * applyGeneratorResult.
     */
    private BlockPos zombieOrigin;
    private BlockPos shrineOrigin;
    private BlockPos parkourOrigin;
    private BlockPos leverPos;
    private BlockPos leverGate;
    private BlockPos bridgeMarker;
    private BlockPos mazeMarker;
    /**
     * Keys are ArchiveRooms.Room constant names, the lookup form used by getRoomOrigin and the
     * per-room origin getters.
     */
    private Map<String, BlockPos> roomOrigins = new HashMap<>();
    private BlockPos bossMin;
    private BlockPos bossMax;
    private boolean archivistSpawned = false;
    private boolean newBeginning = false;

    /**
     * Returns the instance already held in the level's data storage, or creates and registers a
     * fresh one.
     */
    public static StorySavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public Phase getPhase() { return phase; }
    public void setPhase(Phase phase) { this.phase = phase; setDirty(); }

    public boolean isTensionSent() { return tensionSent; }
    public void setTensionSent(boolean v) { this.tensionSent = v; setDirty(); }

    public boolean isRewriteDone() { return rewriteDone; }
    public void setRewriteDone(boolean v) { this.rewriteDone = v; setDirty(); }

    public BlockPos getArchivePos() { return archivePos; }
    public void setArchivePos(BlockPos pos) {
        // immutable() stores a fixed copy when a mutable position is passed, so the caller can
        // keep reusing its own object; setDirty queues the change for saving.
        this.archivePos = pos == null ? null : pos.immutable();
        setDirty();
    }

    public BlockPos getBossSpawnPos() { return bossSpawnPos; }
    public void setBossSpawnPos(BlockPos pos) {
        this.bossSpawnPos = pos == null ? null : pos.immutable();
        setDirty();
    }

    public long getDayAtRewrite() { return dayAtRewrite; }
    public void setDayAtRewrite(long day) { this.dayAtRewrite = day; setDirty(); }

    public BlockPos getPortalPos() { return portalPos; }
    public void setPortalPos(BlockPos pos) {
        this.portalPos = pos == null ? null : pos.immutable();
        setDirty();
    }

    public BlockPos getArchiveMin() { return archiveMin; }
    public BlockPos getArchiveMax() { return archiveMax; }

    /**
     * Max bounds gain one block so the far edge block counts, and the floor reaches four blocks
     * below min; for min (0,64,0) and max (10,70,10), x and z run 0 to 11 and y runs 60 to 71.
     */
    public boolean isInsideArchive(Vec3 pos) {
        // Bounds that are not yet set report every position as outside.
        if (archiveMin == null || archiveMax == null || pos == null) return false;
        return pos.x >= archiveMin.getX() && pos.x <= archiveMax.getX() + 1
                && pos.y >= archiveMin.getY() - 4 && pos.y <= archiveMax.getY() + 1
                && pos.z >= archiveMin.getZ() && pos.z <= archiveMax.getZ() + 1;
    }

    public boolean isInsideArchive(BlockPos pos) {
        if (pos == null) return false;
        // Tests the block's center, so (10,70,10) becomes (10.5,70.5,10.5).
        return isInsideArchive(Vec3.atCenterOf(pos));
    }

    public void setArchiveBounds(BlockPos min, BlockPos max) {
        this.archiveMin = min == null ? null : min.immutable();
        this.archiveMax = max == null ? null : max.immutable();
        setDirty();
    }

    public BlockPos getShrineButtonPos() { return shrineButtonPos; }
    public void setShrineButtonPos(BlockPos pos) {
        this.shrineButtonPos = pos == null ? null : pos.immutable();
        setDirty();
    }

    public BlockPos getShrineBedrockPos() { return shrineBedrockPos; }
    public void setShrineBedrockPos(BlockPos pos) {
        this.shrineBedrockPos = pos == null ? null : pos.immutable();
        setDirty();
    }

    /** @deprecated use {@link #getShrineButtonPos()} / {@link #getShrineBedrockPos()} */
    @Deprecated
    public BlockPos getRelayPos() { return shrineButtonPos; }

    public BlockPos getParkourPos() { return parkourPos; }
    public void setParkourPos(BlockPos pos) {
        this.parkourPos = pos == null ? null : pos.immutable();
        setDirty();
    }

    public BlockPos getZombieRoomPos() { return zombieRoomPos; }
    public void setZombieRoomPos(BlockPos pos) {
        this.zombieRoomPos = pos == null ? null : pos.immutable();
        setDirty();
    }

    public BlockPos getZombieOrigin() { return zombieOrigin; }
    public BlockPos getShrineOrigin() { return shrineOrigin; }
    public BlockPos getParkourOrigin() { return parkourOrigin; }
    public BlockPos getLeverPos() { return leverPos; }
    public BlockPos getLeverGate() { return leverGate; }
    public BlockPos getBridgeMarker() { return bridgeMarker; }
    public BlockPos getMazeMarker() { return mazeMarker; }

    /**
     * Order of lookup: BOSS is derived from the boss bounds, then any stored origin for the room's
     * name, then a per-room fallback; NONE and null give null.
     */
    public BlockPos getRoomOrigin(ArchiveRooms.Room room) {
        if (room == null || room == ArchiveRooms.Room.NONE) return null;
        if (room == ArchiveRooms.Room.BOSS) {
            // The boss origin sits one block below and before bossMin on each axis, so bossMin
            // (100,50,100) gives (99,49,99).
            return bossMin == null ? null : bossMin.offset(-1, -1, -1);
        }
        if (roomOrigins != null) {
            BlockPos stored = roomOrigins.get(room.name());
            if (stored != null) return stored;
        }
        return switch (room) {
            case FOYER -> getFoyerOrigin();
            case LIBRARY -> getLibraryOrigin();
            case ZOMBIE -> zombieOrigin;
            case SHRINE -> shrineOrigin;
            case PARKOUR -> parkourOrigin;
            case ANTE -> getAnteOrigin();
            default -> null;
        };
    }

    /**
     * Without a stored origin, uses the entrance shifted by (-1,-1,-4); an entrance at (10,64,20)
     * gives (9,63,16).
     */
    public BlockPos getFoyerOrigin() {
        if (roomOrigins != null && roomOrigins.containsKey(ArchiveRooms.Room.FOYER.name())) {
            return roomOrigins.get(ArchiveRooms.Room.FOYER.name());
        }
        if (archivePos == null) return null;
        return archivePos.offset(-1, -1, -4);
    }

    /** Falls back to 12 blocks west of the zombie room origin. */
    public BlockPos getLibraryOrigin() {
        if (roomOrigins != null && roomOrigins.containsKey(ArchiveRooms.Room.LIBRARY.name())) {
            return roomOrigins.get(ArchiveRooms.Room.LIBRARY.name());
        }
        // A zombie origin at (40,60,0) gives a library origin of (28,60,0).
        return zombieOrigin == null ? null : zombieOrigin.offset(-12, 0, 0);
    }

    /** Falls back to 14 blocks east of the parkour origin. */
    public BlockPos getAnteOrigin() {
        if (roomOrigins != null && roomOrigins.containsKey(ArchiveRooms.Room.ANTE.name())) {
            return roomOrigins.get(ArchiveRooms.Room.ANTE.name());
        }
        // A parkour origin at (0,60,30) gives an ante origin of (14,60,30).
        return parkourOrigin == null ? null : parkourOrigin.offset(14, 0, 0);
    }
    public BlockPos getBossMin() { return bossMin; }
    public BlockPos getBossMax() { return bossMax; }
    /**
     * Besides the boss area bounds, bossMin also fixes the BOSS room origin returned by
     * getRoomOrigin.
     */
    public void setBossBounds(BlockPos min, BlockPos max) {
        this.bossMin = min == null ? null : min.immutable();
        this.bossMax = max == null ? null : max.immutable();
        setDirty();
    }

    public boolean isArchivistSpawned() { return archivistSpawned; }
    public void setArchivistSpawned(boolean v) { this.archivistSpawned = v; setDirty(); }

    public boolean isNewBeginning() { return newBeginning; }
    public void setNewBeginning(boolean v) { this.newBeginning = v; setDirty(); }

    /**
     * Tests against the room's interior, inset 1.1 blocks from each side wall, reaching 1.25 below
     * the origin's y and stopping 0.5 below the top; origin (0,64,0) with size 9x6x9 gives x and z
     * 1.1 to 7.9 and y 62.75 to 69.5.
     */
    public boolean isInsideRoom(BlockPos origin, int sizeX, int sizeY, int sizeZ, Vec3 pos) {
        // A room whose origin is unknown contains nothing.
        if (origin == null) return false;
        AABB box = new AABB(
                origin.getX() + 1.1, origin.getY() - 1.25, origin.getZ() + 1.1,
                origin.getX() + sizeX - 1.1, origin.getY() + sizeY - 0.5, origin.getZ() + sizeZ - 1.1
        );
        return box.contains(pos);
    }

    /**
     * Replaces the archive layout with a new generator result and resets story flags to the state
     * right after the rewrite.
     */
    public void applyGeneratorResult(ArchiveGenerator.Result result) {
        setArchivePos(result.entrance());
        setBossSpawnPos(result.bossSpawn());
        setPortalPos(result.portalCenter());
        setArchiveBounds(result.boundsMin(), result.boundsMax());
        setBossBounds(result.bossMin(), result.bossMax());
        setShrineButtonPos(result.shrineButton());
        setShrineBedrockPos(result.shrineBedrock());
        setParkourPos(result.parkourMarker());
        // The stored zombie room point lies five blocks east of the zombie room's west gate;
        // zombieWestGate must not be null because offset is called on it directly.
        setZombieRoomPos(result.zombieWestGate().offset(5, 0, 0));
        // These three origins must not be null, since immutable() is called on them without a
        // check, unlike the optional lever, bridge and maze positions below.
        zombieOrigin = result.zombieOrigin().immutable();
        shrineOrigin = result.shrineOrigin().immutable();
        parkourOrigin = result.parkourOrigin().immutable();
        leverPos = result.leverPos() == null ? null : result.leverPos().immutable();
        leverGate = result.leverGate() == null ? null : result.leverGate().immutable();
        bridgeMarker = result.bridgeMarker() == null ? null : result.bridgeMarker().immutable();
        mazeMarker = result.mazeMarker() == null ? null : result.mazeMarker().immutable();
        // Replaces the whole map so origins from an earlier layout cannot remain; entries with a
        // null key or value are skipped.
        roomOrigins = new HashMap<>();
        if (result.roomOrigins() != null) {
            for (Map.Entry<String, BlockPos> e : result.roomOrigins().entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                roomOrigins.put(e.getKey(), e.getValue().immutable());
            }
        }
        // The archivist spawn flag is cleared so the new layout can spawn it again.
        setArchivistSpawned(false);
        setRewriteDone(true);
        setPhase(Phase.POST_REWRITE);
        // Covers the fields assigned directly above without setters, which do not mark the data
        // dirty themselves.
        setDirty();
    }
}
