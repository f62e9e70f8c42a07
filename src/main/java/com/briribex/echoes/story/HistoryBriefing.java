/*
 * Reads a fixed series of translated history lines to each player, spaced out over server ticks,
 * and only once per player. schedule adds an entry to a shared static queue unless the player's
 * persistent done flag is set. Each server tick, tick counts down an entry's cooldown, sends the
 * next line, and then waits GAP_TICKS. For example, the first line goes out on the 11th tick and
 * each later one 56 ticks after the previous one. After LINE_COUNT lines the flag is stored.
 * Logging out or stopping the server drops queued entries.
 */
package com.briribex.echoes.story;

import com.briribex.echoes.Compat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/** Sends the history lines to a player one at a time, once per player. */
public final class HistoryBriefing {

    private static final String DONE_TAG = "RewrittenHistoryBriefingDone";
    private static final int GAP_TICKS = 55; // ~2.75s between lines
    private static final int LINE_COUNT = 7;

    private static final List<Pending> PENDING = new ArrayList<>();

    private HistoryBriefing() {
    }

    private static final class Pending {
        final UUID playerId;
        int line;
        int cooldown;

        Pending(UUID playerId) {
            this.playerId = playerId;
            this.line = 0;
            // Counted down one per tick, so the first line is sent on the 11th tick after
            // scheduling.
            this.cooldown = 10; // short delay before the first line
        }
    }

    /** Queues the history lines for {@code player}; safe to call twice. */
    public static void schedule(ServerPlayer player) {
        if (player.getPersistentData().getBooleanOr(DONE_TAG, false)) {
            return;
        }
        PENDING.removeIf(p -> p.playerId.equals(player.getUUID()));
        PENDING.add(new Pending(player.getUUID()));
    }

    /** Server tick hook: sends one line every {@code GAP_TICKS}. */
    public static void tick(MinecraftServer server) {
        if (PENDING.isEmpty()) {
            return;
        }
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (p.cooldown > 0) {
                p.cooldown--;
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(p.playerId);
            // An offline player's entry is removed without setting the done flag, so a later
            // schedule can queue them again.
            if (player == null) {
                it.remove();
                continue;
            }
            if (player.getPersistentData().getBooleanOr(DONE_TAG, false)) {
                it.remove();
                continue;
            }
            String key = keyForLine(p.line);
            // Only reached if LINE_COUNT exceeds the keys keyForLine knows; the briefing is then
            // treated as finished.
            if (key == null) {
                markDone(player);
                it.remove();
                continue;
            }
            Compat.tell(player, Component.translatable(key), false);
            p.line++;
            if (p.line >= LINE_COUNT) {
                markDone(player);
                it.remove();
            } else {
                // The countdown runs 55 ticks and the line is sent on the next tick, so lines are
                // 56 ticks apart.
                p.cooldown = GAP_TICKS;
            }
        }
    }

    /**
     * Maps line indices 0 to 6 to translation keys, and any other index to null.
     */
    private static String keyForLine(int line) {
        return switch (line) {
            case 0 -> "message.rewritten.history.1";
            case 1 -> "message.rewritten.history.2";
            case 2 -> "message.rewritten.history.3";
            case 3 -> "message.rewritten.history.3b";
            case 4 -> "message.rewritten.history.eye";
            case 5 -> "message.rewritten.history.4";
            case 6 -> "message.rewritten.history.5";
            default -> null;
        };
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PENDING.removeIf(p -> p.playerId.equals(player.getUUID()));
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        // The queue is static, so it is emptied here rather than carried into the next server run.
        PENDING.clear();
    }

    private static void markDone(ServerPlayer player) {
        player.getPersistentData().putBoolean(DONE_TAG, true);
    }
}
