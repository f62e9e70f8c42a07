// Stand-in for Minecraft's PlayerEnderChestContainer: a player's 27 ender chest slots.
package net.minecraft.world.inventory;

import java.util.Arrays;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class PlayerEnderChestContainer implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public PlayerEnderChestContainer() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Throws for a slot outside 0-26; Minecraft returns the empty stack.
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    @Override
    public void setChanged() {
    }
}
