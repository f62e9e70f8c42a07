/*
 * Runs each tick for a player and catches those who sink to a room's floor level inside the
 * Overworld Archive. It takes the player's room from the saved story geometry, and if they are at
 * or below that room's floor it looks for a safe standing spot there. It then pins the player to
 * the room and teleports them to that spot with motion and fall distance reset. The Boss room and
 * positions outside any room are ignored.
 */
package com.briribex.echoes.archive;

import com.briribex.echoes.story.StorySavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class ArchiveHazards {
    private ArchiveHazards() {
    }

    public static void tickPlayer(ServerPlayer player) {
        // Tick handlers can provide other dimensions. Resolve archive geometry using the
        // Overworld save data so safe-start checks always use the same map coordinate space.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // If the Overworld cannot be found, the player's own level is used instead.
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            overworld = level;
        }
        if (level != overworld) {
            return; // the Archive's rooms are only in the Overworld
        }

        StorySavedData story = StorySavedData.get(overworld);
        if (!story.isRewriteDone() || story.getArchiveMin() == null) {
            return;
        }

        ArchiveRooms.Room room = ArchiveRooms.resolve(story, player.position());
        if (room == ArchiveRooms.Room.NONE || room == ArchiveRooms.Room.BOSS) {
            return;
        }

        int floor = ArchiveRooms.floorY(story, room);
        // Integer.MIN_VALUE means no floor height is known for this room.
        if (floor == Integer.MIN_VALUE) {
            return;
        }
        // The player has sunk to (or below) the room's floor level.
        if (player.getY() < floor + 0.15D) {
            BlockPos start = safeRoomStart(level, story, room);
            if (start == null) {
                return;
            }
            // The room is pinned before the teleport, so the player counts as being in this room
            // at the destination.
            ArchiveRooms.pin(player, room);
            player.teleportTo(start.getX() + 0.5D, start.getY(), start.getZ() + 0.5D);
            player.setDeltaMovement(0.0D, 0.0D, 0.0D);
            // Resetting fallDistance avoids fall damage on landing. hurtMarked makes the server
            // send the zeroed velocity to the client.
            player.fallDistance = 0.0F;
            player.hurtMarked = true;
        }
    }

    private static BlockPos safeRoomStart(ServerLevel level, StorySavedData story,
            ArchiveRooms.Room room) {
        // Prefer the room's start position; otherwise scan the whole room for a safe spot.
        BlockPos preferred = ArchiveRooms.roomStart(story, room);
        if (isSafeStandingPosition(level, preferred)) {
            return preferred;
        }

        BlockPos origin = story.getRoomOrigin(room);
        if (origin == null) {
            return null;
        }
        // Scans only inside the walls (offsets 1 to size-2), lowest layer first, and returns the
        // first safe block. A room with no safe spot returns null and the player is not moved.
        for (int y = 1; y < room.sizeY - 1; y++) {
            for (int x = 1; x < room.sizeX - 1; x++) {
                for (int z = 1; z < room.sizeZ - 1; z++) {
                    BlockPos candidate = origin.offset(x, y, z);
                    if (isSafeStandingPosition(level, candidate)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    private static boolean isSafeStandingPosition(ServerLevel level, BlockPos feet) {
        // Safe means feet and head blocks have no collision and the block below does. A null
        // position is never safe.
        return feet != null
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty();
    }
}
