// Stand-in for Minecraft's FloatTag: an immutable float tag.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override
    public Number box() { return value; }

    @Override
    public FloatTag copy() { return this; }
}
