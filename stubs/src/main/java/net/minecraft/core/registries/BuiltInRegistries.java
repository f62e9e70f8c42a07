package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Stand-in for Minecraft's BuiltInRegistries: one {@link Registry} per kind of registered object. */
public final class BuiltInRegistries {
    private static final Map<Identifier, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = add(Registries.BLOCK);
    public static final Registry<Item> ITEM = add(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = add(Registries.RECIPE_SERIALIZER);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB);
    /**
     * Minecraft keeps structures in a data-driven registry that is loaded with the world, not
     * among its built-in ones; here they sit with the rest.
     */
    public static final Registry<Structure> STRUCTURE = add(Registries.STRUCTURE);
    public static final Registry<WorldClock> WORLD_CLOCK = add(Registries.WORLD_CLOCK);

    static {
        // Vanilla contents register themselves (under minecraft:<name>) when their classes initialise.
        for (String name : new String[] {
                "net.minecraft.world.level.block.Blocks",
                "net.minecraft.sounds.SoundEvents",
                "net.minecraft.world.level.levelgen.structure.BuiltinStructures",
                "net.minecraft.world.clock.WorldClocks",
                "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityTypes",
                "net.minecraft.world.effect.MobEffects"}) {
            try {
                // Forcing the content classes to initialise inside this class's own setup fills
                // the registries when this class first loads; Minecraft fills its built-in
                // registries from an explicit bootstrap step instead.
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {}

    private static <T> Registry<T> add(ResourceKey<Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        ALL.put(key.identifier(), registry);
        return registry;
    }

    /** Stand-in extra: the registry a registry key names (null when there is none), for DeferredRegister. */
    public static Registry<?> byKey(ResourceKey<? extends Registry<?>> key) {
        return byName(key.identifier());
    }

    /** Stand-in extra: the registry with this name, e.g. minecraft:block. */
    public static Registry<?> byName(Identifier name) {
        return ALL.get(name);
    }
}
