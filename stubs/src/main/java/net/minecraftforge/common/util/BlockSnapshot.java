package net.minecraftforge.common.util;

import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Forge's BlockSnapshot: the block state a placement replaced. */
public final class BlockSnapshot {
   private final BlockState replacedBlock;

   public BlockSnapshot(BlockState replacedBlock) {
      this.replacedBlock = replacedBlock;
   }

   public BlockState getReplacedBlock() {
      return replacedBlock;
   }
}
