// Stand-in for Minecraft's SoundInstance: only the members this mod and the stand-in sound manager call.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();

    SoundSource getSource();

    /** True for a sound heard the same everywhere (music, interface sounds); false for one played at a position. */
    boolean isRelative();

    double getX();

    double getY();

    double getZ();
}
