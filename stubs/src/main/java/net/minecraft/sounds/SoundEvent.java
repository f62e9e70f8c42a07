/*
 * Unlike Minecraft's SoundEvent, this stub keeps no optional fixed range.
 */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's SoundEvent: a named sound. */
public final class SoundEvent {
    private final Identifier location;

    private SoundEvent(Identifier location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }

    public Identifier location() { return location; }

    @Override
    public String toString() { return location.toString(); }
}
