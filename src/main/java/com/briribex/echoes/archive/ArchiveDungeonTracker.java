/*
 * Runs the Archive's gates while players move through it: combat rooms, the shrine's bedrock gate
 * and the lever gate. All of this is held in static state for one server. Either activate (fresh
 * generation) or hydrateFromStory (resume) fills that state. After that, tick is called each
 * server tick to seal rooms when a player enters them, hold tagged mobs inside and reopen a room
 * once its mobs are gone. The unlock methods respond to a clicked button or lever. ensureServer
 * wipes every tracked item whenever the server instance changes, so nothing carries over from an
 * earlier server.
 */
package com.briribex.echoes.archive;

import com.briribex.echoes.Compat;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.story.StorySavedData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Opens and seals archive puzzle gates during gameplay.
 * Combat rooms seal when a player steps inside, then unseal when every tracked mob
 * of that room is dead or no longer loaded (tracked by entity UUIDs, not a head count).
 */
public final class ArchiveDungeonTracker {

    /**
     * Combat rooms not yet cleared, in west-to-east order. A room is removed from the list once
     * its mobs are gone and its gates have reopened.
     */
    private static final List<ActiveCombatRoom> ROOMS = new ArrayList<>();
    /**
     * Shrine button and bedrock pairs whose parkour gate may still need opening. An entry is
     * dropped once that gate is open.
     */
    private static final List<ActiveBedrockGate> GATES = new ArrayList<>();

    /**
     * The lever being watched, and the gate it opens. tick acts only when both are set, and clears
     * both after the gate opens.
     */
    private static BlockPos activeLever;
    private static BlockPos activeLeverGate;
    /**
     * The server that the static lists belong to. ensureServer compares each level's server
     * against this one.
     */
    private static MinecraftServer activeServer;

    private ArchiveDungeonTracker() {
    }

    /**
     * Mutable state for one room. The mobs list shrinks as mobs die, and sealed becomes true once
     * a player stands inside.
     */
    private static final class ActiveCombatRoom {
        final List<UUID> mobs;
        final BlockPos westGate;
        final BlockPos eastGate;
        final BlockPos nextWestGate;
        final AABB interior;
        final String clearAdvancement;
        /**
         * False until a player is found inside the interior. The room can only be cleared after
         * that.
         */
        boolean sealed;

        ActiveCombatRoom(List<UUID> mobs, BlockPos westGate, BlockPos eastGate, BlockPos nextWestGate,
                AABB interior, String clearAdvancement) {
            // Own copy of the UUIDs; entries are removed as mobs die.
            this.mobs = new ArrayList<>(mobs);
            this.westGate = westGate.immutable();
            this.eastGate = eastGate.immutable();
            // May be null. A hydrated room gets null when the next room has no saved origin, and
            // then only the room's own two gates reopen.
            this.nextWestGate = nextWestGate == null ? null : nextWestGate.immutable();
            this.interior = interior;
            this.clearAdvancement = clearAdvancement;
        }
    }

    private record ActiveBedrockGate(BlockPos button, BlockPos bedrockLower,
            BlockPos parkourWestGate) {
    }

    /**
     * Fresh generation path. Uses the ArchiveGenerator.Result to arm the runtime-only
     * gate trackers.
     */
    public static void activate(ServerLevel level, ArchiveGenerator.Result result) {
        // Setting the server here means the next tick's ensureServer sees the same server and
        // leaves the state that was just armed untouched.
        activeServer = level.getServer();
        ROOMS.clear();
        GATES.clear();
        // Null-safe immutable copies, so later changes to the generator's positions cannot move
        // the tracked blocks.
        activeLever = result.leverPos() == null ? null : result.leverPos().immutable();
        activeLeverGate = result.leverGate() == null ? null : result.leverGate().immutable();

        // Rooms are chained west-to-east. Clearing one room opens its gates and the shared
        // gate into the next room; repeating that pattern gradually opens the archive.
        addCombatRoom(level, result.skeletonRoomMobs(), result.skeletonWestGate(), result.skeletonEastGate(),
                result.spiderWestGate(), "bone_memories");
        addCombatRoom(level, result.spiderRoomMobs(), result.spiderWestGate(), result.spiderEastGate(),
                result.zombieWestGate(), "tangled_past");
        // The last room has no following room, so the block just east of its own east gate is
        // passed as the "next" gate and is sealed and opened with it.
        addCombatRoom(level, result.zombieRoomMobs(), result.zombieWestGate(), result.zombieEastGate(),
                result.zombieEastGate().offset(1, 0, 0), null);

        // West gate of the parkour course; stays sealed until the shrine bedrock is cleared.
        BlockPos parkourWest = result.parkourOrigin().offset(0, 1, ArchiveGenerator.AISLE_Z);
        // The button press or bedrock removal is later matched against this entry by tick and
        // unlockShrineExit.
        GATES.add(new ActiveBedrockGate(result.shrineButton(), result.shrineBedrock(), parkourWest));
        ArchiveGenerator.sealGate(level, parkourWest);
        if (activeLeverGate != null) {
            ArchiveGenerator.sealGate(level, activeLeverGate);
        }
    }

