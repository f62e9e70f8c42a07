package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's LivingDeathEvent: a living entity is dying. */
public final class LivingDeathEvent {
   public static final EventBus<LivingDeathEvent> BUS = new EventBus<>();
   private final LivingEntity entity;

   /**
    * The event here holds only the dying entity, whereas Forge's event also carries the
    * DamageSource that killed it.
    */
   public LivingDeathEvent(LivingEntity entity) {
      this.entity = entity;
   }

   public LivingEntity getEntity() {
      return entity;
   }
}
