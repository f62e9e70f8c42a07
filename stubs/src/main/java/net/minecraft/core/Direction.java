package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/** Stand-in for Minecraft's Direction: the six axis directions (only the members this mod calls). */
public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int x, int y, int z) {
        stepX = x;
        stepY = y;
        stepZ = z;
    }

    public int getStepX() { return stepX; }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public static Direction getApproximateNearest(double x, double y, double z) {
        return getApproximateNearest((float) x, (float) y, (float) z);
    }

    /** The direction whose unit vector has the largest dot product with (x, y, z). */
    public static Direction getApproximateNearest(float x, float y, float z) {
        Direction best = NORTH;
        // Starting from negative infinity means a zero vector picks DOWN, the first value in
        // declaration order; Minecraft starts from Float.MIN_VALUE, so there a zero vector gives
        // NORTH.
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            float dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;

        public boolean isVertical() { return this == Y; }

    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) {
            this.faces = faces;
        }

        public Stream<Direction> stream() { return faces.stream(); }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
