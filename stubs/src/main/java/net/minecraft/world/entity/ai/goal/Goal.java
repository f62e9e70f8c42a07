// Stand-in for Minecraft's Goal: a mob behaviour. Only target goals ever start here; the rest never can.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public boolean canUse() {
        return false;
    }

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }
}
