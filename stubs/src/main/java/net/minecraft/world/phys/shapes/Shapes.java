package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft's Shapes: the empty shape and the full block. */
public final class Shapes {
    private Shapes() {}

    public static VoxelShape empty() { return VoxelShape.EMPTY; }

    public static VoxelShape block() { return VoxelShape.BLOCK; }
}
