package net.minecraftforge.client.event;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/** Stand-in for Forge's RenderAvatarEvent. */
public final class RenderAvatarEvent {
   private RenderAvatarEvent() {
   }

   /** Before an avatar is drawn; listeners may change its render state, or cancel the drawing. */
   public static final class Pre {
      public static final CancellableEventBus<Pre> BUS = new CancellableEventBus<>();
      private final AvatarRenderState state;

      public Pre(AvatarRenderState state) {
         this.state = state;
      }

      public AvatarRenderState getState() {
         return state;
      }
   }
}
