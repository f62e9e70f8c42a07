package com.briribex.echoes.item.crafting;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "rewritten");

    public static final RegistryObject<RecipeSerializer<EyeOfEchoRecipe>> EYE_OF_ECHO =
            SERIALIZERS.register("eye_of_echo", () -> EyeOfEchoRecipe.SERIALIZER);

    private ModRecipes() {
    }
}
