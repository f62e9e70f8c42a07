package net.minecraftforge.registries;

import net.minecraft.resources.Identifier;

/** Stand-in for Forge's RegistryObject: filled when its DeferredRegister handles the registration event. */
public final class RegistryObject<T> {
   private final Identifier id;
   private T value;

   RegistryObject(Identifier id) {
      this.id = id;
   }

   public T get() {
      if (value == null) {
         throw new IllegalStateException("Registry object not present: " + id);
      }
      return value;
   }

   void bind(T value) {
      this.value = value;
   }
}
