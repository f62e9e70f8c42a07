// Stand-in for Minecraft's Style: the formatting of a text component (only bold is used by this mod).
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final Boolean bold;

    private Style(Boolean bold) {
        this.bold = bold;
    }

    public Style withBold(Boolean bold) { return new Style(bold); }

    public boolean isBold() { return Boolean.TRUE.equals(bold); }

    /** Bold as set on this style, or null when unset. */
    Boolean bold() { return bold; }

    /** This style's set values laid over {@code base}. */
    Style applyTo(Style base) {
        return bold != null ? this : base;
    }

    @Override
    public boolean equals(Object o) { return o instanceof Style other && Objects.equals(bold, other.bold); }

    @Override
    public int hashCode() { return Objects.hashCode(bold); }

    @Override
    public String toString() { return bold == null ? "Style{}" : "Style{bold=" + bold + "}"; }
}
