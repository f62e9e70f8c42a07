/*
 * Keeps a short trail of positions for each player and turns it into the path an echo walks.
 * tickPlayer must run every tick to fill the trail; snapshotPath copies it, or substitutes a small
 * loop when the player barely moved. State lives in static maps keyed by player UUID.
 */
package com.briribex.echoes.echo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Records recent player positions for movement echoes. */
public final class EchoMovementBuffer {
    /**
     * Sampling every 4th tick with at most 25 samples keeps roughly the last 100 ticks of
     * movement.
     */
    private static final int SAMPLE_EVERY = 4;
    private static final int MAX_SAMPLES = 25;

    private static final Map<UUID, Deque<BlockPos>> BUFFERS = new HashMap<>();
    private static final Map<UUID, Integer> TICK = new HashMap<>();

    private EchoMovementBuffer() {
    }

    public static void tickPlayer(ServerPlayer player) {
        // The per-player counter increases by one on each call, so samples are taken on calls 4,
        // 8, 12 and so on.
        int t = TICK.merge(player.getUUID(), 1, Integer::sum);
        if (t % SAMPLE_EVERY != 0) {
            return;
        }
        Deque<BlockPos> buf = BUFFERS.computeIfAbsent(player.getUUID(), u -> new ArrayDeque<>());
        buf.addLast(player.blockPosition().immutable());
        // Oldest samples are dropped first, so the trail stays in time order.
        while (buf.size() > MAX_SAMPLES) {
            buf.removeFirst();
        }
    }

    public static List<BlockPos> snapshotPath(ServerPlayer player) {
        Deque<BlockPos> buf = BUFFERS.get(player.getUUID());
        List<BlockPos> path = new ArrayList<>();
        if (buf != null && !buf.isEmpty()) {
            path.addAll(buf);
        }
        // With no samples yet, the player's current position stands in as a one-point path.
        if (path.isEmpty()) {
            path.add(player.blockPosition().immutable());
        }
        if (isMostlyStill(path)) {
            return synthesizeWander(path.get(path.size() - 1));
        }
        // Only the newest 20 samples are kept, e.g. a full 25-sample trail keeps samples 6 to 25.
        if (path.size() > 20) {
            path = new ArrayList<>(path.subList(path.size() - 20, path.size()));
        }
        return path;
    }

    /**
     * Counts points more than one block (Manhattan) from the first; fewer than 3 such points, or
     * fewer than 3 points at all, counts as still.
     */
    private static boolean isMostlyStill(List<BlockPos> path) {
        if (path.size() < 3) {
            return true;
        }
        BlockPos first = path.get(0);
        int moved = 0;
        for (BlockPos p : path) {
            if (p.distManhattan(first) > 1) {
                moved++;
            }
        }
        return moved < 3;
    }

    /**
     * Builds a fixed 13-point loop at the centre's height, spanning x from -1 to 2 and z from -1
     * to 1, that starts and ends on the centre.
     */
    private static List<BlockPos> synthesizeWander(BlockPos center) {
        List<BlockPos> path = new ArrayList<>();
        int[][] offsets = {
            {0, 0}, {1, 0}, {2, 0}, {2, 1}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0},
            {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {0, 0}
        };
        for (int[] o : offsets) {
            path.add(center.offset(o[0], 0, o[1]));
        }
        return path;
    }

    /**
     * Centres the point on the block horizontally but keeps the block's bottom Y.
     */
    public static Vec3 toVec(BlockPos p) {
        return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
    }
}
