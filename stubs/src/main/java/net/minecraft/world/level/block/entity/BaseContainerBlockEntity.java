package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding a fixed number of item slots. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final List<ItemStack> items = new ArrayList<>();

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        for (int i = 0; i < size; i++) {
            items.add(ItemStack.EMPTY);
        }
    }

    @Override
    public int getContainerSize() { return items.size(); }

    @Override
    public ItemStack getItem(int slot) { return items.get(slot); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Unlike Minecraft, this stores the stack as given, without cutting it to the container's
        // stack limit.
        items.set(slot, stack);
        setChanged();
    }
}
