// Stand-in for Minecraft's SimpleSoundInstance: a one-shot sound the client plays (host use).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;
    private final SoundSource source;

    public SimpleSoundInstance(Identifier id, SoundSource source) {
        this.id = id;
        this.source = source;
    }

    @Override
    public Identifier getIdentifier() {
        return id;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }
}
