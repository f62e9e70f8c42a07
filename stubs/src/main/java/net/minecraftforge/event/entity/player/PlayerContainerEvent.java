package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's PlayerContainerEvent: only Open. */
public final class PlayerContainerEvent {
   /**
    * Unlike Forge, this outer class is no PlayerEvent; Open extends PlayerEvent directly.
    */
   private PlayerContainerEvent() {
   }

   /** A player opened a container menu. */
   public static final class Open extends PlayerEvent {
      public static final EventBus<Open> BUS = new EventBus<>();
      private final AbstractContainerMenu container;

      public Open(Player player, AbstractContainerMenu container) {
         super(player);
         this.container = container;
      }

      public AbstractContainerMenu getContainer() {
         return container;
      }
   }
}
