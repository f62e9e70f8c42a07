// Stand-in for Minecraft's ClientPacketListener: commands typed by the local player run on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ClientPacketListener {
    private final LocalPlayer player;

    public ClientPacketListener(LocalPlayer player) {
        this.player = player;
    }

    /** Runs the command (without its leading slash) as the matching server player. */
    public void sendCommand(String command) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer serverPlayer = player.serverPlayer();
        // Silently dropped here; Minecraft sends the command packet regardless.
        if (server == null || serverPlayer == null) {
            return;
        }
        server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), command);
    }
}
