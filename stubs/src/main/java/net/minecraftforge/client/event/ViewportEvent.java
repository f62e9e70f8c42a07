package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's ViewportEvent. */
public final class ViewportEvent {
   private ViewportEvent() {
   }

   /** The camera angles about to be used; listeners may change them. */
   public static final class ComputeCameraAngles {
      public static final EventBus<ComputeCameraAngles> BUS = new EventBus<>();
      private float yaw;
      private float pitch;
      private float roll;

      /** Camera and partial tick are accepted as Forge's event carries them; the mod only reads the angles. */
      public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch, float roll) {
         this.yaw = yaw;
         this.pitch = pitch;
         this.roll = roll;
      }

      public float getYaw() {
         return yaw;
      }

      public void setYaw(float yaw) {
         this.yaw = yaw;
      }

      public float getPitch() {
         return pitch;
      }

      public void setPitch(float pitch) {
         this.pitch = pitch;
      }

      public float getRoll() {
         return roll;
      }

      public void setRoll(float roll) {
         this.roll = roll;
      }
   }
}
