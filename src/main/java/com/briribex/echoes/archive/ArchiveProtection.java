/*
 * Checks whether a block break or placement falls inside the Archive's box saved in the story
 * data. A break inside the box has its event result set to DENY and returns true. A placement only
 * reports whether its position is inside, so the caller decides what to do.
 */
package com.briribex.echoes.archive;

import com.briribex.echoes.story.StorySavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Detects block breaking and placing inside the Archive's rectangular bounding box.
 */
public final class ArchiveProtection {
    private ArchiveProtection() {
    }

    public static boolean onBlockBreak(BlockEvent.BreakEvent event) {
        // Only level levels are checked.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        // Breaks outside the saved bounds, or before any bounds exist, are left unchanged.
        if (!insideArchive(level, event.getPos())) {
            return false;
        }
        event.setResult(Result.DENY);
        return true;
    }

    public static boolean onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        // Returns true for a placement inside the Archive but does not change the event.
        return insideArchive(level, event.getPos());
    }

    public static boolean insideArchive(ServerLevel level, BlockPos pos) {
        StorySavedData story = StorySavedData.get(level);
        BlockPos min = story.getArchiveMin();
        BlockPos max = story.getArchiveMax();
        // Before the Archive's bounds are saved, no position counts as inside.
        if (min == null || max == null) {
            return false;
        }
        // Both corners are inclusive on every axis.
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }
}
