package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/** Stand-in for Minecraft's BoundingBox: an inclusive integer box. */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** The smallest box holding all of {@code boxes}. */
    public static BoundingBox encapsulating(List<BoundingBox> boxes) {
        BoundingBox first = boxes.get(0);
        int x0 = first.minX, y0 = first.minY, z0 = first.minZ, x1 = first.maxX, y1 = first.maxY, z1 = first.maxZ;
        for (BoundingBox b : boxes) {
            x0 = Math.min(x0, b.minX);
            y0 = Math.min(y0, b.minY);
            z0 = Math.min(z0, b.minZ);
            x1 = Math.max(x1, b.maxX);
            y1 = Math.max(y1, b.maxY);
            z1 = Math.max(z1, b.maxZ);
        }
        return new BoundingBox(x0, y0, z0, x1, y1, z1);
    }

    /** Whether the box overlaps the column x0..x1, z0..z1 (inclusive). */
    public boolean intersects(int x0, int z0, int x1, int z1) {
        return maxX >= x0 && minX <= x1 && maxZ >= z0 && minZ <= z1;
    }
}
