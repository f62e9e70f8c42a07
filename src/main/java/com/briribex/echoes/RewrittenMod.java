package com.briribex.echoes;

import com.mojang.logging.LogUtils;
import com.briribex.echoes.block.ModBlocks;
import com.briribex.echoes.entity.ModEntities;
import com.briribex.echoes.item.ModItems;
import com.briribex.echoes.item.crafting.ModRecipes;
import com.briribex.echoes.network.ModNetworking;
import com.briribex.echoes.sound.ModSounds;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod("rewritten")
public final class RewrittenMod {
   public static final String MOD_ID = "rewritten";
   public static final Logger LOGGER = LogUtils.getLogger();

   public RewrittenMod(FMLJavaModLoadingContext context) {
      BusGroup modBusGroup = context.getModBusGroup();
      FMLCommonSetupEvent.getBus(modBusGroup).addListener(this::commonSetup);
      ModBlocks.BLOCKS.register(modBusGroup);
      ModItems.ITEMS.register(modBusGroup);
      ModItems.CREATIVE_MODE_TABS.register(modBusGroup);
      ModRecipes.SERIALIZERS.register(modBusGroup);
      ModEntities.ENTITY_TYPES.register(modBusGroup);
      ModSounds.SOUND_EVENTS.register(modBusGroup);
      ModEvents.register();
      ModNetworking.register();
      context.registerConfig(ModConfig.Type.COMMON, ModConfigValues.SPEC);
   }

   private void commonSetup(FMLCommonSetupEvent event) {
      LOGGER.info("Rewritten: Echoes of the Past loaded");
   }
}
