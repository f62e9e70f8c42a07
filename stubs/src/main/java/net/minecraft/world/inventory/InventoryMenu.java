// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen, always open underneath others.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0);
    }
}
