package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;

/** Stand-in for Forge's ForgeRegistries: here each one names the built-in registry by its key. */
public final class ForgeRegistries {
   /**
    * Fields here are registry keys, as in Forge's ForgeRegistries.Keys; Forge's own are
    * IForgeRegistry objects.
    */
   public static final ResourceKey<Registry<Block>> BLOCKS = Registries.BLOCK;
   public static final ResourceKey<Registry<Item>> ITEMS = Registries.ITEM;
   public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = Registries.ENTITY_TYPE;
   public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = Registries.SOUND_EVENT;
   public static final ResourceKey<Registry<RecipeSerializer<?>>> RECIPE_SERIALIZERS = Registries.RECIPE_SERIALIZER;

   private ForgeRegistries() {
   }
}
