package com.briribex.echoes.archive;

import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.story.StorySavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Which room — if any — each player is currently standing in, and how to (re)place them. */
public final class ArchiveRooms {

    public enum Room {
        NONE(0, 0, 0), FOYER(8, 5, 9), HALL(10, 5, 9), GALLERY(10, 6, 9), LIBRARY(12, 6, 9), STACKS(10, 6, 9),
        RELIQUARY(10, 5, 9), SKELETON(12, 5, 9), SPIDER(12, 5, 9), ZOMBIE(12, 5, 9), SHRINE(10, 5, 9),
        PARKOUR(14, 8, 9), BRIDGE(12, 6, 9), MAZE(12, 5, 9), LEVER(10, 5, 9), CHAPEL(10, 5, 9), ANTE(6, 5, 9),
        BOSS(22, 10, 22);

        /** Room size in blocks. */
        public final int sizeX, sizeY, sizeZ;
        Room(int sx, int sy, int sz) { sizeX = sx; sizeY = sy; sizeZ = sz; }
    }

    /**
     * Entries stay until clear() is called, so a player who leaves keeps their last room here.
     */
    private static final Map<UUID, Room> CURRENT = new HashMap<>();

    private ArchiveRooms() {}

    public static Room get(UUID player) {
        return CURRENT.getOrDefault(player, Room.NONE);
    }

    /** Resolve a position to a stamped room, or NONE. */
    public static Room resolve(StorySavedData story, Vec3 pos) {
        if (story.getArchiveMin() == null || story.getArchiveMax() == null) return Room.NONE;
        BlockPos min = story.getArchiveMin();
        BlockPos max = story.getArchiveMax();
        // The upper bounds use max + 1 because a position anywhere inside the last block still
        // counts. The lower Y bound allows 4 blocks below the archive minimum.
        if (pos.x < min.getX() || pos.x > max.getX() + 1 || pos.y < min.getY() - 4
                || pos.y > max.getY() + 1 || pos.z < min.getZ() || pos.z > max.getZ() + 1) return Room.NONE;
        // The boss area is checked before the regular rooms.
        if (inBoss(story, pos)) return Room.BOSS;
        // The first match wins, so where rooms overlap, the one listed earlier takes the position.
        // NONE is never tested here.
        Room[] order = {Room.ANTE, Room.CHAPEL, Room.LEVER, Room.MAZE, Room.BRIDGE, Room.PARKOUR, Room.SHRINE,
                Room.ZOMBIE, Room.SPIDER, Room.SKELETON, Room.RELIQUARY, Room.STACKS, Room.LIBRARY,
                Room.GALLERY, Room.HALL, Room.FOYER};
        for (Room r : order) {
            BlockPos o = story.getRoomOrigin(r);
            if (o != null && story.isInsideRoom(o, r.sizeX, r.sizeY, r.sizeZ, pos)) return r;
        }
        return Room.NONE;
    }

    private static boolean inBoss(StorySavedData story, Vec3 pos) {
        BlockPos min = story.getBossMin(), max = story.getBossMax();
        if (min == null || max == null) return false;
        // This allows one block below the boss minimum Y, which matches floorY's min.getY() - 1.
        return pos.x >= min.getX() && pos.x <= max.getX() + 1
                && pos.y >= min.getY() - 1 && pos.y <= max.getY() + 1
                && pos.z >= min.getZ() && pos.z <= max.getZ() + 1;
    }

    /** Updates membership; returns true only when the room changed. */
    public static boolean update(ServerPlayer player, StorySavedData story) {
        Room next = resolve(story, player.position());
        // A missing entry counts as NONE, so a first update that resolves to NONE is not reported
        // as a change.
        Room prev = CURRENT.put(player.getUUID(), next);
        if (prev == null) prev = Room.NONE;
        if (prev != next) {
            // Room changed: despawn the dungeon mobs that don't belong to the new room.
            MemorySpawner.despawnDungeonExcept(
                    player.level() instanceof ServerLevel sl ? sl : null, next, player.getUUID());
            return true;
        }
        return false;
    }

    /**
     * This sets the room without despawning anything. The next update compares against this pinned
     * room.
     */
    public static void pin(ServerPlayer player, Room room) {
        CURRENT.put(player.getUUID(), room);
    }

    /** Start position inside a room, falling back to the boss spawn or the archive position. */
    public static BlockPos roomStart(StorySavedData story, Room room) {
        if (room == Room.BOSS) {
            BlockPos min = story.getBossMin();
            // For example, a boss minimum of (100, 64, 200) gives a start of (100, 64, 209).
            return min != null ? min.offset(0, 0, 9) : story.getBossSpawnPos();
        }
        BlockPos o = story.getRoomOrigin(room);
        return (o != null) ? o.offset(1, 1, ArchiveGenerator.AISLE_Z) : story.getArchivePos();
    }

    /** Floor Y for a room, or Integer.MIN_VALUE when its bounds are unknown. */
    public static int floorY(StorySavedData story, Room room) {
        if (room == Room.BOSS) {
            BlockPos min = story.getBossMin();
            // Integer.MIN_VALUE is a sentinel, so callers must test for it before doing
            // arithmetic, since subtracting from it overflows.
            return min == null ? Integer.MIN_VALUE : min.getY() - 1;
        }
        BlockPos o = story.getRoomOrigin(room);
        return (o == null) ? Integer.MIN_VALUE : o.getY();
    }

    public static void clear(UUID player) {
        CURRENT.remove(player);
    }
}
