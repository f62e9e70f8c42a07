package com.briribex.echoes.network;

import com.briribex.echoes.client.DungeonDeathScreenOpener;
import com.briribex.echoes.client.EndingCutsceneClient;
import com.briribex.echoes.client.EndingScreenOpener;
import com.briribex.echoes.client.OpeningCutsceneClient;
import com.briribex.echoes.cutscene.EndingCue;
import com.briribex.echoes.cutscene.EndingCutscene;
import com.briribex.echoes.cutscene.GreatRewriteCutscene;
import com.briribex.echoes.cutscene.MemoryReunionCutscene;
import com.briribex.echoes.cutscene.OpeningCue;
import com.briribex.echoes.cutscene.OpeningCutscene;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class ModNetworking {
    private static final int PROTOCOL = 5;

    public static final SimpleChannel CHANNEL = ChannelBuilder
            .named(Identifier.fromNamespaceAndPath("rewritten", "main"))
            .networkProtocolVersion(PROTOCOL)
            .acceptedVersions((status, version) -> true)
            .simpleChannel();

    private static int id = 0;

    private ModNetworking() {
    }

    public static void register() {
        CHANNEL.messageBuilder(OpenEndingMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenEndingMessage::encode)
                .decoder(OpenEndingMessage::decode)
                .consumerMainThread(OpenEndingMessage::handle)
                .add();
        CHANNEL.messageBuilder(OpenDungeonDeathMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenDungeonDeathMessage::encode)
                .decoder(OpenDungeonDeathMessage::decode)
                .consumerMainThread(OpenDungeonDeathMessage::handle)
                .add();
        CHANNEL.messageBuilder(StartOpeningCutsceneMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StartOpeningCutsceneMessage::encode)
                .decoder(StartOpeningCutsceneMessage::decode)
                .consumerMainThread(StartOpeningCutsceneMessage::handle)
                .add();
        CHANNEL.messageBuilder(OpeningCutsceneCueMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpeningCutsceneCueMessage::encode)
                .decoder(OpeningCutsceneCueMessage::decode)
                .consumerMainThread(OpeningCutsceneCueMessage::handle)
                .add();
        CHANNEL.messageBuilder(EndOpeningCutsceneMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EndOpeningCutsceneMessage::encode)
                .decoder(EndOpeningCutsceneMessage::decode)
                .consumerMainThread(EndOpeningCutsceneMessage::handle)
                .add();
        CHANNEL.messageBuilder(StartEndingCutsceneMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StartEndingCutsceneMessage::encode)
                .decoder(StartEndingCutsceneMessage::decode)
                .consumerMainThread(StartEndingCutsceneMessage::handle)
                .add();
        CHANNEL.messageBuilder(EndingCutsceneCueMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EndingCutsceneCueMessage::encode)
                .decoder(EndingCutsceneCueMessage::decode)
                .consumerMainThread(EndingCutsceneCueMessage::handle)
                .add();
        CHANNEL.messageBuilder(EndEndingCutsceneMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EndEndingCutsceneMessage::encode)
                .decoder(EndEndingCutsceneMessage::decode)
                .consumerMainThread(EndEndingCutsceneMessage::handle)
                .add();
        CHANNEL.messageBuilder(OpenEndingCreditsMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenEndingCreditsMessage::encode)
                .decoder(OpenEndingCreditsMessage::decode)
                .consumerMainThread(OpenEndingCreditsMessage::handle)
                .add();
        CHANNEL.messageBuilder(SkipCutsceneMessage.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SkipCutsceneMessage::encode)
                .decoder(SkipCutsceneMessage::decode)
                .consumerMainThread(SkipCutsceneMessage::handle)
                .add();
    }

    public static void openEnding(ServerPlayer player) {
        EndingCutscene.offerChoice(player);
        CHANNEL.send(new OpenEndingMessage(), PacketDistributor.PLAYER.with(player));
    }

    public static void openDungeonDeath(ServerPlayer player) {
        CHANNEL.send(new OpenDungeonDeathMessage(), PacketDistributor.PLAYER.with(player));
    }

    public static void startOpeningCutscene(ServerPlayer player) {
        CHANNEL.send(new StartOpeningCutsceneMessage(), PacketDistributor.PLAYER.with(player));
    }

    public static void openingCue(ServerPlayer player, OpeningCue cue, int data) {
        CHANNEL.send(new OpeningCutsceneCueMessage(cue.ordinal(), data),
                PacketDistributor.PLAYER.with(player));
    }

    public static void endOpeningCutscene(ServerPlayer player) {
        CHANNEL.send(new EndOpeningCutsceneMessage(), PacketDistributor.PLAYER.with(player));
    }

    public static void startEndingCutscene(ServerPlayer player) {
        CHANNEL.send(new StartEndingCutsceneMessage(), PacketDistributor.PLAYER.with(player));
    }

    public static void endingCue(ServerPlayer player, EndingCue cue, int data) {
        CHANNEL.send(new EndingCutsceneCueMessage(cue.ordinal(), data), PacketDistributor.PLAYER.with(player));
    }

    public static void endEndingCutscene(ServerPlayer player) {
        CHANNEL.send(new EndEndingCutsceneMessage(), PacketDistributor.PLAYER.with(player));
    }

    public static void openEndingCredits(ServerPlayer player) {
        CHANNEL.send(new OpenEndingCreditsMessage(), PacketDistributor.PLAYER.with(player));
    }

    public static void requestSkipCutscene() {
        CHANNEL.send(new SkipCutsceneMessage(), PacketDistributor.SERVER.noArg());
    }

    public record OpenEndingMessage() {
        public static void encode(OpenEndingMessage msg, FriendlyByteBuf buf) {
        }

        public static OpenEndingMessage decode(FriendlyByteBuf buf) {
            return new OpenEndingMessage();
        }

        public static void handle(OpenEndingMessage msg, CustomPayloadEvent.Context ctx) {
            ctx.enqueueWork(EndingScreenOpener::openLocal);
            ctx.setPacketHandled(true);
        }
    }

    public record OpenDungeonDeathMessage() {
        public static void encode(OpenDungeonDeathMessage msg, FriendlyByteBuf buf) {
        }

        public static OpenDungeonDeathMessage decode(FriendlyByteBuf buf) {
            return new OpenDungeonDeathMessage();
        }

        public static void handle(OpenDungeonDeathMessage msg, CustomPayloadEvent.Context ctx) {
            ctx.enqueueWork(DungeonDeathScreenOpener::openLocal);
            ctx.setPacketHandled(true);
        }
    }

    public record StartOpeningCutsceneMessage() {
        public static void encode(StartOpeningCutsceneMessage msg, FriendlyByteBuf buf) {
        }

        public static StartOpeningCutsceneMessage decode(FriendlyByteBuf buf) {
            return new StartOpeningCutsceneMessage();
        }

        public static void handle(StartOpeningCutsceneMessage msg, CustomPayloadEvent.Context ctx) {
            ctx.enqueueWork(OpeningCutsceneClient::start);
            ctx.setPacketHandled(true);
        }
    }

    public record OpeningCutsceneCueMessage(int cueOrdinal, int data) {
        public static void encode(OpeningCutsceneCueMessage msg, FriendlyByteBuf buf) {
            buf.writeVarInt(msg.cueOrdinal);
            buf.writeVarInt(msg.data);
        }

        public static OpeningCutsceneCueMessage decode(FriendlyByteBuf buf) {
            return new OpeningCutsceneCueMessage(buf.readVarInt(), buf.readVarInt());
        }

        public static void handle(OpeningCutsceneCueMessage msg, CustomPayloadEvent.Context ctx) {
            ctx.enqueueWork(() -> {
                OpeningCue[] values = OpeningCue.values();
                if (msg.cueOrdinal >= 0 && msg.cueOrdinal < values.length) {
                    OpeningCutsceneClient.handleCue(values[msg.cueOrdinal], msg.data);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record EndOpeningCutsceneMessage() {
        public static void encode(EndOpeningCutsceneMessage msg, FriendlyByteBuf buf) {
        }

        public static EndOpeningCutsceneMessage decode(FriendlyByteBuf buf) {
            return new EndOpeningCutsceneMessage();
        }

        public static void handle(EndOpeningCutsceneMessage msg, CustomPayloadEvent.Context ctx) {
            ctx.enqueueWork(OpeningCutsceneClient::end);
            ctx.setPacketHandled(true);
        }
    }

    public record StartEndingCutsceneMessage() {
        public static void encode(StartEndingCutsceneMessage msg, FriendlyByteBuf buf) {
        }

        public static StartEndingCutsceneMessage decode(FriendlyByteBuf buf) {
            return new StartEndingCutsceneMessage();
        }

        public static void handle(StartEndingCutsceneMessage msg, CustomPayloadEvent.Context ctx) {
            ctx.enqueueWork(EndingCutsceneClient::start);
            ctx.setPacketHandled(true);
        }
    }

    public record EndingCutsceneCueMessage(int cueOrdinal, int data) {
        public static void encode(EndingCutsceneCueMessage msg, FriendlyByteBuf buf) {
            buf.writeVarInt(msg.cueOrdinal);
            buf.writeVarInt(msg.data);
        }

        public static EndingCutsceneCueMessage decode(FriendlyByteBuf buf) {
            return new EndingCutsceneCueMessage(buf.readVarInt(), buf.readVarInt());
        }

        public static void handle(EndingCutsceneCueMessage msg, CustomPayloadEvent.Context ctx) {
            ctx.enqueueWork(() -> {
                EndingCue[] values = EndingCue.values();
                if (msg.cueOrdinal >= 0 && msg.cueOrdinal < values.length) {
                    EndingCutsceneClient.handleCue(values[msg.cueOrdinal], msg.data);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    public record EndEndingCutsceneMessage() {
        public static void encode(EndEndingCutsceneMessage msg, FriendlyByteBuf buf) {
        }

        public static EndEndingCutsceneMessage decode(FriendlyByteBuf buf) {
            return new EndEndingCutsceneMessage();
        }

        public static void handle(EndEndingCutsceneMessage msg, CustomPayloadEvent.Context ctx) {
            ctx.enqueueWork(EndingCutsceneClient::end);
            ctx.setPacketHandled(true);
        }
    }

    public record OpenEndingCreditsMessage() {
        public static void encode(OpenEndingCreditsMessage msg, FriendlyByteBuf buf) {
        }

        public static OpenEndingCreditsMessage decode(FriendlyByteBuf buf) {
            return new OpenEndingCreditsMessage();
        }

        public static void handle(OpenEndingCreditsMessage msg, CustomPayloadEvent.Context ctx) {
            ctx.enqueueWork(() -> EndingCutsceneClient.handleCue(EndingCue.CREDITS, 0));
            ctx.setPacketHandled(true);
        }
    }

    public record SkipCutsceneMessage() {
        public static void encode(SkipCutsceneMessage msg, FriendlyByteBuf buf) {
        }

        public static SkipCutsceneMessage decode(FriendlyByteBuf buf) {
            return new SkipCutsceneMessage();
        }

        public static void handle(SkipCutsceneMessage msg, CustomPayloadEvent.Context ctx) {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                ctx.setPacketHandled(true);
                return;
            }
            ctx.enqueueWork(() -> {
                if (MemoryReunionCutscene.isActive(player.getUUID())) {
                    MemoryReunionCutscene.skip(player);
                } else if (EndingCutscene.isActive(player.getUUID())) {
                    EndingCutscene.skip(player);
                } else if (OpeningCutscene.isActive(player.getUUID())) {
                    OpeningCutscene.skip(player);
                } else if (GreatRewriteCutscene.isWatching(player.getUUID())) {
                    GreatRewriteCutscene.skip();
                }
            });
            ctx.setPacketHandled(true);
        }
    }
}
