package com.briribex.echoes.block;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-memory pulse timers for Echo Relays, keyed by dimension and packed position. The ticker counts
 * them down and notifies neighbours the moment they expire. Not persisted.
 */
public final class EchoRelayPulses {

    private static final Map<String, Integer> PULSES = new HashMap<>();

    private EchoRelayPulses() {}

    private static String key(ServerLevel level, BlockPos pos) {
        return level.dimension().identifier() + "|" + pos.asLong();
    }

    /** Start or refresh a pulse. */
    public static void schedule(ServerLevel level, BlockPos pos, int ticks) {
        // A refresh overwrites the remaining count rather than adding to it.
        PULSES.put(key(level, pos), ticks);
        level.scheduleTick(pos, ModBlocks.ECHO_RELAY.get(), 1);
    }

    public static boolean isPowered(ServerLevel level, BlockPos pos) {
        Integer left = PULSES.get(key(level, pos));
        // A missing or non-positive count means the relay is unpowered.
        return left != null && left > 0;
    }

    /** Count down every armed relay in {@code level}. */
    public static void tickAll(ServerLevel level) {
        // The trailing "|" stops one dimension id from matching another that merely begins with
        // the same text.
        String dim = level.dimension().identifier() + "|";
        Iterator<Map.Entry<String, Integer>> it = PULSES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> e = it.next();
            if (!e.getKey().startsWith(dim)) continue;
            // A pulse scheduled with 1 tick, or with 0 or fewer, expires on the first pass.
            int next = e.getValue() - 1;
            if (next <= 0) {
                // Removing through the iterator avoids ConcurrentModificationException.
                it.remove();
                long packed = Long.parseLong(e.getKey().substring(dim.length()));
                BlockPos pos = BlockPos.of(packed);
                // Pulse ended: notify neighbours so they see the signal drop.
                level.updateNeighborsAt(pos, ModBlocks.ECHO_RELAY.get());
            } else {
                e.setValue(next);
            }
        }
    }
}
