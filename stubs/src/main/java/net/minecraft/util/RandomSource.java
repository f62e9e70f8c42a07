// Stand-in for Minecraft's RandomSource: a random number source (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return new JavaRandom(new Random());
    }

    static RandomSource create(long seed) {
        return new JavaRandom(new Random(seed));
    }

    /**
     * This stub lacks Minecraft's nextLong, nextGaussian and fork.
     */
    int nextInt(int bound);
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();

    record JavaRandom(Random random) implements RandomSource {
        public int nextInt(int bound) { return random.nextInt(bound); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public boolean nextBoolean() { return random.nextBoolean(); }
    }
}
