package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's Heightmap: which blocks count when finding the top of a column. */
public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        MOTION_BLOCKING(Types::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(Types::blocksMotion);

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** Whether a block at this height counts as the top of the column. */
        public Predicate<BlockState> isOpaque() { return opaque; }

        private static boolean blocksMotion(BlockState s) {
            return !s.getCollisionShape(null, null).isEmpty() || !s.getFluidState().isEmpty();
        }
    }
}
