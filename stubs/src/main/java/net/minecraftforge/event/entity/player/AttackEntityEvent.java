package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/** Stand-in for Forge's AttackEntityEvent: cancelled (post returns true) means the attack does not happen. */
public final class AttackEntityEvent extends PlayerEvent {
   public static final CancellableEventBus<AttackEntityEvent> BUS = new CancellableEventBus<>();
   private final Entity target;

   public AttackEntityEvent(Player player, Entity target) {
      super(player);
      this.target = target;
   }

   public Entity getTarget() {
      return target;
   }
}
