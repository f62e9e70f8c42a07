// Stand-in for Minecraft's DataComponentType: a named kind of item/entity data, with the codec it is saved with.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {
    private final String name;
    private final Codec<T> codec;

    DataComponentType(String name, Codec<T> codec) {
        this.name = name;
        this.codec = codec;
    }

    /** The codec the value is saved with, or null when this kind is not saved. */
    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
