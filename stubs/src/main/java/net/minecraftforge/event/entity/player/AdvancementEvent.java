package net.minecraftforge.event.entity.player;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's AdvancementEvent: only AdvancementEarnEvent. */
public final class AdvancementEvent {
   /**
    * Unlike Forge, this outer class is no PlayerEvent and holds no advancement itself.
    */
   private AdvancementEvent() {
   }

   /** A player completed every criterion of an advancement. */
   public static final class AdvancementEarnEvent extends PlayerEvent {
      public static final EventBus<AdvancementEarnEvent> BUS = new EventBus<>();
      private final AdvancementHolder advancement;

      public AdvancementEarnEvent(Player player, AdvancementHolder advancement) {
         super(player);
         this.advancement = advancement;
      }

      public AdvancementHolder getAdvancement() {
         return advancement;
      }
   }
}
