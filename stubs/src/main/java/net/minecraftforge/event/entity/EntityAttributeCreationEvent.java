package net.minecraftforge.event.entity;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's EntityAttributeCreationEvent: mods give the default attributes of their entity types. */
public final class EntityAttributeCreationEvent {
   public static final EventBus<EntityAttributeCreationEvent> BUS = new EventBus<>();
   private final BiConsumer<EntityType<? extends LivingEntity>, AttributeSupplier> sink;

   /** Stand-in extra: each put goes to sink (the host's default-attribute table). */
   public EntityAttributeCreationEvent(BiConsumer<EntityType<? extends LivingEntity>, AttributeSupplier> sink) {
      this.sink = sink;
   }

   public void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
      sink.accept(type, supplier);
   }
}
