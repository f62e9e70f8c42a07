/*
 * Places warped wall signs with glowing light-blue lore text into a level, cycling through TEXTS
 * by a running index. placeWallSign does the actual placement and returns index + 1 on success or
 * the unchanged index on failure. The other three methods choose positions and call it:
 * placeForced clears the spot first, scatterInBox samples random interior cells, and
 * placeOneInHouse scans the interior in order, first requiring a roof. Callers detect a placement
 * by comparing the returned index with the one passed in, and should pass the returned value into
 * the next call.
 */
package com.briribex.echoes.story;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Places glowing lore signs onto solid wall faces. */
public final class LoreSigns {

    /** Sign texts, four lines each; picked by index modulo the list size. */
    public static final List<String[]> TEXTS = List.of(
            new String[]{"History remembers.", "", "", ""},
            new String[]{"History repeats.", "Until someone", "sets it free.", ""},
            new String[]{"The Chronicle", "must never", "be opened.", ""},
            new String[]{"He watched.", "We forgot.", "", ""},
            new String[]{"Only fragments", "remain.", "", ""},
            new String[]{"Some memories", "cannot be erased.", "", ""},
            new String[]{"Do not trust", "the silence.", "", ""},
            new String[]{"We preserved", "everything.", "", "Except ourselves."},
            new String[]{"The past", "still waits.", "", ""},
            new String[]{"He feared", "being forgotten.", "", ""},
            new String[]{"Memory is", "stronger than", "stone.", ""},
            new String[]{"The Archive", "remembers all.", "", ""},
            new String[]{"We were here.", "", "You were too.", ""},
            new String[]{"Every ending", "was once", "a beginning.", ""},
            new String[]{"The Rewrite", "could not", "erase hope.", ""},
            new String[]{"Some doors", "should remain", "closed.", ""},
            new String[]{"Do not look", "for history.", "", "Listen for it."},
            new String[]{"Not every Echo", "is trapped.", "", "Some are waiting."},
            new String[]{"The first page", "was never", "the beginning.", ""},
            new String[]{"Nothing truly", "vanishes.", "", "It is only forgotten."},
            new String[]{"He sought", "perfection.", "", "He found silence."},
            new String[]{"Every Memory", "deserves", "to be free.", ""}
    );

    private LoreSigns() { }

    /**
     * The sign occupies wallPos and hangs on the neighbour opposite to facing; for facing north,
     * the backing block is the one to the south. Nothing is changed when the spot is rejected.
     */
    public static int placeWallSign(ServerLevel level, BlockPos wallPos, Direction facing, int index) {
        BlockPos attach = wallPos.relative(facing.getOpposite());
        BlockState attachState = level.getBlockState(attach);
        // A sign needs a non-air backing block that renders as solid; otherwise the spot is
        // rejected.
        if (attachState.isAir() || !attachState.isSolidRender()) return index;

        BlockState here = level.getBlockState(wallPos);
        // Only air or replaceable blocks are overwritten here; placeForced clears other blocks
        // before calling this.
        if (!here.isAir() && !here.canBeReplaced()) return index;

        BlockState sign = Blocks.WARPED_WALL_SIGN.defaultBlockState()
                .setValue(WallSignBlock.FACING, facing);
        level.setBlock(wallPos, sign, Block.UPDATE_ALL);

        // If the block entity at wallPos is not a sign, the sign stays blank but the index still
        // advances.
        if (level.getBlockEntity(wallPos) instanceof SignBlockEntity be) {
            // floorMod keeps any index in range: with 22 texts, index 23 picks text 1 and index -1
            // picks text 21.
            String[] lines = TEXTS.get(Math.floorMod(index, TEXTS.size()));
            // The same four lines fill both constructor arrays, with light-blue dye and the
            // glowing flag set to true.
            SignText text = new SignText(
                    new Component[]{
                            Component.literal(lines[0]),
                            Component.literal(lines[1]),
                            Component.literal(lines[2]),
                            Component.literal(lines[3])
                    },
                    new Component[]{
                            Component.literal(lines[0]),
                            Component.literal(lines[1]),
                            Component.literal(lines[2]),
                            Component.literal(lines[3])
                    },
                    DyeColor.LIGHT_BLUE,
                    true);
            // Writing the text to both the front (true) and back (false) makes the sign read the
            // same from either side.
            be.setText(text, true);
            be.setText(text, false);
            // Marks the block entity changed so the new text is saved.
            be.setChanged();
        }
        return index + 1;
    }

