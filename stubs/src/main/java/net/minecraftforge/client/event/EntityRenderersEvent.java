package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's EntityRenderersEvent. */
public final class EntityRenderersEvent {
   private EntityRenderersEvent() {
   }

   /** Mod-bus event: mods name the renderer of each of their entity types. */
   public static final class RegisterRenderers {
      private final Map<EntityType<?>, EntityRendererProvider<?>> renderers = new LinkedHashMap<>();

      public static EventBus<RegisterRenderers> getBus(BusGroup group) {
         return group.bus(RegisterRenderers.class);
      }

      public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
            EntityRendererProvider<T> provider) {
         renderers.put(type, provider);
      }

      /** Stand-in extra: the renderers registered so far, in registration order. */
      public Map<EntityType<?>, EntityRendererProvider<?>> getRenderers() {
         return renderers;
      }
   }
}
