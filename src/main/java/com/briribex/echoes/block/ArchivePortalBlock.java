/*
 * Teleports a player who enters this block on the server to the Archive position kept in the
 * overworld's story data. It also carries a cleared flag, which the static setCleared writes over
 * a 3x3 layer of portal blocks. isArchiveCleared answers from the story phase alone, and entering
 * the portal never reads the flag.
 */
package com.briribex.echoes.block;

import com.briribex.echoes.story.StorySavedData;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The red 3x3 portal above The Archive: a player who steps into it is carried down to the Archive entrance.
 * Once The Archivist is beaten the portal blocks carry the {@code cleared} state.
 */
public class ArchivePortalBlock extends Block {
    public static final BooleanProperty CLEARED = BooleanProperty.create("cleared");

    public ArchivePortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The Block constructor has already built stateDefinition through
        // createBlockStateDefinition, so CLEARED exists here and placed portal blocks start
        // uncleared.
        registerDefaultState(stateDefinition.any().setValue(CLEARED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(CLEARED);
    }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel)) return;
        ServerLevel overworld = serverLevel.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) return;
        // The story data always comes from the overworld and the player always lands there,
        // whatever dimension the portal is in; without a stored position nothing happens.
        BlockPos target = StorySavedData.get(overworld).getArchivePos();
        if (target == null) return;
        // Adding 0.5 centres the player over the block in X and Z, the empty set makes every
        // coordinate absolute, and the current rotation is kept.
        player.teleportTo(overworld, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), false);
    }

    /** Sets {@code cleared} on the portal blocks of the 3x3 around {@code portalCenter}. */
    public static void setCleared(ServerLevel level, BlockPos portalCenter, boolean cleared) {
        if (portalCenter == null) return;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos pos = portalCenter.offset(x, 0, z);
                BlockState state = level.getBlockState(pos);
                // Positions that are not portal blocks are left alone, and only the Y layer of
                // portalCenter is scanned.
                if (state.getBlock() instanceof ArchivePortalBlock) {
                    level.setBlock(pos, state.setValue(CLEARED, cleared), Block.UPDATE_ALL);
                }
            }
        }
    }

    public static boolean isArchiveCleared(StorySavedData story) {
        StorySavedData.Phase phase = story.getPhase();
        return phase == StorySavedData.Phase.BOSS_DEFEATED
                || phase == StorySavedData.Phase.ENDING_IN_PROGRESS
                || phase == StorySavedData.Phase.ENDING_DONE;
    }
}
