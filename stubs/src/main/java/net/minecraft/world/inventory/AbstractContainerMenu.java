// Stand-in for Minecraft's AbstractContainerMenu: an open container screen's server side.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /** Sends changed slots to the client in Minecraft; the single-process stand-in has nothing to send. */
    public void broadcastChanges() {
    }
}