    /**
     * Resume path. Reconstructs untracked rooms and gates from the saved story data and the
     * blocks still present in the world. Only runs once the rewrite is done.
     */
    public static void hydrateFromStory(ServerLevel level, StorySavedData story) {
        // Runs before the emptiness checks below, so state from another server is wiped and not
        // mistaken for already-tracked rooms.
        ensureServer(level);
        if (!story.isRewriteDone()) {
            return;
        }

        // Rebuilt only when nothing is tracked yet, so calling this after activate or a previous
        // hydrate does not add duplicate rooms.
        if (ROOMS.isEmpty()) {
            hydrateCombatRoom(level, story, ArchiveRooms.Room.SKELETON, ArchiveRooms.Room.SPIDER,
                    "bone_memories");
            hydrateCombatRoom(level, story, ArchiveRooms.Room.SPIDER, ArchiveRooms.Room.ZOMBIE,
                    "tangled_past");
            hydrateCombatRoom(level, story, ArchiveRooms.Room.ZOMBIE, ArchiveRooms.Room.SHRINE, null);
        }

        if (GATES.isEmpty()
                && story.getShrineButtonPos() != null
                && story.getShrineBedrockPos() != null
                && story.getParkourOrigin() != null) {
            BlockPos parkourWest = story.getParkourOrigin().offset(0, 1, ArchiveGenerator.AISLE_Z);
            // The gate is tracked again only if something is still closed. If both the bedrock and
            // the parkour gate are already air, there is nothing left to open.
            boolean bedrockStill = !level.getBlockState(story.getShrineBedrockPos()).isAir();
            boolean parkourSealed = !level.getBlockState(parkourWest).isAir();
            if (bedrockStill || parkourSealed) {
                GATES.add(new ActiveBedrockGate(
                        story.getShrineButtonPos().immutable(),
                        story.getShrineBedrockPos().immutable(),
                        parkourWest.immutable()));
            }
        }

        // Resume tracking the lever gate while it is still closed.
        if (activeLever == null
                && story.getLeverPos() != null
                && story.getLeverGate() != null
                && !level.getBlockState(story.getLeverGate()).isAir()) {
            // Restored only while the lever gate block is still solid. An already-open gate leaves
            // the lever untracked.
            activeLever = story.getLeverPos().immutable();
            activeLeverGate = story.getLeverGate().immutable();
        }
    }

