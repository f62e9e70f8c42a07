// Stand-in for Minecraft's ValueInput: where an object reads its saved fields from.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean fallback);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
    String getStringOr(String key, String fallback);
    Optional<Integer> getInt(String key);
    Optional<String> getString(String key);

    Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);
}
