package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's FMLCommonSetupEvent (mod bus). */
public final class FMLCommonSetupEvent {
   /**
    * Unlike Forge, offers no enqueueWork.
    */
   public static EventBus<FMLCommonSetupEvent> getBus(BusGroup group) {
      return group.bus(FMLCommonSetupEvent.class);
   }
}
