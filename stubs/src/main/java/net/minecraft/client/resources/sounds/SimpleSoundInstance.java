// Stand-in for Minecraft's SimpleSoundInstance: a sound the client plays, heard everywhere or from a position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;
    private final SoundSource source;
    private final boolean relative;
    private final double x;
    private final double y;
    private final double z;

    /** A sound heard the same everywhere (music and the like). */
    public SimpleSoundInstance(Identifier id, SoundSource source) {
        this(id, source, true, 0.0D, 0.0D, 0.0D);
    }

    /** A sound played at a position in the world. */
    public SimpleSoundInstance(Identifier id, SoundSource source, double x, double y, double z) {
        this(id, source, false, x, y, z);
    }

    private SimpleSoundInstance(Identifier id, SoundSource source, boolean relative, double x, double y, double z) {
        this.id = id;
        this.source = source;
        this.relative = relative;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Identifier getIdentifier() {
        return id;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isRelative() {
        return relative;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }
}
