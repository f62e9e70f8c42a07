package net.minecraft.world.level.material;

/** Stand-in for Minecraft's FluidState: no block here holds a fluid, so only the empty state exists. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}

    public boolean isEmpty() { return this == EMPTY; }
}
