// Stand-in for Minecraft's SoundManager: plays (prints) sounds and keeps those still playing.
package net.minecraft.client.sounds;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;

public final class SoundManager {
    /** How long a music track plays, in client ticks (about three minutes); other sounds are one-shot. */
    private static final int MUSIC_TICKS = 3600;

    /** Sounds still playing, with the client ticks they have left. */
    private final Map<SoundInstance, Integer> playing = new LinkedHashMap<>();

    /** Posts PlaySoundEvent (a listener may replace the sound or set it to null), then plays the result. */
    public void play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        PlaySoundEvent.BUS.post(event);
        SoundInstance result = event.getSound();
        if (result == null) {
            return;
        }
        host.Console.out("sound", result.getIdentifier() + (result.isRelative() ? ""
                : " at " + block(result.getX()) + " " + block(result.getY()) + " " + block(result.getZ())));
        playing.put(result, result.getSource() == SoundSource.MUSIC ? MUSIC_TICKS : 0);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.containsKey(sound);
    }

    /** Stops playing sounds matching the id and source; null matches any. */
    public void stop(Identifier id, SoundSource source) {
        Iterator<SoundInstance> it = playing.keySet().iterator();
        while (it.hasNext()) {
            SoundInstance sound = it.next();
            if ((id == null || id.equals(sound.getIdentifier())) && (source == null || source == sound.getSource())) {
                it.remove();
                host.Console.out("sound", "stop " + sound.getIdentifier());
            }
        }
    }

    private static int block(double coordinate) {
        return (int) Math.floor(coordinate);
    }

    // ---- Host extras (stand-in only) ----

    /** Host: one client tick: one-shot sounds started during it have finished; music plays on to the end of its track. */
    public void tick() {
        playing.replaceAll((sound, left) -> left - 1);
        playing.values().removeIf(left -> left < 0);
    }

    /** Host: stops every sound at once, as when leaving a world. */
    public void stopAll() {
        playing.clear();
    }
}
