package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Forge's ServerLifecycleHooks: the running server, set by the server stand-in. */
public final class ServerLifecycleHooks {
   private static volatile MinecraftServer currentServer;

   private ServerLifecycleHooks() {
   }

   public static MinecraftServer getCurrentServer() {
      return currentServer;
   }

   /** Stand-in extra: called by MinecraftServer.start() (and with null on stop). */
   public static void setCurrentServer(MinecraftServer server) {
      currentServer = server;
   }
}
