package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's PlayerEvent family: events about one player. */
public class PlayerEvent {
   private final Player player;

   public PlayerEvent(Player player) {
      this.player = player;
   }

   /**
    * Forge's PlayerEvent extends LivingEvent; in this stub it has no parent event.
    */
   public Player getEntity() {
      return player;
   }

   public static final class PlayerLoggedInEvent extends PlayerEvent {
      public static final EventBus<PlayerLoggedInEvent> BUS = new EventBus<>();

      public PlayerLoggedInEvent(Player player) {
         super(player);
      }
   }

   public static final class PlayerLoggedOutEvent extends PlayerEvent {
      public static final EventBus<PlayerLoggedOutEvent> BUS = new EventBus<>();

      public PlayerLoggedOutEvent(Player player) {
         super(player);
      }
   }

   public static final class PlayerChangedDimensionEvent extends PlayerEvent {
      public static final EventBus<PlayerChangedDimensionEvent> BUS = new EventBus<>();

      /**
       * Forge's event also carries the from and to dimensions; this stub omits them.
       */
      public PlayerChangedDimensionEvent(Player player) {
         super(player);
      }
   }

   public static final class PlayerRespawnEvent extends PlayerEvent {
      public static final EventBus<PlayerRespawnEvent> BUS = new EventBus<>();

      /**
       * No isEndConquered here, unlike Forge.
       */
      public PlayerRespawnEvent(Player player) {
         super(player);
      }
   }

   /** A player took a crafted item out of a crafting result slot. */
   public static final class ItemCraftedEvent extends PlayerEvent {
      public static final EventBus<ItemCraftedEvent> BUS = new EventBus<>();
      private final ItemStack crafting;

      public ItemCraftedEvent(Player player, ItemStack crafting) {
         super(player);
         this.crafting = crafting;
      }

      public ItemStack getCrafting() {
         return crafting;
      }
   }
}
