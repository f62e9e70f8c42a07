package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Forge's PacketDistributor: where a channel message goes. */
public final class PacketDistributor<T> {
   /** To the client of one player. */
   public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT);
   /** From the client to the server. */
   public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER);

   private final NetworkDirection direction;

   private PacketDistributor(NetworkDirection direction) {
      this.direction = direction;
   }

   public PacketTarget with(T target) {
      return new PacketTarget(direction, target);
   }

   public PacketTarget noArg() {
      return new PacketTarget(direction, null);
   }

   /** A direction and, for PLAYER, the receiving player. */
   public record PacketTarget(NetworkDirection direction, Object target) {
   }
}
