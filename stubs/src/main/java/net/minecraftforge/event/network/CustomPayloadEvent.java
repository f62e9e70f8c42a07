package net.minecraftforge.event.network;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Forge's CustomPayloadEvent: only its handler Context. */
public final class CustomPayloadEvent {
   private CustomPayloadEvent() {
   }

   /** The context a channel message handler runs with. */
   public static final class Context {
      private final ServerPlayer sender;
      private final Consumer<Runnable> mainThread;
      private boolean packetHandled;

      /** Stand-in extra: sender is null on the client; mainThread runs work on the receiving side's main thread. */
      public Context(ServerPlayer sender, Consumer<Runnable> mainThread) {
         this.sender = sender;
         this.mainThread = mainThread;
      }

      public ServerPlayer getSender() {
         return sender;
      }

      /**
       * This stub returns nothing here, unlike Forge, whose enqueueWork returns a
       * CompletableFuture.
       */
      public void enqueueWork(Runnable work) {
         mainThread.accept(work);
      }

      public void setPacketHandled(boolean handled) {
         packetHandled = handled;
      }

      /** Stand-in extra: whether the handler marked the message handled. */
      public boolean getPacketHandled() {
         return packetHandled;
      }
   }
}
