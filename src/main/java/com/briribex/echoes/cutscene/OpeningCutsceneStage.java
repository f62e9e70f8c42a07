package com.briribex.echoes.cutscene;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The stage for the opening cutscene.
 *
 * Local cells (x, y, z) are measured from origin, the minimum corner:
 *
 *   A 17 x 9 x 17 deepslate chamber with a polished floor.
 *   The pedestal: chiseled deepslate at (8,1,8), amethyst block above,
 *   end rod on top, soul torches north and south.
 *   Pillars with a vine each and braziers (deepslate wall + soul campfire)
 *   at the four interior corners.
 *   Two amethyst clusters on the floor and two light blocks at y=4.
 *   A clear lane from the entrance to the pedestal.
 */
public final class OpeningCutsceneStage {
        /**
         * Outer size in blocks, walls included; the interior is 15 x 7 x 15.
         */
        public static final int SIZE_X = 17;
        public static final int SIZE_Y = 9;
        public static final int SIZE_Z = 17;

        private OpeningCutsceneStage() {
        }

        public static BlockPos pedestal(BlockPos origin) {
                return origin.offset(8, 1, 8);
        }

        /**
         * Just inside the west wall, on the pedestal row z = 8.
         */
        public static BlockPos entrance(BlockPos origin) {
                return origin.offset(1, 2, 8);
        }

        /**
         * West end of the lane, six cells west of the pedestal.
         */
        public static BlockPos archivistStart(BlockPos origin) {
                return origin.offset(2, 1, 8);
        }

        public static void place(ServerLevel level, BlockPos origin) {
                BlockState wall = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
                BlockState floor = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
                BlockState cracked = Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();

                // shell and interior air
                for (int x = 0; x < SIZE_X; x++) {
                        for (int y = 0; y < SIZE_Y; y++) {
                                for (int z = 0; z < SIZE_Z; z++) {
                                        BlockPos p = origin.offset(x, y, z);
                                        // Every cell on an outer face is wall, floor and ceiling
                                        // included; the pass writes all 2601 cells.
                                        boolean edge = x == 0 || x == SIZE_X - 1 || z == 0 || z == SIZE_Z - 1
                                                        || y == 0 || y == SIZE_Y - 1;
                                        if (edge) {
                                                // About one face cell in five, where x + y + z is a
                                                // multiple of 5, is cracked.
                                                level.setBlock(p, ((x + y + z) % 5 == 0) ? cracked : wall, Block.UPDATE_ALL);
                                        } else {
                                                level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                                        }
                                }
                        }
                }

                // floor: a cold stone dais
                for (int x = 1; x < SIZE_X - 1; x++) {
                        for (int z = 1; z < SIZE_Z - 1; z++) {
                                // Replaces the inner part of the brick floor laid by the shell
                                // pass; the outer ring stays brick.
                                level.setBlock(origin.offset(x, 0, z), floor, Block.UPDATE_ALL);
                        }
                }

                // Pillars in the four interior corners.
                int[][] pillars = {{3, 3}, {3, 13}, {13, 3}, {13, 13}};
                for (int[] pz : pillars) {
                        for (int y = 1; y <= 5; y++) {
                                level.setBlock(origin.offset(pz[0], y, pz[1]), wall, Block.UPDATE_ALL);
                        }
                        // a vine hanging on each pillar
                        BlockPos vine = origin.offset(pz[0] + 1, 3, pz[1]);
                        // WEST set means the vine clings to the block on its west side, which is
                        // the pillar.
                        level.setBlock(vine, Blocks.VINE.defaultBlockState()
                                        .setValue(VineBlock.WEST, true), Block.UPDATE_ALL);
                }

                // Braziers in the four interior corners, beside the pillars.
                placeBrazier(level, origin.offset(4, 1, 4));
                // Each brazier sits one cell diagonally inward from its pillar.
                placeBrazier(level, origin.offset(4, 1, 12));
                placeBrazier(level, origin.offset(12, 1, 4));
                placeBrazier(level, origin.offset(12, 1, 12));

                // amethyst clusters on the floor
                level.setBlock(origin.offset(6, 1, 6), Blocks.AMETHYST_CLUSTER.defaultBlockState()
                                .setValue(BlockStateProperties.FACING, Direction.UP), Block.UPDATE_ALL);
                level.setBlock(origin.offset(10, 1, 10), Blocks.AMETHYST_CLUSTER.defaultBlockState()
                                .setValue(BlockStateProperties.FACING, Direction.UP), Block.UPDATE_ALL);

                // two invisible light sources
                level.setBlock(origin.offset(7, 4, 3), Blocks.LIGHT.defaultBlockState()
                                .setValue(LightBlock.LEVEL, 12), Block.UPDATE_ALL);
                level.setBlock(origin.offset(9, 4, 13), Blocks.LIGHT.defaultBlockState()
                                .setValue(LightBlock.LEVEL, 12), Block.UPDATE_ALL);

                // plinth
                BlockPos ped = pedestal(origin);
                // The lane below erases this pedestal and it is set again afterwards; only the
                // second placement remains.
                level.setBlock(ped, Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(ped.above(), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(ped.above(2), Blocks.END_ROD.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(ped.north(), Blocks.SOUL_TORCH.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(ped.south(), Blocks.SOUL_TORCH.defaultBlockState(), Block.UPDATE_ALL);

                // a clear lane from the entrance to the pedestal.
                for (int x = 1; x <= 8; x++) {
                        // The lane covers x 1-8, z 6-10, y 1-6: it takes in the pedestal, its
                        // torches, the end rod and the cluster at (6, 1, 6), but no pillar,
                        // brazier, light or the cluster at (10, 1, 10).
                        for (int z = 6; z <= 10; z++) {
                                for (int y = 1; y <= 6; y++) {
                                    level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                                }
                        }
                }
                for (int x = 1; x <= 8; x++) {
                        for (int z = 6; z <= 10; z++) {
                            level.setBlock(origin.offset(x, 0, z), floor, Block.UPDATE_ALL);
                        }
                }
                // Rebuild the pedestal and the first amethyst cluster, which the lane cleared.
                level.setBlock(ped, Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(ped.above(), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(ped.above(2), Blocks.END_ROD.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(ped.north(), Blocks.SOUL_TORCH.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(ped.south(), Blocks.SOUL_TORCH.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(origin.offset(6, 1, 6), Blocks.AMETHYST_CLUSTER.defaultBlockState()
                                .setValue(BlockStateProperties.FACING, Direction.UP), Block.UPDATE_ALL);
        }

        private static void placeBrazier(ServerLevel level, BlockPos pos) {
                // The wall stands on the floor at y = 1, with the soul campfire on top at y = 2.
                level.setBlock(pos, Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pos.above(), Blocks.SOUL_CAMPFIRE.defaultBlockState(), Block.UPDATE_ALL);
        }
}
