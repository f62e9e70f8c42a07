/*
 * Routes server-side player events into the echo and archive systems. Before the story rewrite is
 * done, each tracked advancement is recorded once, with the earning player's recent path and gear.
 * After the rewrite, each player tick drives archive hazards and rooms. Every tenth game tick it
 * also spawns at most one looping memory near a recorded spot and tries scripted demos for any
 * archive room the player stands in. Story and echo data are read through the overworld when it
 * exists, so every dimension shares one copy; the interact, attack and right-click handlers free
 * memories, shield them from attacks and unlock archive exits.
 */
package com.briribex.echoes.echo;

import com.briribex.echoes.Compat;
import com.briribex.echoes.archive.ArchiveDungeonTracker;
import com.briribex.echoes.archive.ArchiveHazards;
import com.briribex.echoes.archive.ArchiveRooms;
import com.briribex.echoes.archive.ArchiveRooms.Room;
import com.briribex.echoes.story.StorySavedData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class EchoEvents {
    /**
     * A record is eligible only when the player is within this many blocks of its block centre; it
     * is compared squared (784) against distanceToSqr.
     */
    private static final double SPAWN_RANGE = 28.0;
    /**
     * Passed to the distant-loop cleanup on each check; being larger than SPAWN_RANGE leaves a
     * 20-block band between the spawn and despawn distances.
     */
    private static final double DESPAWN_RANGE = 48.0;

    private EchoEvents() {}

    /**
     * Falls back to the given level when the server has no overworld loaded, so callers always get
     * a level to read saved data from.
     */
    private static ServerLevel overworld(ServerLevel any) {
        ServerLevel ow = any.getServer().getLevel(Level.OVERWORLD);
        return ow != null ? ow : any;
    }

    /**
     * The record is keyed by advancement id alone, so the first player to earn a tracked
     * advancement claims it and later earners add nothing. Recording stops once the rewrite is
     * done.
     */
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Identifier id = event.getAdvancement().id();
        if (!EchoAdvancements.shouldTrack(id)) {
            return;
        }
        ServerLevel dataLevel = overworld(level);
        StorySavedData story = StorySavedData.get(dataLevel);
        if (story.isRewriteDone()) {
            return;
        }
        EchoSavedData data = EchoSavedData.get(dataLevel);
        if (data.hasRecord(id.toString())) {
            return;
        }
        // Path and gear are captured at the moment of earning, so the replayed memory shows where
        // the player had just walked and what they wore.
        List<BlockPos> path = EchoMovementBuffer.snapshotPath(player);
        EchoGear gear = EchoGear.capture(player);
        data.addRecord(new EchoSavedData.EchoRecord(
            id.toString(),
            player.blockPosition().immutable(),
            level.dimension().identifier(),
            dataLevel.getGameTime(),
            path,
            gear));
        // Roughly one record in four (nextInt(4) == 0) also sends the unstable-echo message to the
        // player.
        if (!story.isRewriteDone() && level.getRandom().nextInt(4) == 0) {
            Compat.tell(player, Component.translatable("message.rewritten.echo_unstable"), true);
        }
    }

    /**
     * The movement buffer ticks before the rewrite check, so paths keep accumulating during the
     * pre-rewrite phase, when onAdvancement snapshots them.
     */
    public static void onPlayerTick(TickEvent.PlayerTickEvent.Post event) {
        if (!(event.player() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        EchoMovementBuffer.tickPlayer(player);
        ServerLevel dataLevel = overworld(level);
        StorySavedData story = StorySavedData.get(dataLevel);
        if (!story.isRewriteDone()) {
            return;
        }
        ArchiveHazards.tickPlayer(player);
        ArchiveRooms.update(player, story);
        // Throttles the heavier work to one check every 10 game ticks. The test uses the level's
        // game time, so all players in a level check on the same ticks.
        if (level.getGameTime() % 10 != 0) {
            return;
        }

        EchoSavedData data = EchoSavedData.get(dataLevel);
        Identifier dim = level.dimension().identifier();
        // Cleanup runs before the spawn scan within the same check.
        MemorySpawner.despawnDistantLoops(level, player, DESPAWN_RANGE);
        MemorySpawner.despawnLoopsInsideArchive(level, story);

        // At most one looping memory is spawned per check.
        for (EchoSavedData.EchoRecord record : data.getHistoryRecords()) {
            // A record is skipped if it is in another dimension, was already freed by this player,
            // already has a loop for this player, lies inside the archive, or is out of range.
            if (!record.dimension().equals(dim)) {
                continue;
            }
            if (data.hasFreed(player.getUUID(), record.advancementId())) {
                continue;
            }
            if (MemorySpawner.hasActiveLoop(player.getUUID(), record.advancementId())) {
                continue;
            }
            if (story.isInsideArchive(record.pos())) {
                continue;
            }
            // Distance is measured to the block centre: a record at (10,64,10) gives
            // (10.5,64.5,10.5). A player at (30.5,64.5,10.5) has distSq 400 ≤ 784 and spawns it;
            // at (40.5,64.5,10.5) distSq is 900 and the record is skipped.
            double distSq = player.distanceToSqr(record.pos().getX() + 0.5, record.pos().getY() + 0.5, record.pos().getZ() + 0.5);
            if (distSq > SPAWN_RANGE * SPAWN_RANGE) {
                continue;
            }
            spawnLoopingMemory(level, player, record);
            break;
        }

        // Runs on every check, whether or not a loop was spawned above.
        discoverArchiveScripts(level, player, data, story);
    }

    /**
     * A record with a null or empty path falls back to a one-point path at its own position, so
     * path[0] always exists. A null gear becomes EchoGear.EMPTY. The particle burst is centred one
     * block above the start.
     */
    private static void spawnLoopingMemory(ServerLevel level, ServerPlayer player, EchoSavedData.EchoRecord record) {
        List<BlockPos> pathList = record.path();
        if (pathList == null || pathList.isEmpty()) {
            pathList = List.of(record.pos());
        }
        BlockPos[] path = pathList.toArray(BlockPos[]::new);
        BlockPos at = path[0];
        EchoGear gear = record.gear() == null ? EchoGear.EMPTY : record.gear();
        MemorySpawner.spawnLooping(level, player, record.advancementId(), at, path, gear);
        level.sendParticles(ParticleTypes.END_ROD,
            at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 12, 0.4, 0.6, 0.4, 0.01);
    }

    /**
     * Each room demo is shown once per player, tracked by a puzzle id in echo data, and is skipped
     * while a demo for that room is still active. Skeleton and spider pass no position, so
     * trySpawnCombatDemo derives one from the room origin.
     */
    private static void discoverArchiveScripts(ServerLevel level, ServerPlayer player,
                                               EchoSavedData data, StorySavedData story) {
        BlockPos button = story.getShrineButtonPos();
        BlockPos bedrock = story.getShrineBedrockPos();
        BlockPos parkour = story.getParkourPos();
        BlockPos zombie = story.getZombieRoomPos();
        BlockPos lever = story.getLeverPos();
        BlockPos bridge = story.getBridgeMarker();
        BlockPos maze = story.getMazeMarker();

        trySpawnButtonDemo(level, player, data, story, button, bedrock);
        trySpawnParkourDemo(level, player, data, story, parkour);
        trySpawnCombatDemo(level, player, data, story, zombie, Room.ZOMBIE, "rewritten:puzzle_zombie");
        trySpawnCombatDemo(level, player, data, story, null, Room.SKELETON, "rewritten:puzzle_skeleton");
        trySpawnCombatDemo(level, player, data, story, null, Room.SPIDER, "rewritten:puzzle_spider");
        // Paths are offsets from the room's marker: a bridge marker at (0,64,0) gives (0,64,0),
        // (2,64,2), (4,64,0), (6,64,1); the maze path steps back 2 in z, across 6 in x, then
        // returns to the marker's z.
        trySpawnPathDemo(level, player, data, story, bridge, Room.BRIDGE, "rewritten:puzzle_bridge",
            bridge == null ? null : new BlockPos[] {bridge, bridge.offset(2, 0, 2), bridge.offset(4, 0, 0), bridge.offset(6, 0, 1)});
        trySpawnPathDemo(level, player, data, story, maze, Room.MAZE, "rewritten:puzzle_maze",
            maze == null ? null : new BlockPos[] {maze, maze.offset(0, 0, -2), maze.offset(6, 0, -2), maze.offset(7, 0, 0)});

        // The lever room is handled inline: it reuses the "button" script, starting at
        // origin+(3,1,4) and targeting the stored lever position.
        if (lever != null && story.isInsideRoom(story.getRoomOrigin(Room.LEVER), Room.LEVER.sizeX, Room.LEVER.sizeY, Room.LEVER.sizeZ, player.position())) {
            String puzzle = "rewritten:puzzle_lever";
            if (!data.hasDiscovered(player.getUUID(), puzzle) && !MemorySpawner.hasActiveDungeonDemo(player.getUUID(), Room.LEVER)) {
                data.markDiscovered(player.getUUID(), puzzle);
                BlockPos start = story.getRoomOrigin(Room.LEVER).offset(3, 1, 4);
                MemorySpawner.spawnScripted(level, player, "button", start, new BlockPos[] {start}, null, lever, Room.LEVER, EchoGear.EMPTY);
            }
        }
    }

    /**
     * Requires both shrine positions but hands only the button to the script. Discovery is marked
     * before spawning and the spawn result is not checked, so a demo that fails to appear is not
     * retried.
     */
    private static void trySpawnButtonDemo(ServerLevel level, ServerPlayer player, EchoSavedData data,
                                           StorySavedData story, BlockPos button, BlockPos bedrock) {
        String puzzle = "rewritten:puzzle_button";
        if (button == null || bedrock == null || !story.isInsideRoom(story.getShrineOrigin(), Room.SHRINE.sizeX, Room.SHRINE.sizeY, Room.SHRINE.sizeZ, player.position())) {
            return;
        }
        if (data.hasDiscovered(player.getUUID(), puzzle) || MemorySpawner.hasActiveDungeonDemo(player.getUUID(), Room.SHRINE)) {
            return;
        }
        data.markDiscovered(player.getUUID(), puzzle);
        BlockPos start = story.getShrineOrigin().offset(3, 1, 4);
        MemorySpawner.spawnScripted(level, player, "button", start, new BlockPos[] {start}, null, button, Room.SHRINE, EchoGear.EMPTY);
    }

    /**
     * The demo starts one block below the stored marker and follows a five-point arc along +x: x
     * offsets 0, 2, 4, 6, 8 with y offsets 0, 1, 2, 1, 0.
     */
    private static void trySpawnParkourDemo(ServerLevel level, ServerPlayer player, EchoSavedData data,
                                            StorySavedData story, BlockPos parkour) {
        String puzzle = "rewritten:puzzle_parkour";
        if (parkour == null || !story.isInsideRoom(story.getParkourOrigin(), Room.PARKOUR.sizeX, Room.PARKOUR.sizeY, Room.PARKOUR.sizeZ, player.position())) {
            return;
        }
        if (data.hasDiscovered(player.getUUID(), puzzle) || MemorySpawner.hasActiveDungeonDemo(player.getUUID(), Room.PARKOUR)) {
            return;
        }
        data.markDiscovered(player.getUUID(), puzzle);
        BlockPos base = parkour.below();
        MemorySpawner.spawnScripted(level, player, "parkour", base,
            new BlockPos[] {base, base.offset(2, 1, 0), base.offset(4, 2, 0), base.offset(6, 1, 0), base.offset(8, 0, 0)},
            null, null, Room.PARKOUR, EchoGear.EMPTY);
    }

    /**
     * Without a given position the hostile is placed at origin+(5,1,4). A room with no recorded
     * origin is skipped before any position is derived.
     */
    private static void trySpawnCombatDemo(ServerLevel level, ServerPlayer player, EchoSavedData data,
                                           StorySavedData story, BlockPos at, Room room, String puzzle) {
        BlockPos origin = story.getRoomOrigin(room);
        if (origin == null) {
            return;
        }
        if (at == null) {
            at = origin.offset(5, 1, 4);
        }
        if (!story.isInsideRoom(origin, room.sizeX, room.sizeY, room.sizeZ, player.position())) {
            return;
        }
        if (data.hasDiscovered(player.getUUID(), puzzle) || MemorySpawner.hasActiveDungeonDemo(player.getUUID(), room)) {
            return;
        }
        // Unlike the other demos, discovery is marked only when spawnHostile returns an entity, so
        // a failed spawn is retried on the next 10-tick check.
        if (MemorySpawner.spawnHostile(level, player, at, room, false) != null) {
            data.markDiscovered(player.getUUID(), puzzle);
        }
    }

    /**
     * All three inputs must be present. Because discovery is marked first, the bridge or maze
     * advancement is awarded only on that player's first entry with a demo.
     */
    private static void trySpawnPathDemo(ServerLevel level, ServerPlayer player, EchoSavedData data,
                                         StorySavedData story, BlockPos marker, Room room, String puzzle, BlockPos[] path) {
        BlockPos origin = story.getRoomOrigin(room);
        if (marker == null || origin == null || path == null) {
            return;
        }
        if (!story.isInsideRoom(origin, room.sizeX, room.sizeY, room.sizeZ, player.position())) {
            return;
        }
        if (data.hasDiscovered(player.getUUID(), puzzle) || MemorySpawner.hasActiveDungeonDemo(player.getUUID(), room)) {
            return;
        }
        data.markDiscovered(player.getUUID(), puzzle);
        MemorySpawner.spawnScripted(level, player, "parkour", path[0], path, null, null, room, EchoGear.EMPTY);
        if (room == Room.BRIDGE) {
            Compat.award(player, "spanning_echoes");
        } else if (room == Room.MAZE) {
            Compat.award(player, "labyrinth_of_echoes");
        }
    }

    /**
     * Returns true only when a player freed a looping-memory mannequin, which also awards the
     * advancement; every other case returns false.
     */
    public static boolean onEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return false;
        }
        if (!(event.getTarget() instanceof Mannequin mannequin)) {
            return false;
        }
        if (!MemorySpawner.isLoopingMemory(mannequin)) {
            return false;
        }
        if (MemorySpawner.tryFree(player, mannequin)) {
            Compat.award(player, "echoes_of_the_past");
            return true;
        }
        return false;
    }

    /**
     * Reports whether the attacked entity is a looping memory, whatever the attacker.
     */
    public static boolean onAttackEntity(AttackEntityEvent event) {
        return MemorySpawner.isLoopingMemory(event.getTarget());
    }

    /**
     * Runs regardless of the rewrite state. The block at the clicked position picks the handler: a
     * stone button goes to the shrine exit and a lever to the lever exit.
     */
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        StorySavedData story = StorySavedData.get(overworld(level));
        BlockPos pos = event.getPos();
        if (level.getBlockState(pos).is(Blocks.STONE_BUTTON)) {
            ArchiveDungeonTracker.unlockShrineExit(level, story, pos);
        } else if (level.getBlockState(pos).is(Blocks.LEVER)) {
            ArchiveDungeonTracker.unlockLeverExit(level, story, pos);
        }
    }
}
