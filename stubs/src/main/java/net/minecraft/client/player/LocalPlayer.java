// Stand-in for Minecraft's LocalPlayer: the client side of the logged-in player (not a Player here).
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class LocalPlayer {
    private final UUID uuid;
    public final ClientPacketListener connection;
    /** The movement input of the last client tick, after MovementInputUpdateEvent listeners changed it. */
    public ClientInput input = new ClientInput();

    public LocalPlayer(UUID uuid) {
        this.uuid = uuid;
        this.connection = new ClientPacketListener(this);
    }

    public UUID getUUID() {
        return uuid;
    }

    // ---- Host extra (stand-in only) ----

    /** Host: the server player with this player's UUID, or null when it is not logged in. */
    public ServerPlayer serverPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getPlayerList().getPlayer(uuid);
    }
}
