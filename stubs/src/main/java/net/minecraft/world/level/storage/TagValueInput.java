// Stand-in for Minecraft's TagValueInput: a ValueInput that reads from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

import java.util.Optional;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, CompoundTag input) {
        this.reporter = reporter;
        this.input = input;
    }

    /** {@code registries} (the registry context) is not needed here. */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) {
            return Optional.empty();
        }
        // Parses with plain NbtOps, whereas Minecraft builds registry-aware ops from the
        // registries it is given, so a codec that looks up registry entries can fail here.
        DataResult<T> result = codec.parse(NbtOps.INSTANCE, tag);
        result.error().ifPresent(e -> reporter.report("Failed to decode '" + key + "': " + e.message()));
        return result.result();
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }
    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(tag -> new TagValueInput(reporter, tag));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(reporter, input.getCompoundOrEmpty(key));
    }
}
