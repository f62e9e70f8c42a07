// Stand-in for Minecraft's Options: per-source sound volumes only.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public final class Options {
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new HashMap<>();

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundVolumes.computeIfAbsent(source, s -> new OptionInstance<>(1.0D));
    }

    public float getSoundSourceVolume(SoundSource source) {
        return getSoundSourceOptionInstance(source).get().floatValue();
    }
}
