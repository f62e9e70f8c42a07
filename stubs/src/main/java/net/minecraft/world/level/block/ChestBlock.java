package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Stand-in for Minecraft's ChestBlock: a chest with 27 slots; two side by side facing the same way make a double chest. */
public class ChestBlock extends Block implements EntityBlock {
    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ChestBlockEntity(pos, state);
    }

    /**
     * The inventory opened at {@code pos}: the chest itself, or with a chest of the same facing to its left or right
     * one double chest (the half with the lower coordinate first, whichever half is opened).
     */
    public static Container getContainer(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) {
            return null;
        }
        Direction facing = level.getBlockState(pos).getValue(BlockStateProperties.HORIZONTAL_FACING);
        Direction side = facing.getAxis() == Direction.Axis.Z ? Direction.EAST : Direction.SOUTH;
        for (Direction d : new Direction[] {side.getOpposite(), side}) {
            BlockPos other = pos.relative(d);
            BlockState state = level.getBlockState(other);
            if (state.getBlock() instanceof ChestBlock && state.getValue(BlockStateProperties.HORIZONTAL_FACING) == facing
                    && level.getBlockEntity(other) instanceof ChestBlockEntity half) {
                return d == side ? new CompoundContainer(chest, half) : new CompoundContainer(half, chest);
            }
        }
        return chest;
    }
}