    private static void hydrateCombatRoom(ServerLevel level, StorySavedData story,
            ArchiveRooms.Room room, ArchiveRooms.Room nextRoom, String clearAdvancement) {
        BlockPos origin = story.getRoomOrigin(room);
        BlockPos nextOrigin = story.getRoomOrigin(nextRoom);
        // A room with no saved origin cannot be located, so it is skipped.
        if (origin == null) {
            return;
        }

        BlockPos west = origin.offset(0, 1, ArchiveGenerator.AISLE_Z);
        // East gate sits on the room's last X column. For example, sizeX 15 places it at origin.x
        // + 14.
        BlockPos east = origin.offset(room.sizeX - 1, 1, ArchiveGenerator.AISLE_Z);
        // Both east gate blocks being air is taken to mean the room was already cleared, so it is
        // not tracked again.
        if (level.getBlockState(east).isAir() && level.getBlockState(east.above()).isAir()) {
            return;
        }

        // Same box as addCombatRoom. With the west gate at x = 100 and the east gate at x = 114,
        // the box spans x 101 to 114. AABB.contains excludes the max face, so it stops at the east
        // gate.
        AABB interior = new AABB(west.getX() + 1, west.getY() - 1, west.getZ() - 3, east.getX(),
                east.getY() + 3, east.getZ() + 3);
        // Re-link by tagged mobs that still exist in the room. If none survive, the room
        // opens again as soon as it is entered, so players are never trapped.
        List<UUID> mobs = level.getEntitiesOfClass(Mob.class, interior,
                mob -> mob.isAlive() && mob.entityTags().contains(ArchiveGenerator.ARCHIVE_MOB_TAG))
                .stream()
                .map(Entity::getUUID)
                .toList();

        BlockPos nextWest = nextOrigin == null ? null : nextOrigin.offset(0, 1, ArchiveGenerator.AISLE_Z);
        // Starts unsealed, so the room seals again when a player re-enters it and clears on the
        // same tick if no mobs were found.
        ROOMS.add(new ActiveCombatRoom(mobs, west, east, nextWest, interior, clearAdvancement));
    }

    private static void ensureServer(ServerLevel level) {
        // The same server means the state is current. A different server instance causes every
        // tracked room, gate and lever to be discarded.
        if (activeServer == level.getServer()) {
            return;
        }
        activeServer = level.getServer();
        ROOMS.clear();
        GATES.clear();
        activeLever = null;
        activeLeverGate = null;
    }

    private static void addCombatRoom(ServerLevel level, List<UUID> mobs, BlockPos west,
            BlockPos east, BlockPos nextWest, String clearAdvancement) {
        // Interior starts one block past the west gate and spans three blocks either side
        // of the gate line.
        AABB interior = new AABB(west.getX() + 1, west.getY() - 1, west.getZ() - 3, east.getX(),
                east.getY() + 3, east.getZ() + 3);
        // All three gates start sealed. tick reopens the west gate when a player comes close, and
        // the last two open once the room is cleared.
        ArchiveGenerator.sealGate(level, west);
        ArchiveGenerator.sealGate(level, east);
        if (nextWest != null) {
            ArchiveGenerator.sealGate(level, nextWest);
        }
        ROOMS.add(new ActiveCombatRoom(mobs, west, east, nextWest, interior, clearAdvancement));
    }

    /**
     * Order within one tick: confine tagged mobs archive-wide, then update each room (seal, hold
     * mobs in, prune dead mobs, clear), then the bedrock gates, then the lever.
     */
    public static void tick(ServerLevel level) {
        ensureServer(level);
        confineTaggedArchiveMobs(level);

        Iterator<ActiveCombatRoom> roomIt = ROOMS.iterator();
        while (roomIt.hasNext()) {
            ActiveCombatRoom room = roomIt.next();
            // Only unsealed rooms check players. A player inside seals the west gate behind them,
            // and a player only near the gate gets it opened. Being inside wins because the loop
            // breaks before counting nearness.
            if (!room.sealed) {
                boolean nearWest = false;
                boolean inside = false;
                for (ServerPlayer p : level.players()) {
                    if (room.interior.contains(p.position())) {
                        inside = true;
                        break;
                    }
                    // 30.25 is 5.5 squared, so this means within 5.5 blocks of the west gate's
                    // centre.
                    if (p.distanceToSqr(Vec3.atCenterOf(room.westGate)) < 30.25) {
                        nearWest = true;
                    }
                }
                if (inside) {
                    ArchiveGenerator.sealGate(level, room.westGate);
                    room.sealed = true;
                } else if (nearWest) {
                    ArchiveGenerator.openGate(level, room.westGate);
                }
            }
            // Runs for sealed and unsealed rooms alike, before pruning, so any living tracked mob
            // that strayed is pulled back this tick.
            keepMobsInRoom(level, room);
            // Forget mobs that died or are no longer loaded.
            room.mobs.removeIf(id -> {
                Entity e = level.getEntity(id);
                return e == null || !e.isAlive();
            });
            // An empty but unsealed room is kept until a player steps in. On that tick it seals
            // and then reopens at once.
            if (room.sealed && room.mobs.isEmpty()) {
                ArchiveGenerator.openGate(level, room.westGate);
                ArchiveGenerator.openGate(level, room.eastGate);
                if (room.nextWestGate != null) {
                    ArchiveGenerator.openGate(level, room.nextWestGate);
                }
                if (room.clearAdvancement != null) {
                    for (ServerPlayer p : level.players()) {
                        // Players up to 8 blocks beyond the interior on every side also receive
                        // the clear advancement.
                        if (room.interior.inflate(8.0).contains(p.position())) {
                            Compat.award(p, room.clearAdvancement);
                        }
                    }
                }
                // Once removed, the room is never resealed during this session.
                roomIt.remove();
            }
        }

        Iterator<ActiveBedrockGate> gateIt = GATES.iterator();
        while (gateIt.hasNext()) {
            ActiveBedrockGate gate = gateIt.next();
            // Both blocks are air, so the gate was already opened elsewhere, for example by
            // unlockShrineExit or by hand. The entry is dropped.
            if (level.getBlockState(gate.bedrockLower()).isAir()
                    && level.getBlockState(gate.parkourWestGate()).isAir()) {
                gateIt.remove();
                continue;
            }
            // Bedrock gone but the parkour gate still solid: the gate is opened here. If the
            // bedrock is still present, the entry stays for a later tick.
            if (level.getBlockState(gate.bedrockLower()).isAir()) {
                ArchiveGenerator.openGate(level, gate.parkourWestGate());
                gateIt.remove();
            }
        }

        // The LEVER check comes before getValue, because reading POWERED from a block state
        // without that property throws.
        if (activeLever != null
                && activeLeverGate != null
                && level.getBlockState(activeLever).is(Blocks.LEVER)
                && level.getBlockState(activeLever).getValue(LeverBlock.POWERED)) {
            openLeverGate(level, activeLeverGate, activeLever);
            // Cleared so the gate opens and the advancement is given only once.
            activeLever = null;
            activeLeverGate = null;
        }
    }

