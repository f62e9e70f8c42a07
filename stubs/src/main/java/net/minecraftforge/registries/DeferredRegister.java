package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

/**
 * Stand-in for Forge's DeferredRegister: entries are made from their suppliers, in the order they were declared,
 * and put into the built-in registry when the mod bus posts the RegisterEvent for this registry.
 */
public final class DeferredRegister<T> {
   private final ResourceKey<? extends Registry<T>> registryKey;
   private final String modId;
   private final List<Consumer<Registry<T>>> entries = new ArrayList<>();
   private boolean registered;

   private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modId) {
      this.registryKey = registryKey;
      this.modId = modId;
   }

   public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String modId) {
      return new DeferredRegister<>(registryKey, modId);
   }

   public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
      if (registered) {
         throw new IllegalStateException("Cannot add " + name + " to " + modId + "'s " + registryKey.identifier()
               + " register after registration");
      }
      // Nothing checks for a repeated name here, where Forge's DeferredRegister throws at once; a
      // clash only surfaces when registry.register runs during registration.
      Identifier id = Identifier.fromNamespaceAndPath(modId, name);
      RegistryObject<I> object = new RegistryObject<>(id);
      entries.add(registry -> {
         I value = supplier.get();
         registry.register(id, value);
         object.bind(value);
      });
      return object;
   }

   public ResourceKey<T> key(String name) {
      return ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(modId, name));
   }

   public void register(BusGroup modBusGroup) {
      RegisterEvent.getBus(modBusGroup).addListener(this::onRegister);
   }

   @SuppressWarnings("unchecked")
   private void onRegister(RegisterEvent event) {
      if (registered || !event.getRegistryKey().equals(registryKey)) {
         return;
      }
      registered = true;
      Registry<T> registry = (Registry<T>) BuiltInRegistries.byKey(registryKey);
      for (Consumer<Registry<T>> entry : entries) {
         entry.accept(registry);
      }
   }
}