    /** Clears a non-replaceable block at the sign position, then places the sign. */
    public static int placeForced(ServerLevel level, BlockPos wallPos, Direction facing, int index) {
        BlockPos attach = wallPos.relative(facing.getOpposite());
        // Only air is rejected here, and the solid-render check still runs in placeWallSign. A
        // block cleared below can therefore be left as air when the backing is not solid.
        if (level.getBlockState(attach).isAir()) return index;

        if (!level.getBlockState(wallPos).isAir() && !level.getBlockState(wallPos).canBeReplaced()) {
            level.setBlock(wallPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        return placeWallSign(level, wallPos, facing, index);
    }

    /**
     * Tries random positions inside the box and places up to {@code desired}
     * signs on solid wall faces; returns how many were placed.
     */
    public static int scatterInBox(ServerLevel level, BoundingBox box, int desired, int textSeed) {
        if (box == null) return 0;
        int sizeX = box.maxX() - box.minX() + 1;
        int sizeY = box.maxY() - box.minY() + 1;
        int sizeZ = box.maxZ() - box.minZ() + 1;
        // A box needs at least three cells on every axis to have an interior cell between its
        // walls.
        if (sizeX < 3 || sizeY < 3 || sizeZ < 3) return 0;

        RandomSource random = level.getRandom();
        int placed = 0;
        // textSeed sets the first text, so different callers can start at different points in the
        // list.
        int index = Math.floorMod(textSeed, TEXTS.size());
        // The attempt budget is 24 per wanted sign, with a floor of 48: desired 2 gives 48
        // attempts and desired 5 gives 120. A desired of 0 or less places nothing.
        int attempts = Math.max(desired * 24, 48);
        Direction[] horizontals = Direction.Plane.HORIZONTAL.stream().toArray(Direction[]::new);

        for (int attempt = 0; attempt < attempts && placed < desired; attempt++) {
            // For sizeX 10, nextInt(8) gives offsets 1..8, covering minX+1 through maxX-1.
            int x = box.minX() + 1 + random.nextInt(Math.max(1, sizeX - 2));
            // y is limited to the lowest few layers: sizeY 3 gives minY+1 or minY+2, and taller
            // boxes give at most minY+1..minY+4.
            int y = box.minY() + 1 + random.nextInt(Math.max(1, Math.min(sizeY - 1, 4)));
            int z = box.minZ() + 1 + random.nextInt(Math.max(1, sizeZ - 2));
            BlockPos air = new BlockPos(x, y, z);
            if (!level.getBlockState(air).isAir() && !level.getBlockState(air).canBeReplaced()) continue;
            BlockPos below = air.below();
            if (level.getBlockState(below).isAir()) continue; // need floor

            // Each horizontal facing is tried in turn, and its opposite neighbour must match the
            // backing block that placeWallSign checks.
            for (Direction facing : horizontals) {
                BlockPos wall = air.relative(facing.getOpposite());
                BlockState wallState = level.getBlockState(wall);
                if (wallState.isAir() || !wallState.isSolidRender()) continue;
                // The cell already holds a sign from an earlier attempt, so stop trying facings
                // for it.
                if (level.getBlockState(air).getBlock() instanceof WallSignBlock) break;
                int before = index;
                index = placeWallSign(level, air, facing, index);
                // A changed index is the only sign of success, and the loop stops at the first
                // facing that works.
                if (index != before) {
                    placed++;
                    break;
                }
            }
        }
        return placed;
    }

    /**
     * Places one sign somewhere inside the box, preferring covered spots;
     * returns the next text index, or the given one if nothing was placed.
     */
    public static int placeOneInHouse(ServerLevel level, BoundingBox box, int index) {
        if (box == null) return index;
        int sizeX = box.maxX() - box.minX() + 1;
        int sizeY = box.maxY() - box.minY() + 1;
        int sizeZ = box.maxZ() - box.minZ() + 1;
        if (sizeX < 3 || sizeY < 3 || sizeZ < 3) return index;

        // Prefer indoor spots first (with a solid block overhead).
        int withRoof = tryPlaceInHouse(level, box, index, true);
        // A changed index means the roofed pass placed a sign.
        if (withRoof != index) return withRoof;

        // Fallback: any open interior face.
        return tryPlaceInHouse(level, box, index, false);
    }

    /**
     * Scans layers bottom-up, then x, then z, and returns at the first successful placement, so
     * the result is deterministic for a given world state.
     */
    private static int tryPlaceInHouse(ServerLevel level, BoundingBox box, int index, boolean requireRoof) {
        Direction[] horizontals = Direction.Plane.HORIZONTAL.stream().toArray(Direction[]::new);
        // For minY 64 and maxY 80, yMax is 69; in a three-tall box, yMax is minY+1.
        int yMax = Math.min(box.maxY() - 1, box.minY() + 5); // only the lowest interior layers

        for (int y = box.minY() + 1; y <= yMax; y++) {
            for (int x = box.minX() + 1; x <= box.maxX() - 1; x++) {
                for (int z = box.minZ() + 1; z <= box.maxZ() - 1; z++) {
                    BlockPos air = new BlockPos(x, y, z);
                    // Cells in unloaded chunks are skipped rather than read.
                    if (!level.hasChunkAt(air)) continue;
                    BlockState here = level.getBlockState(air);
                    if (!here.isAir() && !here.canBeReplaced()) continue;
                    // Reaching an existing wall sign before any placement ends the scan with the
                    // index unchanged.
                    if (here.getBlock() instanceof WallSignBlock) return index;

                    BlockPos below = air.below();
                    if (level.getBlockState(below).isAir()) continue; // need floor
                    if (requireRoof && !hasCoverAbove(level, air)) continue;
                    for (Direction facing : horizontals) {
                        int before = index;
                        index = placeWallSign(level, air, facing, index);
                        if (index != before) return index;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Counts as covered when any of the five blocks straight above is non-air and renders as
     * solid.
     */
    private static boolean hasCoverAbove(ServerLevel level, BlockPos air) {
        for (int dy = 1; dy <= 5; dy++) {
            BlockState above = level.getBlockState(air.above(dy));
            if (!above.isAir() && above.isSolidRender()) return true;
        }
        return false;
    }
}
