package net.minecraftforge.fml.javafmlmod;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Stand-in for Forge's FMLJavaModLoadingContext: the mod's bus group and configs, plus stand-in methods the
 * launcher calls to do what the loader would, in this order: fireRegistration, loadConfigs, fireCommonSetup,
 * fireClientSetup.
 */
public final class FMLJavaModLoadingContext {
   /** Registries in the order the loader fills them (blocks before the items that refer to them). */
   private static final List<ResourceKey<?>> REGISTRY_ORDER = List.of(Registries.BLOCK, Registries.ITEM,
         Registries.ENTITY_TYPE, Registries.SOUND_EVENT, Registries.RECIPE_SERIALIZER, Registries.CREATIVE_MODE_TAB);

   private final String modId;
   private final BusGroup modBusGroup = new BusGroup();
   private final Map<ModConfig.Type, ForgeConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

   /** Stand-in extra: the context of the mod with this id. */
   public FMLJavaModLoadingContext(String modId) {
      this.modId = modId;
   }

   public BusGroup getModBusGroup() {
      return modBusGroup;
   }

   public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
      configs.put(type, spec);
   }

   /** Stand-in extra: posts the RegisterEvent of each registry, filling the DeferredRegisters. */
   @SuppressWarnings({"unchecked", "rawtypes"})
   public void fireRegistration() {
      // Only these six registries get a RegisterEvent here; Forge posts one for every registry.
      for (ResourceKey<?> key : REGISTRY_ORDER) {
         RegisterEvent.getBus(modBusGroup).post(new RegisterEvent((ResourceKey) key));
      }
   }

   /** Stand-in extra: loads each registered config from {@code <configDir>/<modid>-<type>.toml}. */
   public void loadConfigs(Path configDir) {
      configs.forEach((type, spec) ->
            spec.load(configDir.resolve(modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml")));
   }

   /** Stand-in extra: posts FMLCommonSetupEvent on the mod bus. */
   public void fireCommonSetup() {
      FMLCommonSetupEvent.getBus(modBusGroup).post(new FMLCommonSetupEvent());
   }

   /**
    * Stand-in extra: posts EntityRenderersEvent.RegisterRenderers then FMLClientSetupEvent on the mod bus;
    * returns the entity renderers the mod registered.
    */
   public Map<EntityType<?>, EntityRendererProvider<?>> fireClientSetup() {
      EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
      EntityRenderersEvent.RegisterRenderers.getBus(modBusGroup).post(renderers);
      FMLClientSetupEvent.getBus(modBusGroup).post(new FMLClientSetupEvent());
      return renderers.getRenderers();
   }
}