    /**
     * Returns true when the click matched a known shrine button. The saved story position is
     * checked first, then any tracked gate.
     */
    public static boolean unlockShrineExit(ServerLevel level, StorySavedData story,
            BlockPos clicked) {
        BlockPos button = story.getShrineButtonPos();
        if (button != null && button.equals(clicked)) {
            MemorySpawner.clearBedrockGate(level, story.getShrineBedrockPos());
            BlockPos parkourOrigin = story.getParkourOrigin();
            if (parkourOrigin != null) {
                ArchiveGenerator.openGate(level, parkourOrigin.offset(0, 1, ArchiveGenerator.AISLE_Z));
            }
            // Drops the matching tracked entry so tick does not process this gate again.
            GATES.removeIf(g -> g.button().equals(clicked) || g.button().equals(button));
            return true;
        }

        // Fallback when the saved button does not match: the first tracked gate whose button was
        // clicked is opened and removed.
        boolean matched = false;
        Iterator<ActiveBedrockGate> it = GATES.iterator();
        while (it.hasNext()) {
            ActiveBedrockGate gate = it.next();
            if (!gate.button().equals(clicked)) {
                continue;
            }
            MemorySpawner.clearBedrockGate(level, gate.bedrockLower());
            ArchiveGenerator.openGate(level, gate.parkourWestGate());
            it.remove();
            matched = true;
            break;
        }
        return matched;
    }

    public static boolean unlockLeverExit(ServerLevel level, StorySavedData story, BlockPos clicked) {
        BlockPos lever = story.getLeverPos();
        BlockPos gate = story.getLeverGate();
        if (lever != null && lever.equals(clicked) && gate != null) {
            openLeverGate(level, gate, clicked);
            // Only clears the watched lever if it is this same position. A different tracked lever
            // keeps being watched.
            if (clicked.equals(activeLever)) {
                activeLever = null;
                activeLeverGate = null;
            }
            return true;
        }
        // Fallback for a lever tracked in memory when the saved lever position does not match the
        // click.
        if (activeLever != null && activeLever.equals(clicked) && activeLeverGate != null) {
            openLeverGate(level, activeLeverGate, clicked);
            activeLever = null;
            activeLeverGate = null;
            return true;
        }
        return false;
    }

