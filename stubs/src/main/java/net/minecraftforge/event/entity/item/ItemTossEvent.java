package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/** Stand-in for Forge's ItemTossEvent: a player threw an item out (cancelled: the toss does not happen). */
public final class ItemTossEvent {
   public static final CancellableEventBus<ItemTossEvent> BUS = new CancellableEventBus<>();
   private final ItemEntity entity;
   private final Player player;

   public ItemTossEvent(ItemEntity entity, Player player) {
      this.entity = entity;
      this.player = player;
   }

   public ItemEntity getEntity() {
      return entity;
   }

   public Player getPlayer() {
      return player;
   }
}
