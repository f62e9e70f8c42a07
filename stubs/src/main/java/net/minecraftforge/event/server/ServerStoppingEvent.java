package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's ServerStoppingEvent: posted when the server begins to stop, before saving. */
public final class ServerStoppingEvent {
   public static final EventBus<ServerStoppingEvent> BUS = new EventBus<>();
}
