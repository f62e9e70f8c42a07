// Stand-in for Minecraft's ItemFrame: hangs on a block face and shows one item; saves Fixed and ItemDropChance.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemFrame extends Entity {
    private Direction direction = Direction.SOUTH;
    private ItemStack item = ItemStack.EMPTY;
    private boolean fixed;
    private float dropChance = 1.0F;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    /** A frame in block {@code pos}, facing {@code direction}, flat against the block behind it. */
    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(EntityTypes.ITEM_FRAME, level);
        this.direction = direction;
        double offset = 0.46875;
        snapTo(pos.getX() + 0.5 - direction.getStepX() * offset, pos.getY() + 0.5 - direction.getStepY() * offset,
                pos.getZ() + 0.5 - direction.getStepZ() * offset, 0.0F, 0.0F);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack, boolean updateNeighbours) {
        // The full count is kept and updateNeighbours is ignored here; Minecraft keeps one item
        // and updates neighbours.
        this.item = stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (!item.isEmpty()) {
            output.store("Item", ItemStack.OPTIONAL_CODEC, item);
        }
        output.putFloat("ItemDropChance", dropChance);
        output.putBoolean("Fixed", fixed);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        item = input.read("Item", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        dropChance = input.getFloatOr("ItemDropChance", 1.0F);
        fixed = input.getBooleanOr("Fixed", false);
    }
}
