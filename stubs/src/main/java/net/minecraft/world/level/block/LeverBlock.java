package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** Stand-in for Minecraft's LeverBlock: attached to a face, facing a direction, on or off. */
public class LeverBlock extends Block {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * Inherits Block's zero signal, so a powered lever here emits nothing, unlike Minecraft's
     * lever, a signal source giving 15.
     */
    public LeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.ATTACH_FACE);
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
        builder.add(POWERED);
    }
}
