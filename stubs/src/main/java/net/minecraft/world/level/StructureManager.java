package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Stand-in for Minecraft's StructureManager: finds a level's structure starts by chunk. */
public final class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    /** Starts whose box reaches into the chunk's column (the chunk references them) and whose structure matches. */
    public List<StructureStart> startsForStructure(ChunkPos chunk, Predicate<Structure> filter) {
        List<StructureStart> out = new ArrayList<>();
        for (StructureStart start : level.getStructureStarts()) {
            if (start.getBoundingBox().intersects(chunk.getMinBlockX(), chunk.getMinBlockZ(),
                    chunk.getMaxBlockX(), chunk.getMaxBlockZ()) && filter.test(start.getStructure())) {
                out.add(start);
            }
        }
        return out;
    }
}
