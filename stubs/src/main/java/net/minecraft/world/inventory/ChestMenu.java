// Stand-in for Minecraft's ChestMenu: an open chest-like container (chest, barrel, ender chest).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(int containerId, Container container) {
        super(containerId);
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }
}
