package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft's VoxelShape: either a full block or nothing (no partial shapes here). */
public final class VoxelShape {
    static final VoxelShape EMPTY = new VoxelShape(true);
    static final VoxelShape BLOCK = new VoxelShape(false);

    private final boolean empty;

    private VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() { return empty; }
}
