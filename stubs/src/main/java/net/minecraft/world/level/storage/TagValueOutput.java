// Stand-in for Minecraft's TagValueOutput: a ValueOutput that writes into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag output;

    private TagValueOutput(ProblemReporter reporter, CompoundTag output) {
        this.reporter = reporter;
        this.output = output;
    }

    /** {@code registries} (the registry context) is not needed here. */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return new TagValueOutput(reporter, new CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) {
        return new TagValueOutput(reporter, new CompoundTag());
    }

    public CompoundTag buildResult() { return output; }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        // Encodes with plain NbtOps, whereas Minecraft uses registry-aware ops when built with
        // context, so a codec that needs registry lookups can fail here.
        DataResult<Tag> result = codec.encodeStart(NbtOps.INSTANCE, value);
        result.result().ifPresent(tag -> output.put(key, tag));
        result.error().ifPresent(e -> reporter.report("Failed to encode '" + key + "': " + e.message()));
    }

    @Override public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }
    @Override public void putInt(String key, int value) { output.putInt(key, value); }
    @Override public void putLong(String key, long value) { output.putLong(key, value); }
    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { output.putDouble(key, value); }
    @Override public void putString(String key, String value) { output.putString(key, value); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new TagValueOutput(reporter, child);
    }

    @Override
    public void discard(String key) { output.remove(key); }
}
