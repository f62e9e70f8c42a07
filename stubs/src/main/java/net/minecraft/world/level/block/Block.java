package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/** Stand-in for Minecraft's Block: its states and the hooks the level calls. */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_ALL = 3;

    private static final Map<BlockState, Integer> STATE_IDS = new HashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::initial);
        this.defaultState = stateDefinition.any();
    }

    /** Declares this block's state properties. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() { return defaultState; }

    public final StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /** A stable number for a state (numbered on first request). */
    public static int getId(BlockState state) {
        synchronized (STATE_IDS) {
            return STATE_IDS.computeIfAbsent(state, s -> STATE_IDS.size());
        }
    }

    /** The item registered under the same id as this block, or null. */
    @Override
    public Item asItem() {
        return BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this));
    }

    /** Scheduled tick (see ServerLevel.scheduleTick). */
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** Called each tick for the blocks at a player's feet and head. */
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    /** Called by Level.updateNeighborsAt for each neighbour of a changed position. */
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block source) {
    }

    public boolean isSignalSource(BlockState state) {
        return false;
    }

    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }
}
