// Stand-in for Minecraft's net.minecraft.util.RandomSource (host type): only what OmniControl and the stand-ins call.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new Random()); }

    static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }

    void setSeed(long seed);

    int nextInt(int bound);

    double nextDouble();

    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) { this.random = random; }

        @Override public void setSeed(long seed) { random.setSeed(seed); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
        @Override public double nextDouble() { return random.nextDouble(); }
    }
}
