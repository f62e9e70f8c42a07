package net.minecraftforge.client.event;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's AddGuiOverlayLayersEvent: mods add HUD layers to the Gui's layered draw. */
public final class AddGuiOverlayLayersEvent {
   public static final EventBus<AddGuiOverlayLayersEvent> BUS = new EventBus<>();
   private final LayeredDraw layeredDraw;

   public AddGuiOverlayLayersEvent(LayeredDraw layeredDraw) {
      this.layeredDraw = layeredDraw;
   }

   public LayeredDraw getLayeredDraw() {
      return layeredDraw;
   }
}
