package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Forge's SimpleChannel. Client and server share this process: a message is encoded into a
 * FriendlyByteBuf (message id first), its bytes are read back on the receiving side, decoded and handed to its
 * handler at once; work the handler enqueues runs on that side's main thread.
 */
public final class SimpleChannel {
   private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
   private final Identifier name;
   private final Map<Class<?>, MessageType<?>> byClass = new HashMap<>();
   private final Map<Integer, MessageType<?>> byId = new HashMap<>();

   SimpleChannel(Identifier name) {
      this.name = name;
   }

   public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
      return new MessageBuilder<>(type, id, direction);
   }

   public void send(Object message, PacketDistributor.PacketTarget target) {
      MessageType<?> type = byClass.get(message.getClass());
      if (type == null) {
         throw new IllegalArgumentException("Channel " + name + " has no message " + message.getClass().getName());
      }
      if (type.direction != target.direction()) {
         throw new IllegalStateException(message.getClass().getSimpleName() + " is " + type.direction
               + ", cannot be sent " + target.direction());
      }
      CustomPayloadEvent.Context context = target.direction() == NetworkDirection.PLAY_TO_CLIENT
            ? toClient((ServerPlayer) target.target())
            : toServer();
      // A client-bound message for any player but the local one, or any message with no server or
      // no local player, is dropped silently, where Forge would send it over the network.
      if (context == null) {
         return;
      }
      FriendlyByteBuf out = new FriendlyByteBuf();
      out.writeVarInt(type.id);
      encode(type, message, out);
      receive(new FriendlyByteBuf(out.toByteArray()), context);
   }

   /** The receiving client is the one bound to this player; no client is connected as anyone else. */
   private static CustomPayloadEvent.Context toClient(ServerPlayer player) {
      Minecraft client = Minecraft.getInstance();
      LocalPlayer local = client.player;
      if (local == null || !local.getUUID().equals(player.getUUID())) {
         return null;
      }
      return new CustomPayloadEvent.Context(null, client::execute);
   }

   private static CustomPayloadEvent.Context toServer() {
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      LocalPlayer local = Minecraft.getInstance().player;
      if (server == null || local == null) {
         return null;
      }
      return new CustomPayloadEvent.Context(server.getPlayerList().getPlayer(local.getUUID()), server::execute);
   }

   @SuppressWarnings("unchecked")
   private static <M> void encode(MessageType<M> type, Object message, FriendlyByteBuf buf) {
      type.encoder.accept((M) message, buf);
   }

   private void receive(FriendlyByteBuf buf, CustomPayloadEvent.Context context) {
      MessageType<?> type = byId.get(buf.readVarInt());
      handle(type, buf, context);
      if (buf.readableBytes() > 0) {
         LOGGER.warn("Channel {}: {} left {} bytes unread", name, type.type.getSimpleName(), buf.readableBytes());
      }
      if (!context.getPacketHandled()) {
         LOGGER.warn("Channel {}: message {} was not marked handled", name, type.type.getSimpleName());
      }
   }

   private static <M> void handle(MessageType<M> type, FriendlyByteBuf buf, CustomPayloadEvent.Context context) {
      M message = type.decoder.apply(buf);
      type.handler.accept(message, context);
   }

   private record MessageType<M>(Class<M> type, int id, NetworkDirection direction,
         BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
         BiConsumer<M, CustomPayloadEvent.Context> handler) {
   }

   /** Declares one message type of this channel. */
   public final class MessageBuilder<M> {
      private final Class<M> type;
      private final int id;
      private final NetworkDirection direction;
      private BiConsumer<M, FriendlyByteBuf> encoder;
      private Function<FriendlyByteBuf, M> decoder;
      private BiConsumer<M, CustomPayloadEvent.Context> handler;

      private MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
         this.type = type;
         this.id = id;
         this.direction = direction;
      }

      public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
         this.encoder = encoder;
         return this;
      }

      public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
         this.decoder = decoder;
         return this;
      }

      /** The handler runs when the message arrives; work it enqueues runs on the receiving side's main thread. */
      public MessageBuilder<M> consumerMainThread(BiConsumer<M, CustomPayloadEvent.Context> handler) {
         // Stores the handler as is, so it runs at once on the sending thread and must mark the
         // message handled itself; Forge's consumerMainThread runs it on the receiving main thread
         // and marks it handled.
         this.handler = handler;
         return this;
      }

      public void add() {
         if (byId.containsKey(id) || byClass.containsKey(type)) {
            throw new IllegalStateException("Channel " + name + ": duplicate message " + id + " " + type.getName());
         }
         MessageType<M> messageType = new MessageType<>(type, id, direction, encoder, decoder, handler);
         byClass.put(type, messageType);
         byId.put(id, messageType);
      }
   }
}
