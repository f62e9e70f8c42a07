// Stand-in for Minecraft's SoundManager: plays (prints) sounds and keeps those still playing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;

public final class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** Posts PlaySoundEvent (a listener may replace the sound or set it to null), then plays the result. */
    public void play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        PlaySoundEvent.BUS.post(event);
        SoundInstance result = event.getSound();
        if (result == null) {
            return;
        }
        host.Console.out("sound", result.getIdentifier().toString());
        playing.add(result);
    }

    /** Stops playing sounds matching the id and source; null matches any. */
    public void stop(Identifier id, SoundSource source) {
        Iterator<SoundInstance> it = playing.iterator();
        while (it.hasNext()) {
            SoundInstance sound = it.next();
            if ((id == null || id.equals(sound.getIdentifier())) && (source == null || source == sound.getSource())) {
                it.remove();
                host.Console.out("sound", "stop " + sound.getIdentifier());
            }
        }
    }

    // ---- Host extra (stand-in only) ----

    /** Host: sounds are one-shot; those started during a client tick have finished by its end. */
    public void tick() {
        playing.clear();
    }
}
