package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.common.util.Result;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/** Stand-in for Forge's BlockEvent family: a block at a position of a level. */
public class BlockEvent {
   private final Level level;
   private final BlockPos pos;
   private final BlockState state;

   public BlockEvent(Level level, BlockPos pos, BlockState state) {
      this.level = level;
      this.pos = pos;
      this.state = state;
   }

   public Level getLevel() {
      return level;
   }

   public BlockPos getPos() {
      return pos;
   }

   /** The block being broken, or the block being placed. */
   public BlockState getState() {
      return state;
   }

   /** A player is about to break a block; cancelled (post returns true): the block stays. */
   public static final class BreakEvent extends BlockEvent {
      public static final CancellableEventBus<BreakEvent> BUS = new CancellableEventBus<>();
      private final Player player;
      private Result result = Result.DEFAULT;

      public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
         super(level, pos, state);
         this.player = player;
      }

      public Player getPlayer() {
         return player;
      }

      public void setResult(Result result) {
         this.result = result;
      }

      public Result getResult() {
         return result;
      }
   }

   /** An entity is about to place a block; cancelled (post returns true): the placement is undone. */
   public static final class EntityPlaceEvent extends BlockEvent {
      public static final CancellableEventBus<EntityPlaceEvent> BUS = new CancellableEventBus<>();
      private final BlockSnapshot blockSnapshot;
      private final Entity entity;

      public EntityPlaceEvent(Level level, BlockPos pos, BlockState replacedBlock, BlockState placedBlock,
            Entity entity) {
         super(level, pos, placedBlock);
         this.blockSnapshot = new BlockSnapshot(replacedBlock);
         this.entity = entity;
      }

      public BlockSnapshot getBlockSnapshot() {
         return blockSnapshot;
      }

      public Entity getEntity() {
         return entity;
      }
   }
}
