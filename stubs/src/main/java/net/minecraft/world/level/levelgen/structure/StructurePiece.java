package net.minecraft.world.level.levelgen.structure;

/** Stand-in for Minecraft's StructurePiece: one part of a structure start, with its box. */
public class StructurePiece {
    private final BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() { return boundingBox; }
}
