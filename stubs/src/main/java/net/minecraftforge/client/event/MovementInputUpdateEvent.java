package net.minecraftforge.client.event;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's MovementInputUpdateEvent: listeners may change the player's movement input. */
public final class MovementInputUpdateEvent {
   public static final EventBus<MovementInputUpdateEvent> BUS = new EventBus<>();
   private final ClientInput input;

   /** The player is accepted as Forge's event carries it; the mod only reads the input. */
   public MovementInputUpdateEvent(LocalPlayer player, ClientInput input) {
      this.input = input;
   }

   public ClientInput getInput() {
      return input;
   }
}
