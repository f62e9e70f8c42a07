package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's FMLClientSetupEvent (mod bus). */
public final class FMLClientSetupEvent {
   /**
    * Unlike Forge, offers no enqueueWork.
    */
   public static EventBus<FMLClientSetupEvent> getBus(BusGroup group) {
      return group.bus(FMLClientSetupEvent.class);
   }
}
