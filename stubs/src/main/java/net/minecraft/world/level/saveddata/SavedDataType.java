package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's SavedDataType: the id, constructor and codec of one kind of saved data.
 * The fourth argument (a data-fixer type in Minecraft) is accepted and ignored.
 */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {
}
