package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's RegisterEvent (mod bus): posted once per registry, in registry order. */
public final class RegisterEvent {
   private final ResourceKey<? extends Registry<?>> registryKey;

   public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
      this.registryKey = registryKey;
   }

   public static EventBus<RegisterEvent> getBus(BusGroup group) {
      return group.bus(RegisterEvent.class);
   }

   /**
    * Carries only the key; Forge's register helper methods are absent here.
    */
   public ResourceKey<? extends Registry<?>> getRegistryKey() {
      return registryKey;
   }
}
