/*
 * Plays story music on the client. setCue records the active cue and starts a looping
 * music-channel sound for it. The client tick handler restarts that sound if it stopped, halts the
 * vanilla music manager, and rotates playlist cues every three minutes. The sound-play listener
 * blanks out other music-source sounds while any cue but SILENCE is active. All of these paths
 * share the static fields cue, current, playlistIndex and rotateTicks, and neither listener runs
 * until register is called.
 */
package com.briribex.echoes.client;

import com.briribex.echoes.RewrittenMod;
import com.briribex.echoes.sound.ModSounds;
import com.briribex.echoes.sound.StoryMusicCue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * Client-side story music playback. While a story cue is active it owns the
 * music channel and keeps competing background music from playing.
 */
public final class StoryMusicClient {
    /**
     * At 20 ticks per second this is 3600 ticks.
     */
    private static final int PLAYLIST_ROTATE_TICKS = 20 * 60 * 3; // 3 min

    private static StoryMusicCue cue = StoryMusicCue.SILENCE;
    /**
     * The one track instance this class started, or null when none is playing.
     */
    private static LoopingTrack current;
    private static int playlistIndex;
    private static int rotateTicks;

    private StoryMusicClient() {}

    public static void register() {
        TickEvent.ClientTickEvent.Post.BUS.addListener(StoryMusicClient::onClientTick);
        PlaySoundEvent.BUS.addListener(StoryMusicClient::onPlaySound);
    }

    public static void setCue(StoryMusicCue next) {
        if (next == null) next = StoryMusicCue.SILENCE;
        // Re-sending the active cue returns here, so the song is not restarted and the playlist
        // position is not reset.
        if (cue == next) return;
        cue = next;
        playlistIndex = 0;
        rotateTicks = 0;
        restartTrack();
    }

    public static StoryMusicCue currentCue() {
        return cue;
    }

    public static boolean isOwningMusic() {
        return cue != StoryMusicCue.SILENCE;
    }

    public static boolean isRewrittenMusic(SoundInstance sound) {
        if (sound == null) return false;
        var id = sound.getIdentifier();
        // Only identifiers in the mod's namespace whose path begins with "music." count, so the
        // mod's own story tracks pass the play-sound filter.
        return id != null
            && RewrittenMod.MOD_ID.equals(id.getNamespace())
            && id.getPath().startsWith("music.");
    }

    private static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, or while paused, nothing changes, and the rotation counter does not
        // advance.
        if (mc.player == null || mc.isPaused()) return;
        if (cue == StoryMusicCue.SILENCE) {
            stopCurrent();
            return;
        }

        // Keep vanilla music from stacking over the active story cue.
        mc.getMusicManager().stopPlaying();
        // A track that ended or was stopped elsewhere is restarted at the same playlistIndex, and
        // this tick is not counted toward rotation.
        if (current == null || current.isStopped()) {
            restartTrack();
            return;
        }
        if (isPlaylist(cue)) {
            // For example, ACT_I at index 0 moves to index 1 after 3600 playing ticks, then starts
            // the next track with the counter reset.
            if (++rotateTicks >= PLAYLIST_ROTATE_TICKS) {
                rotateTicks = 0;
                playlistIndex++;
                restartTrack();
            }
        }
    }

    private static void onPlaySound(PlaySoundEvent event) {
        if (!isOwningMusic()) return;
        var sound = event.getSound();
        // Swallow competing background music, but let all gameplay/UI/ambient
        // sources through.
        if (sound != null && sound.getSource() == SoundSource.MUSIC && !isRewrittenMusic(sound)) {
            // The sound is replaced with null, so it is not played.
            event.setSound(null);
        }
    }

    private static void restartTrack() {
        stopCurrent();
        SoundEvent event = soundFor(cue, playlistIndex);
        // SILENCE maps to null, so nothing starts and current stays null after stopCurrent.
        if (event == null || cue == StoryMusicCue.SILENCE) return;
        Minecraft mc = Minecraft.getInstance();
        current = new LoopingTrack(event, RandomSource.create());
        mc.getSoundManager().play(current);
    }

    private static void stopCurrent() {
        if (current == null) return;
        current.stopTrack();
        // stopTrack marks the instance as stopped, and the manager call also stops its playback
        // before the reference is dropped.
        Minecraft.getInstance().getSoundManager().stop(current);
        current = null;
    }

    private static boolean isPlaylist(StoryMusicCue cue) {
        // Act I and Post-Rewrite cycle through several tracks in order.
        return cue == StoryMusicCue.ACT_I || cue == StoryMusicCue.POST_REWRITE;
    }

    private static SoundEvent soundFor(StoryMusicCue cue, int index) {
        return switch (cue) {
            case SILENCE -> null;
            case OPENING -> ModSounds.MUSIC_OPENING.get();
            case ACT_I -> pick(ModSounds.actITracks(), 4, index);
            case POST_REWRITE -> pick(ModSounds.postRewriteTracks(), 4, index);
            case ARCHIVE -> ModSounds.MUSIC_ARCHIVE.get();
            case MERCHANT -> ModSounds.MUSIC_MERCHANT.get();
            case BOSS_CREDITS -> ModSounds.MUSIC_BOSS_CREDITS.get();
            case SECRET_ENDING -> ModSounds.MUSIC_SECRET_ENDING.get();
        };
    }

    private static SoundEvent pick(RegistryObject<SoundEvent>[] tracks, int count, int index) {
        // safeCount is clamped between 1 and tracks.length; with 3 tracks and count 4, safeCount
        // is 3, and index 4 gives floorMod 1, the second track.
        int safeCount = Math.max(1, Math.min(count, tracks.length));
        return tracks[Math.floorMod(index, safeCount)].get();
    }

    private static final class LoopingTrack extends AbstractTickableSoundInstance {
        private LoopingTrack(SoundEvent event, RandomSource random) {
            super(event, SoundSource.MUSIC, random);
            // The track loops without delay, and being relative with no attenuation it plays at
            // full volume wherever the listener stands.
            this.looping = true;
            this.delay = 0;
            this.volume = 1.0f;
            this.pitch = 1.0f;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
        }

        private void stopTrack() {
            this.stop();
        }

        @Override
        public void tick() {
            // Keep the sound instance alive until SoundManager stops it.
        }
    }
}
