package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's PlaySoundEvent: listeners may replace the sound, or set null to mute it. */
public final class PlaySoundEvent {
   public static final EventBus<PlaySoundEvent> BUS = new EventBus<>();
   private SoundInstance sound;

   public PlaySoundEvent(SoundInstance sound) {
      this.sound = sound;
   }

   public SoundInstance getSound() {
      return sound;
   }

   public void setSound(SoundInstance sound) {
      this.sound = sound;
   }
}
