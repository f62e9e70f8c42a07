/*
 * A shapeless crafting recipe that matches when the grid holds exactly one compass and one echo
 * shard, in any slots, with nothing else, and always yields one Eye of Echo. Its serializer reads
 * no fields, so every decoded recipe behaves the same.
 */
package com.briribex.echoes.item.crafting;

import com.briribex.echoes.item.ModItems;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** Shapeless recipe {@code rewritten:eye_of_echo}: a compass and an echo shard make the Eye of Echo. */
public class EyeOfEchoRecipe implements CraftingRecipe {
    public static final RecipeSerializer<EyeOfEchoRecipe> SERIALIZER = () -> MapCodec.unit(EyeOfEchoRecipe::new);

    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<Item> needed = new ArrayList<>(List.of(Items.COMPASS, Items.ECHO_SHARD));
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            // Each non-empty slot must remove an item that is still needed, and stack counts are
            // ignored. A second compass fails because the first one already removed it, and
            // compass plus shard plus stick fails at the stick.
            if (!stack.isEmpty() && !needed.remove(stack.getItem())) return false;
        }
        return needed.isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return new ItemStack(ModItems.EYE_OF_ECHO.get());
    }

    @Override
    public RecipeSerializer<EyeOfEchoRecipe> getSerializer() {
        return SERIALIZER;
    }
}
