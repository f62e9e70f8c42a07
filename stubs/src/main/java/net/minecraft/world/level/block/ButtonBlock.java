package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Stand-in for Minecraft's ButtonBlock: attached to a face, facing a direction, pressed for a while when pressed. */
public class ButtonBlock extends Block {
    private final int ticksToStayPressed;

    public ButtonBlock(int ticksToStayPressed, BlockBehaviour.Properties properties) {
        super(properties);
        this.ticksToStayPressed = ticksToStayPressed;
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.ATTACH_FACE);
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
        builder.add(BlockStateProperties.POWERED);
    }

    /** Powers an unpressed button and schedules its release. */
    public void press(BlockState state, ServerLevel level, BlockPos pos) {
        if (state.getValue(BlockStateProperties.POWERED)) return;
        // Unlike Minecraft's button, no click sound plays and the block the button hangs on gets
        // no separate neighbour update.
        level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), UPDATE_ALL);
        level.scheduleTick(pos, this, ticksToStayPressed);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(BlockStateProperties.POWERED)) {
            level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, false), UPDATE_ALL);
        }
    }
}
