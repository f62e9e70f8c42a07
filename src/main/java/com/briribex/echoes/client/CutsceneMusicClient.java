/*
 * Keeps music silent while CutsceneSkipClient reports a cutscene or the credits screen. Each
 * client tick stops the music manager and any playing music-category sounds, and each sound about
 * to start is dropped if its source is music. register hooks both listeners.
 */
package com.briribex.echoes.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;

/** Mutes background music while intro or epilogue is playing. */
public final class CutsceneMusicClient {
    private CutsceneMusicClient() {}

    public static void register() {
        TickEvent.ClientTickEvent.Post.BUS.addListener(CutsceneMusicClient::onClientTick);
        PlaySoundEvent.BUS.addListener(CutsceneMusicClient::onPlaySound);
    }

    /**
     * Both stops run on every active tick, so music that started before the cutscene began is cut
     * within one tick.
     */
    private static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        boolean active = CutsceneSkipClient.anyCutsceneActive();
        Minecraft client = Minecraft.getInstance();
        if (active) {
            client.getMusicManager().stopPlaying();
            client.getSoundManager().stop(null, SoundSource.MUSIC);
        }
    }

    private static void onPlaySound(PlaySoundEvent event) {
        if (!CutsceneSkipClient.anyCutsceneActive()) {
            return;
        }
        SoundInstance sound = event.getSound();
        if (sound != null && sound.getSource() == SoundSource.MUSIC) {
            // Setting the sound to null cancels it; non-music sounds pass through untouched.
            event.setSound(null);
        }
    }
}
