/*
 * Mod entry point, constructed by Forge with the loading context. The constructor attaches each
 * deferred registry and the common-setup listener to the mod bus group, runs the event and
 * networking registration hooks, and registers the common config. Only on a physical client does
 * it also hook client setup, which registers the cutscene, music, narration-duck and memory client
 * handlers, and renderer registration for the Archivist.
 */
package com.briribex.echoes;

import com.mojang.logging.LogUtils;
import com.briribex.echoes.block.ModBlocks;
import com.briribex.echoes.client.ArchivistRenderer;
import com.briribex.echoes.client.CutsceneMusicClient;
import com.briribex.echoes.client.CutsceneSkipClient;
import com.briribex.echoes.client.EndingCutsceneClient;
import com.briribex.echoes.client.MemoryClientEvents;
import com.briribex.echoes.client.NarrationDuckClient;
import com.briribex.echoes.client.OpeningCutsceneClient;
import com.briribex.echoes.entity.ModEntities;
import com.briribex.echoes.item.ModItems;
import com.briribex.echoes.item.crafting.ModRecipes;
import com.briribex.echoes.network.ModNetworking;
import com.briribex.echoes.sound.ModSounds;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod("rewritten")
public final class RewrittenMod {
   public static final String MOD_ID = "rewritten";
   public static final Logger LOGGER = LogUtils.getLogger();

   public RewrittenMod(FMLJavaModLoadingContext context) {
      BusGroup modBusGroup = context.getModBusGroup();
      FMLCommonSetupEvent.getBus(modBusGroup).addListener(this::commonSetup);
      // Registries are attached here in the constructor so their entries are registered when the
      // registry events fire on this bus group.
      ModBlocks.BLOCKS.register(modBusGroup);
      ModItems.ITEMS.register(modBusGroup);
      ModItems.CREATIVE_MODE_TABS.register(modBusGroup);
      ModRecipes.SERIALIZERS.register(modBusGroup);
      ModEntities.ENTITY_TYPES.register(modBusGroup);
      ModSounds.SOUND_EVENTS.register(modBusGroup);
      ModEvents.register();
      ModNetworking.register();
      // ModConfigValues fields hold usable values only after Forge loads this spec as COMMON
      // config.
      context.registerConfig(ModConfig.Type.COMMON, ModConfigValues.SPEC);
      // Client-only listeners are added only in this branch, so on a dedicated server neither the
      // client-setup nor the renderer method is hooked.
      if (FMLEnvironment.dist == Dist.CLIENT) {
         FMLClientSetupEvent.getBus(modBusGroup).addListener(this::clientSetup);
         EntityRenderersEvent.RegisterRenderers.getBus(modBusGroup).addListener(this::registerRenderers);
      }
   }

   private void commonSetup(FMLCommonSetupEvent event) {
      LOGGER.info("Rewritten: Echoes of the Past loaded");
   }

   private void clientSetup(FMLClientSetupEvent event) {
      OpeningCutsceneClient.register();
      EndingCutsceneClient.register();
      CutsceneSkipClient.register();
      CutsceneMusicClient.register();
      NarrationDuckClient.register();
      MemoryClientEvents.register();
   }

   private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
      // Binds the Archivist entity type to its renderer factory; this event fires after entity
      // types are registered, so get() has a value here.
      event.registerEntityRenderer(ModEntities.ARCHIVIST.get(), ArchivistRenderer::new);
   }
}