    /**
     * Tagged archive mobs that have left their home area are teleported back to their home
     * position, and targets outside that area are dropped.
     */
    private static void confineTaggedArchiveMobs(ServerLevel level) {
        // Reads the story data of the level that is passed in. Without finished generation or
        // saved bounds, nothing is confined.
        StorySavedData story = StorySavedData.get(level);
        if (!story.isRewriteDone() || story.getArchiveMin() == null || story.getArchiveMax() == null) {
            return;
        }
        // Block bounds are inclusive, so +1 on the max corner covers the last block. Y is widened
        // by 2 both ways. Example: min x 0 and max x 40 give a box from 0 to 41.
        AABB archive = new AABB(story.getArchiveMin().getX(), story.getArchiveMin().getY() - 2,
                story.getArchiveMin().getZ(), story.getArchiveMax().getX() + 1,
                story.getArchiveMax().getY() + 2, story.getArchiveMax().getZ() + 1);
        // Only living tagged mobs that have a home restriction are confined.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, archive,
                m -> m.isAlive() && m.entityTags().contains(ArchiveGenerator.ARCHIVE_MOB_TAG)
                        && m.hasHome())) {
            if (mob.isWithinHome()) {
                continue;
            }
            BlockPos home = mob.getHomePosition();
            mob.getNavigation().stop();
            mob.setDeltaMovement(Vec3.ZERO);
            // Returned to the centre of the home block with movement and pathing cleared, so it
            // does not walk straight back out.
            mob.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            // A target outside the home area is dropped so the mob does not chase it out again.
            if (mob.getTarget() != null && !mob.isWithinHome(mob.getTarget().position())) {
                mob.setTarget(null);
            }
        }
    }

    private static void keepMobsInRoom(ServerLevel level, ActiveCombatRoom room) {
        // Clamp bounds are pulled in 0.6 on each side, 0.1 above the floor and 0.5 below the top,
        // so a returned mob lands clear of the walls. Example: interior x 101 to 114 clamps to
        // 101.6 to 113.4.
        double minX = room.interior.minX + 0.6;
        double maxX = room.interior.maxX - 0.6;
        double minY = room.interior.minY + 0.1;
        double maxY = room.interior.maxY - 0.5;
        double minZ = room.interior.minZ + 0.6;
        double maxZ = room.interior.maxZ - 0.6;
        // A box too narrow to hold those margins is left alone, since clamping would be inverted.
        if (minX >= maxX || minZ >= maxZ) {
            return;
        }

        for (UUID id : room.mobs) {
            Entity entity = level.getEntity(id);
            // Skips unloaded entities, dead mobs and mobs already inside. Only strays are moved.
            if (!(entity instanceof Mob mob) || !mob.isAlive() || room.interior.contains(mob.position())) {
                continue;
            }

            // Moves the mob to the nearest point inside the shrunken box rather than to a fixed
            // spot.
            double x = Mth.clamp(mob.getX(), minX, maxX);
            double y = Mth.clamp(mob.getY(), minY, maxY);
            double z = Mth.clamp(mob.getZ(), minZ, maxZ);
            mob.getNavigation().stop();
            mob.setDeltaMovement(Vec3.ZERO);
            mob.teleportTo(x, y, z);
            if (mob.getTarget() != null && !room.interior.contains(mob.getTarget().position())) {
                mob.setTarget(null);
            }
        }
    }

    private static void openLeverGate(ServerLevel level, BlockPos gate, BlockPos near) {
        // The gate is two blocks wide along X, so the block east of it opens too.
        ArchiveGenerator.openGate(level, gate);
        ArchiveGenerator.openGate(level, gate.offset(1, 0, 0));
        for (ServerPlayer p : level.players()) {
            // Players within 24 blocks of the lever receive the advancement.
            if (p.distanceToSqr(Vec3.atCenterOf(near)) < 24 * 24) {
                Compat.award(p, "throw_the_switch");
            }
        }
    }

    @Deprecated
    public static boolean tryPressShrineButton(ServerLevel level, BlockPos clicked) {
        // Looks up the story data from the level, then delegates.
        StorySavedData story = StorySavedData.get(level);
        return unlockShrineExit(level, story, clicked);
    }

    @Deprecated
    public static boolean tryPullLever(ServerLevel level, BlockPos clicked) {
        // Looks up the story data from the level, then delegates to unlockLeverExit.
        StorySavedData story = StorySavedData.get(level);
        return unlockLeverExit(level, story, clicked);
    }
}
