// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final ServerPlayer player;
    private final ServerLevel level;
    private final String textName;

    private CommandSourceStack(ServerPlayer player, ServerLevel level, String textName) {
        this.player = player;
        this.level = level;
        this.textName = textName;
    }

    /** Stand-in factory: a command source for a player, in the level the player is in now. */
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player, (ServerLevel) player.level(), player.getName().getString());
    }

    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public ServerLevel getLevel() { return level; }

    public boolean hasPermission(int level) {
        return player != null && player.hasPermissions(level);
    }

    /**
     * allowLogging is ignored and the message is always printed; Minecraft's version checks
     * whether the source accepts feedback and, when logging is allowed, also tells operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        host.Console.out("chat", textName + ": " + message.get().getString());
    }

    public void sendFailure(Component message) {
        host.Console.out("error", textName + ": " + message.getString());
    }
}
