package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

/** Stand-in for Minecraft's StructureStart: one generated structure, its start chunk and pieces. */
public final class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public Structure getStructure() { return structure; }

    public ChunkPos getChunkPos() { return chunkPos; }

    public List<StructurePiece> getPieces() { return pieces; }

    public boolean isValid() { return !pieces.isEmpty(); }

    /** The box around all pieces. */
    public BoundingBox getBoundingBox() {
        // Recomputes the box on every call, where Minecraft's StructureStart caches it after the
        // first.
        return BoundingBox.encapsulating(pieces.stream().map(StructurePiece::getBoundingBox).toList());
    }
}
