package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Stand-in for Minecraft's AmethystClusterBlock: a crystal pointing in one of six directions. */
public class AmethystClusterBlock extends Block {
    public AmethystClusterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Declares only facing; Minecraft's amethyst cluster also has a waterlogged property,
        // which this stub leaves out.
        builder.add(BlockStateProperties.FACING);
    }
}
