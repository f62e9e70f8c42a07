// Stand-in for Minecraft's MusicManager: background music goes through the sound manager as MUSIC sounds.
package net.minecraft.client.sounds;

import net.minecraft.sounds.SoundSource;

public final class MusicManager {
    private final SoundManager soundManager;

    public MusicManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void stopPlaying() {
        soundManager.stop(null, SoundSource.MUSIC);
    }
}
