package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/** Stand-in for Minecraft's PoolElementStructurePiece: a piece placed from a template pool element. */
public class PoolElementStructurePiece extends StructurePiece {
    private final StructurePoolElement element;

    /**
     * Minecraft's constructor also takes position, rotation and ground offset.
     */
    public PoolElementStructurePiece(StructurePoolElement element, BoundingBox boundingBox) {
        super(boundingBox);
        this.element = element;
    }

    public StructurePoolElement getElement() { return element; }

    @Override
    public String toString() {
        return "Pool element: " + element + " at " + getBoundingBox();
    }
}
