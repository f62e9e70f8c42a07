/*
 * Lowers the music volume while the mod's narrator voice lines play. onPlaySound picks out VOICE
 * sounds in the rewritten namespace whose path starts with "archivist." and passes a per-line tick
 * count to duckFor. duckFor saves the music volume on the first duck and sets it to 40% of that.
 * onClientTick reapplies the lowered volume each tick until the count runs out, then restores the
 * saved volume.
 */
package com.briribex.echoes.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;

public final class NarrationDuckClient {
    private static final double DUCK_FACTOR = 0.40D;
    private static int duckTicksRemaining;
    /**
     * -1 marks that no original volume is stored.
     */
    private static double savedMusicVolume = -1.0D;
    private static boolean ducking;

    private NarrationDuckClient() {
    }

    public static void register() {
        PlaySoundEvent.BUS.addListener(NarrationDuckClient::onPlaySound);
        TickEvent.ClientTickEvent.Post.BUS.addListener(NarrationDuckClient::onClientTick);
    }

    private static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || sound.getSource() != SoundSource.VOICE) {
            return;
        }
        Identifier id = sound.getIdentifier();
        if (id == null || !"rewritten".equals(id.getNamespace())) {
            return;
        }
        String path = id.getPath();
        if (!path.startsWith("archivist.")) {
            return;
        }
        duckFor(ticksFor(path));
    }

    private static int ticksFor(String path) {
        return switch (path) {
            // Per-line durations in ticks; any other archivist line gets 45.
            case "archivist.boss_intro_1" -> 60;
            case "archivist.boss_intro_2" -> 35;
            case "archivist.boss_intro_3" -> 25;
            case "archivist.opening_preserve" -> 65;
            default -> 45;
        };
    }

    public static void duckFor(int ticks) {
        if (ticks <= 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The volume is saved only when not already ducking, so overlapping lines never save an
        // already lowered volume as the original.
        if (!ducking) {
            savedMusicVolume = mc.options.getSoundSourceVolume(SoundSource.MUSIC);
            ducking = true;
        }
        applyDuckedVolume(mc);
        // Taking the maximum keeps a shorter new line from cutting an earlier longer duck short;
        // with 60 ticks left, a new 35-tick line leaves it at 60.
        duckTicksRemaining = Math.max(duckTicksRemaining, ticks);
    }

    private static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        if (!ducking) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (duckTicksRemaining > 0) {
            duckTicksRemaining--;
            applyDuckedVolume(mc);
            return;
        }
        restore(mc);
    }

    private static void applyDuckedVolume(Minecraft mc) {
        // With 0.8 saved, music is set to 0.32. The current option value is used only when nothing
        // has been saved.
        double base = savedMusicVolume >= 0.0D ? savedMusicVolume : mc.options.getSoundSourceVolume(SoundSource.MUSIC);
        setMusicVolume(mc, Math.max(0.0D, base * DUCK_FACTOR));
    }

    /**
     * Clears the saved value and counters so the next duck saves a fresh original.
     */
    private static void restore(Minecraft mc) {
        if (savedMusicVolume >= 0.0D) {
            setMusicVolume(mc, savedMusicVolume);
        }
        savedMusicVolume = -1.0D;
        ducking = false;
        duckTicksRemaining = 0;
    }

    private static void setMusicVolume(Minecraft mc, double volume) {
        mc.options.getSoundSourceOptionInstance(SoundSource.MUSIC).set(volume);
    }
}
