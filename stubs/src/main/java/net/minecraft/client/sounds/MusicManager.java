// Stand-in for Minecraft's MusicManager: plays the game music through the sound manager, one track after another.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public final class MusicManager {
    private static final Identifier GAME_MUSIC = Identifier.fromNamespaceAndPath("minecraft", "music.game");
    /** Client ticks in a world before the first track. */
    private static final int FIRST_DELAY = 100;
    /** Client ticks of silence after a track ends (or fails to start) before the next one. */
    private static final int NEXT_DELAY = 12000;

    private final SoundManager soundManager;
    private SoundInstance currentMusic;
    private int nextSongDelay = FIRST_DELAY;

    public MusicManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            soundManager.stop(currentMusic.getIdentifier(), SoundSource.MUSIC);
            currentMusic = null;
        }
        nextSongDelay = Math.min(nextSongDelay, NEXT_DELAY);
    }

    // ---- Host extras (stand-in only) ----

    /** Host: one client tick in a world: notices a finished track and starts the next when its delay is over. */
    public void tick() {
        if (currentMusic != null && !soundManager.isActive(currentMusic)) {
            currentMusic = null;
            nextSongDelay = Math.min(nextSongDelay, NEXT_DELAY);
        }
        if (currentMusic == null && --nextSongDelay <= 0) {
            currentMusic = new SimpleSoundInstance(GAME_MUSIC, SoundSource.MUSIC);
            soundManager.play(currentMusic);
            nextSongDelay = Integer.MAX_VALUE;
        }
    }

    /** Host: a new world: no track, the first one after the usual delay. */
    public void reset() {
        currentMusic = null;
        nextSongDelay = FIRST_DELAY;
    }
}
