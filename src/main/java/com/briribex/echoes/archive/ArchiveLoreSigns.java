/*
 * Places lore signs in the Archive: two per ordinary room, six in the Boss room, and four on
 * pillars around a portal. One counter is passed through every LoreSigns.placeForced call and its
 * return value is fed into the next call, so each sign continues from where the previous one left
 * off.
 */
package com.briribex.echoes.archive;

import com.briribex.echoes.story.LoreSigns;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class ArchiveLoreSigns {
    private ArchiveLoreSigns() {
    }

    public static void placeAll(ServerLevel level, EnumMap<ArchiveRooms.Room, BlockPos> origins) {
        // The counter carries across all rooms and into the Boss room, so placement order decides
        // which sign gets which value.
        int i = 0;
        for (ArchiveRooms.Room room : ArchiveRooms.Room.values()) {
            if (room == ArchiveRooms.Room.NONE || room == ArchiveRooms.Room.BOSS) {
                continue;
            }
            BlockPos o = origins.get(room);
            if (o == null) {
                continue;
            }
            // Two blocks up, lowered to sizeY - 2 for short rooms. For example, sizeY 3 gives
            // height 1.
            int y = Math.min(2, room.sizeY - 2);
            // One sign on the north wall facing south. The Shrine's sign sits further east, at x 5
            // instead of 2.
            int northX = room == ArchiveRooms.Room.SHRINE ? 5 : 2;
            i = LoreSigns.placeForced(level, o.offset(northX, y, 1), Direction.SOUTH, i);
            // The second sign is near the east end of the south wall, facing north. For example,
            // sizeX 15 gives x 12, and very narrow rooms use at least x 2.
            i = LoreSigns.placeForced(level, o.offset(Math.max(2, room.sizeX - 3), y, room.sizeZ - 2),
                    Direction.NORTH, i);
        }

        // Six fixed positions: the four corners plus the middle of the north and south walls, at z
        // 1 and z 20.
        BlockPos boss = origins.get(ArchiveRooms.Room.BOSS);
        if (boss != null) {
            i = LoreSigns.placeForced(level, boss.offset(2, 2, 1), Direction.SOUTH, i);
            i = LoreSigns.placeForced(level, boss.offset(19, 2, 1), Direction.SOUTH, i);
            i = LoreSigns.placeForced(level, boss.offset(2, 2, 20), Direction.NORTH, i);
            i = LoreSigns.placeForced(level, boss.offset(19, 2, 20), Direction.NORTH, i);
            i = LoreSigns.placeForced(level, boss.offset(11, 2, 1), Direction.SOUTH, i);
            LoreSigns.placeForced(level, boss.offset(11, 2, 20), Direction.NORTH, i);
        }
    }

    public static void placePortal(ServerLevel level, BlockPos portalOrigin) {
        // Four pillars around the 3x3 block area starting at portalOrigin, one on each side of it
        // (west, east, north and south).
        BlockPos[] pillars = {
                portalOrigin.offset(-1, 0, 1), portalOrigin.offset(3, 0, 1),
                portalOrigin.offset(1, 0, -1), portalOrigin.offset(1, 0, 3)
        };
        Direction[] facings = { Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH };
        int i = 0;
        for (int p = 0; p < pillars.length; p++) {
            BlockPos base = pillars[p];
            level.setBlock(base, Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(base.above(), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
            // The sign hangs on the outer face of each pillar's upper block and faces away from
            // the portal, since facings line up with pillars by index.
            BlockPos signPos = base.above().relative(facings[p]);
            i = LoreSigns.placeForced(level, signPos, facings[p], i);
        }
    }
}
