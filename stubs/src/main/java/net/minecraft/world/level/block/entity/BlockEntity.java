package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's BlockEntity: extra state kept at one block position. */
public abstract class BlockEntity {
    private final BlockPos pos;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
    }

    public BlockPos getBlockPos() { return pos; }

    /** Marks the contents as changed; the stand-in saves every block entity on save, so nothing is kept. */
    public void setChanged() {
    }
}
