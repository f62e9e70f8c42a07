package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/** Stand-in for Forge's PlayerInteractEvent family. Cancelled (post returns true): the interaction does not happen. */
public final class PlayerInteractEvent {
   private PlayerInteractEvent() {
   }

   /** A player right-clicks a block. */
   public static final class RightClickBlock extends PlayerEvent {
      public static final CancellableEventBus<RightClickBlock> BUS = new CancellableEventBus<>();
      private final BlockPos pos;

      public RightClickBlock(Player player, BlockPos pos) {
         super(player);
         this.pos = pos;
      }

      public BlockPos getPos() {
         return pos;
      }
   }

   /** A player right-clicks an entity (at a specific point of it). */
   public static final class EntityInteractSpecific extends PlayerEvent {
      public static final CancellableEventBus<EntityInteractSpecific> BUS = new CancellableEventBus<>();
      private final Entity target;

      public EntityInteractSpecific(Player player, Entity target) {
         super(player);
         this.target = target;
      }

      public Entity getTarget() {
         return target;
      }
   }
}
