package net.minecraftforge.eventbus.api.bus;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Forge's BusGroup: one bus per event class, made on first use. */
public final class BusGroup {
   private final Map<Class<?>, EventBus<?>> buses = new HashMap<>();

   /** Stand-in extra: the bus of this group for an event class. */
   @SuppressWarnings("unchecked")
   public <E> EventBus<E> bus(Class<E> eventType) {
      return (EventBus<E>) buses.computeIfAbsent(eventType, t -> new EventBus<>());
   }
}
