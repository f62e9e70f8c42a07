package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's CompoundContainer: two containers seen as one (a double chest). */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    public boolean contains(Container c) {
        return first == c || second == c;
    }

    @Override
    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        int n = first.getContainerSize();
        return slot < n ? first.getItem(slot) : second.getItem(slot - n);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int n = first.getContainerSize();
        if (slot < n) {
            first.setItem(slot, stack);
        } else {
            second.setItem(slot - n, stack);
        }
    }

    @Override
    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }
}
