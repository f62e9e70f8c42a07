package com.briribex.echoes.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Echo Relay: a block that, when pulsed, briefly outputs full redstone power (60 ticks) before
 * the signal falls away on its own.
 */
public class EchoRelayBlock extends Block {

    /** How long a pulse keeps the signal on (ticks) before it falls away on its own. */
    public static final int POWER_TICKS = 60;

    public EchoRelayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Start (or refresh) a pulse on the relay at {@code pos} and kick a decay check. */
    public static void pulse(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel sl)) return;
        EchoRelayPulses.schedule(sl, pos, POWER_TICKS);
        sl.updateNeighborsAt(pos, sl.getBlockState(pos).getBlock());
        sl.scheduleTick(pos, ModBlocks.ECHO_RELAY.get(), 1);
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return (level instanceof ServerLevel sl && EchoRelayPulses.isPowered(sl, pos)) ? 15 : 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getSignal(state, level, pos, direction);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.updateNeighborsAt(pos, this);
        if (EchoRelayPulses.isPowered(level, pos)) {
            level.scheduleTick(pos, this, 1);
        }
    }
}
