/*
 * Builds an underground chain of rooms below a surface portal and returns the key positions in a
 * Result. findSite picks a surface point due east of world spawn. place then lays a 3x3 portal
 * there and gives each room an origin, stacking rooms eastward along X about 40 blocks below the
 * surface. It shells every room in reinforced deepslate, hollows it, decorates and populates it,
 * and lastly clears or seals the two-high door cells on the shared aisle line. openGate and
 * sealGate are public and act on those same two-high cells; confineToRoom keeps a mob near a
 * room's centre.
 */
package com.briribex.echoes.archive;

import com.briribex.echoes.Compat;
import com.briribex.echoes.archive.ArchiveRooms.Room;
import com.briribex.echoes.block.ModBlocks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Static-only utility: every method writes straight into the given ServerLevel, and nothing is
 * kept between calls.
 */
public final class ArchiveGenerator {

    /** Z offset of the central aisle where the doors between rooms sit. */
    public static final int AISLE_Z = 4;

    /**
     * Shell material for every room and surface block used here. It also serves as the sealed-gate
     * filler and as the standing blocks in the parkour and bridge rooms.
     */
    private static final BlockState WALL =
            Blocks.REINFORCED_DEEPSLATE.defaultBlockState();

    /**
     * Tag added to each mob that confineToRoom handles, so those mobs can be found again by tag.
     */
    public static final String ARCHIVE_MOB_TAG = "rewritten_archive_mob";

    /**
     * Positions produced by one place call. entrance is a standing spot one block in from the
     * foyer's west wall on the aisle, not the foyer origin. bossMin and bossMax are the inclusive
     * corners of the boss room's hollow interior. The gate fields are the lower cells of two-high
     * doorways. roomOrigins is keyed by the Room enum name and includes BOSS.
     */
    public record Result(BlockPos entrance,
                         BlockPos bossSpawn,
                         BlockPos portalCenter,
                         BlockPos shrineButton,
                         BlockPos shrineBedrock,
                         BlockPos parkourMarker,
                         BlockPos boundsMin,
                         BlockPos boundsMax,
                         BlockPos bossMin,
                         BlockPos bossMax,
                         List<UUID> zombieRoomMobs,
                         List<UUID> skeletonRoomMobs,
                         List<UUID> spiderRoomMobs,
                         BlockPos zombieWestGate,
                         BlockPos zombieEastGate,
                         BlockPos skeletonWestGate,
                         BlockPos skeletonEastGate,
                         BlockPos spiderWestGate,
                         BlockPos spiderEastGate,
                         BlockPos zombieOrigin,
                         BlockPos shrineOrigin,
                         BlockPos parkourOrigin,
                         BlockPos leverPos,
                         BlockPos leverGate,
                         BlockPos bridgeMarker,
                         BlockPos mazeMarker,
                         Map<String, BlockPos> roomOrigins) {}

    /** Rooms laid out from west to east, in the order they are placed. */
    private static final Room[] EAST_CHAIN = {
            Room.FOYER, Room.HALL, Room.GALLERY, Room.LIBRARY,
            Room.STACKS, Room.RELIQUARY,
            Room.SKELETON, Room.SPIDER, Room.ZOMBIE,
            Room.SHRINE, Room.PARKOUR, Room.BRIDGE, Room.MAZE, Room.LEVER,
            Room.CHAPEL, Room.ANTE
    };

    private ArchiveGenerator() {}

    /**
     * Chooses the portal site distance blocks east (+X) of the spawn position. The Y comes from
     * the generation surface heightmap, kept at least 8 above the world's minimum height. Example:
     * spawn (0, 64, 0) with distance 1000 checks column x=1000, z=0 in chunk (62, 0).
     */
    public static BlockPos findSite(ServerLevel level, int distance) {
        BlockPos spawn = Compat.spawnPos(level);
        int x = spawn.getX() + distance;
        int z = spawn.getZ();
        // Loads the chunk holding the column first, so the heightmap lookup reads generated
        // terrain for it.
        level.getChunk(x >> 4, z >> 4);
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        // The 8-block floor keeps the origin clear of the world bottom. Example: minY -64 with a
        // reported height of -70 gives Y -56.
        return new BlockPos(x, Math.max(y, level.getMinY() + 8), z);
    }

    /**
     * Returns all key positions in one Result. Steps run in a fixed order. Every room is shelled
     * and hollowed before any decoration, so later writes are not wiped by a neighbouring room's
     * fill. Doors are punched after all rooms are built, for the same reason.
     */
    public static Result place(ServerLevel level, BlockPos surfaceOrigin) {
        // Copies the position, so a mutable BlockPos passed in cannot shift the offsets or the
        // stored positions afterwards.
        surfaceOrigin = surfaceOrigin.immutable();

        placeSurfacePortal(level, surfaceOrigin);
        ArchiveLoreSigns.placePortal(level, surfaceOrigin);
        // Centre cell of the 3x3 portal laid at offsets 0..2 on X and Z.
        BlockPos portalCenter = surfaceOrigin.offset(1, 0, 1);

        // Puts the rooms 40 blocks below the portal but never lower than 12 above the world
        // minimum. Example: surface Y 70 gives 30; with minY -64 and surface -40, max(-52, -80)
        // gives -52.
        final int y = Math.max(level.getMinY() + 12, surfaceOrigin.getY() - 40);
        // The foyer's corner sits one block west and north of the portal corner.
        final BlockPos entrance = new BlockPos(surfaceOrigin.getX() - 1, y, surfaceOrigin.getZ() - 1);
        EnumMap<Room, BlockPos> origins = new EnumMap<>(Room.class);

        // Each room starts where the previous one ends: origin.x plus the previous sizeX.
        // Neighbouring rooms therefore touch with two wall layers between them, and every door
        // between them needs a cell cleared in both walls. Z never changes, so the aisle line
        // (origin.z + AISLE_Z) is the same in every chained room.
        BlockPos cur = entrance;
        for (Room r : EAST_CHAIN) {
            origins.put(r, cur);
            cur = cur.offset(r.sizeX, 0, 0);
        }
        BlockPos ante = origins.get(Room.ANTE);
        // The boss room starts right after the antechamber on X and is moved 6 blocks north. Its
        // west door at z offset AISLE_Z + 6 therefore falls on the same aisle line as the chain.
        BlockPos boss = ante.offset(Room.ANTE.sizeX, 0, -6);
        origins.put(Room.BOSS, boss);

        // Fills each room solid with WALL, then clears everything but a one-block shell. The floor
        // is the room's bottom layer at origin Y, and the interior starts at Y+1.
        for (Room r : EAST_CHAIN) {
            BlockPos p = origins.get(r);
            fillRoom(level, p, r.sizeX, r.sizeY, r.sizeZ, WALL);
            hollow(level, p.offset(1, 1, 1), r.sizeX - 2, r.sizeY - 2, r.sizeZ - 2);
        }
        fillRoom(level, boss, Room.BOSS.sizeX, Room.BOSS.sizeY, Room.BOSS.sizeZ, WALL);
        // The boss interior is a fixed 20x8x20 at offset (1,1,1), matching bossMin and bossMax in
        // the Result.
        hollow(level, boss.offset(1, 1, 1), 20, 8, 20);

        decorateFoyer(level, origins.get(Room.FOYER));

        decorateHall(level, origins.get(Room.HALL));

        decorateGallery(level, origins.get(Room.GALLERY));

        decorateLibrary(level, origins.get(Room.LIBRARY));

        decorateStacks(level, origins.get(Room.STACKS));

        decorateReliquary(level, origins.get(Room.RELIQUARY));

        BlockPos skelO = origins.get(Room.SKELETON);
        BlockPos spidO = origins.get(Room.SPIDER);
        BlockPos zombO = origins.get(Room.ZOMBIE);
        BlockPos shrineO = origins.get(Room.SHRINE);
        BlockPos parkO = origins.get(Room.PARKOUR);
        BlockPos bridO = origins.get(Room.BRIDGE);
        BlockPos mazeO = origins.get(Room.MAZE);
        BlockPos levO = origins.get(Room.LEVER);
        BlockPos chapO = origins.get(Room.CHAPEL);

        // Gate cells: x offset 0 is a room's west wall, sizeX-1 its east wall, and Y+1 the lowest
        // interior level on the aisle.
        BlockPos skGate = skelO.offset(0, 1, AISLE_Z);
        BlockPos skEast = skelO.offset(Room.SKELETON.sizeX - 1, 1, AISLE_Z);
        BlockPos spGate = spidO.offset(0, 1, AISLE_Z);
        BlockPos spEast = spidO.offset(Room.SPIDER.sizeX - 1, 1, AISLE_Z);
        BlockPos znGate = zombO.offset(0, 1, AISLE_Z);
        BlockPos znEast = zombO.offset(Room.ZOMBIE.sizeX - 1, 1, AISLE_Z);

        // Writes WALL into both door cells of all three combat rooms. Of these, only the skeleton
        // room's west gate is reopened further down.
        sealGate(level, skGate);
        sealGate(level, skEast);
        sealGate(level, spGate);
        sealGate(level, spEast);
        sealGate(level, znGate);
        sealGate(level, znEast);

        // Mobs are created with the gates already closed. Each list holds only the mobs that were
        // actually created.
        List<UUID> skelMobs = spawnSkeletons(level, skelO);
        List<UUID> spidMobs = spawnSpiders(level, spidO);
        List<UUID> zombMobs = spawnZombies(level, zombO);
        lightCombatRoom(level, skelO, Room.SKELETON);
        lightCombatRoom(level, spidO, Room.SPIDER);
        lightCombatRoom(level, zombO, Room.ZOMBIE);

        BlockPos sButton = decorateShrine(level, shrineO);
        // Two bedrock blocks fill the shrine's east-wall doorway cells, so that exit cannot be dug
        // as wall material could be.
        BlockPos sBedrock = shrineO.offset(Room.SHRINE.sizeX - 1, 1, AISLE_Z);
        level.setBlock(sBedrock, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(sBedrock.above(), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);

        // Explicitly closes the parkour room's west door cells; its east door is opened below.
        sealGate(level, parkO.offset(0, 1, AISLE_Z));
        // Returned marker: the cell just above the first parkour step.
        BlockPos parkourMarker = decorateParkour(level, parkO);

        BlockPos bridgeMarker = decorateBridge(level, bridO);

        BlockPos mazeMarker = decorateMaze(level, mazeO);

        BlockPos leverPos = decorateLeverRoom(level, levO);
        // East-wall door cells of the lever room, kept sealed here and reported as leverGate.
        BlockPos leverGate = levO.offset(Room.LEVER.sizeX - 1, 1, AISLE_Z);
        sealGate(level, leverGate);

        decorateChapel(level, chapO);

        decorateAnte(level, ante);

        decorateBoss(level, boss);

        // Door punching runs after every fill, hollow and decoration. Each call clears a matching
        // pair of cells in the two touching walls.
        punchBetween(level, origins, Room.FOYER, Room.HALL);
        punchBetween(level, origins, Room.HALL, Room.GALLERY);
        punchBetween(level, origins, Room.GALLERY, Room.LIBRARY);
        punchBetween(level, origins, Room.LIBRARY, Room.STACKS);
        punchBetween(level, origins, Room.STACKS, Room.RELIQUARY);
        // Opens the reliquary's east wall onto the aisle. The skeleton room's west gate, cleared
        // two lines below, completes that passage.
        punchEastWestDoor(level, origins.get(Room.RELIQUARY).offset(Room.RELIQUARY.sizeX - 1, 1, AISLE_Z));

        // Reverses the earlier seal on the skeleton room's west gate. The skeleton east gate and
        // both spider and zombie gates stay as WALL.
        punchEastWestDoor(level, skGate);
        punchEastWestDoor(level, parkO.offset(Room.PARKOUR.sizeX - 1, 1, AISLE_Z));
        punchEastWestDoor(level, bridO.offset(0, 1, AISLE_Z));

        punchBetween(level, origins, Room.BRIDGE, Room.MAZE);
        punchBetween(level, origins, Room.MAZE, Room.LEVER);

        punchBetween(level, origins, Room.CHAPEL, Room.ANTE);
        punchEastWestDoor(level, ante.offset(Room.ANTE.sizeX - 1, 1, AISLE_Z));
        // Boss west door: AISLE_Z + 6 makes up for the boss origin being 6 blocks north of the
        // chain.
        punchEastWestDoor(level, boss.offset(0, 1, AISLE_Z + 6));

        // Room origins are passed to ArchiveLoreSigns once all rooms and doors exist.
        ArchiveLoreSigns.placeAll(level, origins);

        // Sets the shrine button again after the door punching and sign placement. The button is
        // therefore the last write at that cell, whatever those steps changed.
        placeShrineButton(level, sButton);

        // One block east of the foyer's west wall, on the aisle, one above the floor.
        BlockPos entranceStand = entrance.offset(1, 1, AISLE_Z);

        // Bounds are padded by one block past the outermost walls. The bottom is y-2, which takes
        // in the bedrock that digPit lays one layer under the floor. Example: entrance (100, 30,
        // 50) puts the boss at z 44, so boundsMin is (99, 28, 43).
        BlockPos boundsMin = new BlockPos(Math.min(entrance.getX(), boss.getX()) - 1, y - 2,
                Math.min(entrance.getZ(), boss.getZ()) - 1);
        // The east edge is the farther of the antechamber's and the boss room's far faces; the
        // south edge is the farther of entrance.z+9 and the boss room's far Z face.
        BlockPos boundsMax = new BlockPos(
                Math.max(ante.getX() + Room.ANTE.sizeX, boss.getX() + Room.BOSS.sizeX) + 1,
                y + 12,
                Math.max(entrance.getZ() + 9, boss.getZ() + Room.BOSS.sizeZ) + 1);

        // Converts to a name-keyed map of immutable copies. The Result is then keyed by string and
        // holds no positions that could change.
        Map<String, BlockPos> roomOriginMap = new HashMap<>();
        for (Map.Entry<Room, BlockPos> ro : origins.entrySet()) {
            roomOriginMap.put(ro.getKey().name(), ro.getValue().immutable());
        }

        // bossSpawn is boss origin + (11,1,11): one block above the floor, near the middle of the
        // 20x20 interior.
        return new Result(entranceStand, boss.offset(11, 1, 11),
                portalCenter, sButton.immutable(), sBedrock.immutable(), parkourMarker, boundsMin,
                boundsMax, boss.offset(1, 1, 1), boss.offset(20, 8, 20),
                zombMobs, skelMobs, spidMobs,
                znGate.immutable(), znEast.immutable(),
                skGate.immutable(), skEast.immutable(),
                spGate.immutable(), spEast.immutable(),
                zombO.immutable(), shrineO.immutable(), parkO.immutable(),
                leverPos.immutable(), leverGate.immutable(), bridgeMarker.immutable(),
                mazeMarker.immutable(), roomOriginMap);
    }

    /**
     * Opens the aisle doorway between two touching rooms. It clears the west room's east wall at
     * sizeX-1 and the east room's west wall at 0, both two blocks high.
     */
    private static void punchBetween(ServerLevel level, EnumMap<Room, BlockPos> origins,
                                     Room west, Room east) {
        BlockPos w = origins.get(west);
        BlockPos e = origins.get(east);
        punchEastWestDoor(level, w.offset(west.sizeX - 1, 1, AISLE_Z));
        punchEastWestDoor(level, e.offset(0, 1, AISLE_Z));
    }

    /**
     * Pits at x=3 across z 2..6, skipping the aisle, so z 2, 3, 5 and 6 are dug while the walkway
     * stays solid.
     */
    private static void decorateFoyer(ServerLevel level, BlockPos o) {
        for (int z = 2; z <= 6; z++) {
            if (z == AISLE_Z) {
                continue;
            }
            digPit(level, o.offset(3, 0, z));
        }
        level.setBlock(o.offset(2, 2, AISLE_Z), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Four wall posts near the corners, a lantern on the aisle, and two pits on either side of the
     * aisle at x=5.
     */
    private static void decorateHall(ServerLevel level, BlockPos o) {
        level.setBlock(o.offset(2, 1, 2), Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(2, 1, 6), Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(7, 1, 2), Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(7, 1, 6), Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(4, 3, AISLE_Z), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL);
        digPit(level, o.offset(5, 0, 2));
        digPit(level, o.offset(5, 0, 6));
    }

    /**
     * Loop runs x = 2, 4, 6, giving three chiselled-deepslate plinths with a flower pot on top
     * along each side (z=2 and z=6).
     */
    private static void decorateGallery(ServerLevel level, BlockPos o) {
        for (int x = 2; x <= 7; x += 2) {
            level.setBlock(o.offset(x, 1, 2), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(o.offset(x, 2, 2), Blocks.FLOWER_POT.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(o.offset(x, 1, 6), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(o.offset(x, 2, 6), Blocks.FLOWER_POT.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.setBlock(o.offset(4, 4, AISLE_Z), Blocks.SOUL_LANTERN.defaultBlockState(), Block.UPDATE_ALL);
        digPit(level, o.offset(3, 0, 3));
        digPit(level, o.offset(6, 0, 5));
    }

    /**
     * Builds two-high bookshelf rows along z=2 and z=6 for x 2..9. Two-high bookshelf columns at
     * x=3 and x=7 then stand in the aisle, and the air writes at x=4 and x=8 clear cells in or
     * beside the side rows.
     */
    private static void decorateLibrary(ServerLevel level, BlockPos lo) {
        for (int x = 2; x <= 9; x++) {
            level.setBlock(lo.offset(x, 1, 2), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(lo.offset(x, 2, 2), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(lo.offset(x, 1, 6), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(lo.offset(x, 2, 6), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.setBlock(lo.offset(3, 1, AISLE_Z), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(3, 2, AISLE_Z), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(4, 1, 5), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(4, 2, 5), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(4, 1, 2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(4, 2, 2), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(7, 1, AISLE_Z), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(7, 2, AISLE_Z), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(8, 1, 3), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(8, 2, 3), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(8, 1, 6), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(8, 2, 6), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        digPit(level, lo.offset(5, 0, 3));
        digPit(level, lo.offset(6, 0, 5));
        // The lectern replaces the lower bookshelf at (5,1,2); the bookshelf above it remains.
        level.setBlock(lo.offset(5, 1, 2), Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(6, 3, AISLE_Z), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Two-high shelf rows at z=3 and z=5 flank the aisle. Skipping x=4 and x=5 leaves a two-wide
     * cross gap in the middle of both rows.
     */
    private static void decorateStacks(ServerLevel level, BlockPos so) {
        for (int x = 2; x <= 7; x++) {
            if (x == 4 || x == 5) {
                continue;
            }
            level.setBlock(so.offset(x, 1, 3), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(so.offset(x, 2, 3), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(so.offset(x, 1, 5), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(so.offset(x, 2, 5), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.setBlock(so.offset(3, 3, AISLE_Z), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL);
        digPit(level, so.offset(2, 0, 2));
        digPit(level, so.offset(7, 0, 6));
    }

    /** Reliquary: gold and amethyst blocks with soul lanterns. */
    private static void decorateReliquary(ServerLevel level, BlockPos ro) {
        level.setBlock(ro.offset(2, 1, 2), Blocks.GOLD_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(ro.offset(2, 1, 6), Blocks.GOLD_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(ro.offset(7, 1, 2), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(ro.offset(7, 1, 6), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(ro.offset(4, 1, 2), Blocks.SOUL_LANTERN.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(ro.offset(5, 1, 6), Blocks.SOUL_LANTERN.defaultBlockState(), Block.UPDATE_ALL);
        digPit(level, ro.offset(3, 0, 5));
        digPit(level, ro.offset(6, 0, 3));
    }

    /** Restricts the mob to the room's centre, makes it persistent and tags it as an archive mob. */
    public static void confineToRoom(Mob mob, BlockPos o, Room r) {
        // Centre uses integer halves of the room size, one block above the floor.
        BlockPos centre = o.offset(r.sizeX / 2, 1, r.sizeZ / 2);
        // Radius is half the shorter side minus 2, never below 3. Example: a 12x9 room gives 9/2-2
        // = 2, raised to 3; a 22x22 room gives 9.
        int radius = Math.max(3, Math.min(r.sizeX, r.sizeZ) / 2 - 2);
        mob.setHomeTo(centre, radius);
        // Persistent mobs are not despawned by the game's natural despawn rules.
        mob.setPersistenceRequired();
        mob.addTag(ARCHIVE_MOB_TAG);
        if (mob instanceof PathfinderMob pm) {
            // Only pathfinding mobs have this goal selector. At priority 5 the goal walks the mob
            // back toward its home area once it is outside the radius.
            pm.goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(pm, 1.0));
        }
    }

    /**
     * Four skeletons on a 2x2 grid at x offsets 3 and 6 and z offsets 2 and 5, each centred in its
     * block (+0.5) and standing on the floor (Y+1).
     */
    private static List<UUID> spawnSkeletons(ServerLevel level, BlockPos o) {
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Skeleton s = EntityTypes.SKELETON.create(level, EntitySpawnReason.STRUCTURE);
            // create can return null; that mob is skipped, so the list may hold fewer than four
            // IDs.
            if (s == null) {
                continue;
            }
            double sx = o.getX() + 3 + (i % 2) * 3 + 0.5;
            double sz = o.getZ() + 2 + (i / 2) * 3 + 0.5;
            s.snapTo(sx, o.getY() + 1, sz, 0, 0);
            confineToRoom(s, o, Room.SKELETON);
            level.addFreshEntity(s);
            ids.add(s.getUUID());
        }
        return ids;
    }

    /**
     * Same 2x2 layout and null handling as the skeletons. Three cobwebs are then placed on the
     * aisle and near two corners.
     */
    private static List<UUID> spawnSpiders(ServerLevel level, BlockPos o) {
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Spider s = EntityTypes.SPIDER.create(level, EntitySpawnReason.STRUCTURE);
            if (s == null) {
                continue;
            }
            double sx = o.getX() + 3 + (i % 2) * 3 + 0.5;
            double sz = o.getZ() + 2 + (i / 2) * 3 + 0.5;
            s.snapTo(sx, o.getY() + 1, sz, 0, 0);
            confineToRoom(s, o, Room.SPIDER);
            level.addFreshEntity(s);
            ids.add(s.getUUID());
        }
        // A few cobwebs around the room
        level.setBlock(o.offset(5, 3, AISLE_Z), Blocks.COBWEB.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(3, 2, 2), Blocks.COBWEB.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(8, 2, 6), Blocks.COBWEB.defaultBlockState(), Block.UPDATE_ALL);
        return ids;
    }

    /**
     * Five zombies: i%3*2 gives x offsets 3, 5, 7 and i/3*3 gives z offsets 2 or 5. The positions
     * are (3,2), (5,2), (7,2), (3,5) and (5,5).
     */
    private static List<UUID> spawnZombies(ServerLevel level, BlockPos zo) {
        List<UUID> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Zombie z = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.STRUCTURE);
            if (z == null) {
                continue;
            }
            double x = zo.getX() + 3 + (i % 3) * 2 + 0.5;
            double zp = zo.getZ() + 2 + (i / 3) * 3 + 0.5;
            z.snapTo(x, zo.getY() + 1, zp, 0, 0);
            confineToRoom(z, zo, Room.ZOMBIE);
            level.addFreshEntity(z);
            ids.add(z.getUUID());
        }
        return ids;
    }

    private static BlockState hangingLantern() {
        return Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
    }

    private static BlockState hangingSoulLantern() {
        return Blocks.SOUL_LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, true);
    }

    private static BlockState litCandle() {
        return Blocks.CANDLE.defaultBlockState().setValue(BlockStateProperties.LIT, true);
    }

    /**
     * Hangs three lanterns on the aisle at x=3, the middle and sizeX-4, at height sizeY-2 (the top
     * interior layer, just under the ceiling), never below 2. Example: sizeX 12 and sizeY 7 put
     * them at x 3, 6 and 8 at height 5.
     */
    private static void lightCombatRoom(ServerLevel level, BlockPos o, Room r) {
        int y = Math.max(2, r.sizeY - 2);
        level.setBlock(o.offset(3, y, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(o.offset(r.sizeX / 2, y, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(o.offset(r.sizeX - 4, y, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
    }

    /**
     * Returns the shrine button position, (2,2,1), which sits against the north wall. Also clears
     * two cells at x=8 on the aisle.
     */
    private static BlockPos decorateShrine(ServerLevel level, BlockPos so) {
        level.setBlock(so.offset(3, 1, 2), litCandle(), Block.UPDATE_ALL);
        level.setBlock(so.offset(3, 1, 6), litCandle(), Block.UPDATE_ALL);
        level.setBlock(so.offset(5, 1, 2), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(so.offset(5, 1, 6), Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(so.offset(4, 1, AISLE_Z), Blocks.AMETHYST_CLUSTER.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(so.offset(5, 3, AISLE_Z), hangingSoulLantern(), Block.UPDATE_ALL);
        digPit(level, so.offset(2, 0, 2));
        digPit(level, so.offset(2, 0, 6));
        BlockPos button = so.offset(2, 2, 1);
        placeShrineButton(level, button);
        level.setBlock(so.offset(8, 1, AISLE_Z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(so.offset(8, 2, AISLE_Z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        return button;
    }

    /**
     * A wall button facing south is attached to the block north of it. At z offset 1 that block is
     * the room's north wall. Flag 3 is the same combination as Block.UPDATE_ALL.
     */
    private static void placeShrineButton(ServerLevel level, BlockPos button) {
        level.setBlock(button,
                Blocks.STONE_BUTTON.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL),
                3);
    }

    /**
     * Digs out the entire floor (x 1..12, z 1..7), leaving a one-deep drop onto bedrock. It then
     * restores solid WALL landings at both ends of the aisle and steps rising to height 3 at x=7
     * and falling back.
     */
    private static BlockPos decorateParkour(ServerLevel level, BlockPos po) {
        for (int x = 1; x <= 12; x++) {
            for (int z = 1; z <= 7; z++) {
                digPit(level, po.offset(x, 0, z));
            }
        }
        level.setBlock(po.offset(1, 0, AISLE_Z), WALL, Block.UPDATE_ALL);
        level.setBlock(po.offset(12, 0, AISLE_Z), WALL, Block.UPDATE_ALL);
        level.setBlock(po.offset(3, 1, AISLE_Z), WALL, Block.UPDATE_ALL);
        level.setBlock(po.offset(5, 2, AISLE_Z), WALL, Block.UPDATE_ALL);
        level.setBlock(po.offset(7, 3, AISLE_Z), WALL, Block.UPDATE_ALL);
        level.setBlock(po.offset(9, 2, AISLE_Z), WALL, Block.UPDATE_ALL);
        level.setBlock(po.offset(11, 1, AISLE_Z), WALL, Block.UPDATE_ALL);
        level.setBlock(po.offset(2, 6, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(po.offset(7, 6, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(po.offset(12, 6, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        // Marker is the cell just above the first step, the one at height 1 at x=3.
        return po.offset(3, 2, AISLE_Z);
    }

    /**
     * Digs out the floor for x 1..10, then puts floor-level WALL stones in a zigzag (aisle, z3,
     * z5, z3, aisle), with a lantern four blocks above each inner stone.
     */
    private static BlockPos decorateBridge(ServerLevel level, BlockPos bo) {
        for (int x = 1; x <= 10; x++) {
            for (int z = 1; z <= 7; z++) {
                digPit(level, bo.offset(x, 0, z));
            }
        }
        level.setBlock(bo.offset(1, 0, AISLE_Z), WALL, Block.UPDATE_ALL);
        level.setBlock(bo.offset(3, 0, 3), WALL, Block.UPDATE_ALL);
        level.setBlock(bo.offset(5, 0, 5), WALL, Block.UPDATE_ALL);
        level.setBlock(bo.offset(7, 0, 3), WALL, Block.UPDATE_ALL);
        level.setBlock(bo.offset(9, 0, AISLE_Z), WALL, Block.UPDATE_ALL);
        level.setBlock(bo.offset(3, 4, 3), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(bo.offset(5, 4, 5), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(bo.offset(7, 4, 3), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(bo.offset(9, 4, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        // Marker is the cell just above the first off-aisle stone at (3,0,3).
        return bo.offset(3, 1, 3);
    }

    /**
     * Two-high bookshelf walls: z=3 for x 2..9 and z=5 for x 2..7. The air writes then open gaps
     * at x=2 and x=9 in the z=3 wall and at x=8 in the z=5 wall.
     */
    private static BlockPos decorateMaze(ServerLevel level, BlockPos mo) {
        for (int x = 2; x <= 9; x++) {
            level.setBlock(mo.offset(x, 1, 3), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(mo.offset(x, 2, 3), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
        }
        for (int x = 2; x <= 7; x++) {
            level.setBlock(mo.offset(x, 1, 5), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(mo.offset(x, 2, 5), Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
        }
        level.setBlock(mo.offset(2, 1, 3), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(mo.offset(2, 2, 3), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(mo.offset(8, 1, 5), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(mo.offset(8, 2, 5), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(mo.offset(9, 1, 3), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(mo.offset(9, 2, 3), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        digPit(level, mo.offset(4, 0, 6));
        digPit(level, mo.offset(6, 0, 2));
        level.setBlock(mo.offset(2, 3, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(mo.offset(6, 3, 2), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(mo.offset(9, 3, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        // Marker is the aisle cell at x=2, just inside the west side of the maze.
        return mo.offset(2, 1, AISLE_Z);
    }

    /**
     * Returns the lever position, (4,2,1), which sits against the north wall. The lever is placed
     * unpowered and facing south, so it is attached to that wall.
     */
    private static BlockPos decorateLeverRoom(ServerLevel level, BlockPos lo) {
        level.setBlock(lo.offset(3, 1, 2), Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(6, 1, 6), Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(4, 3, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        level.setBlock(lo.offset(7, 3, AISLE_Z), hangingLantern(), Block.UPDATE_ALL);
        digPit(level, lo.offset(2, 0, 6));
        digPit(level, lo.offset(7, 0, 2));
        BlockPos lever = lo.offset(4, 2, 1);
        level.setBlock(lever,
                Blocks.LEVER.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)
                        .setValue(LeverBlock.POWERED, false),
                3);
        return lever;
    }

    private static void decorateChapel(ServerLevel level, BlockPos co) {
        level.setBlock(co.offset(2, 1, 2), litCandle(), Block.UPDATE_ALL);
        level.setBlock(co.offset(2, 1, 6), litCandle(), Block.UPDATE_ALL);
        level.setBlock(co.offset(7, 1, 2), litCandle(), Block.UPDATE_ALL);
        level.setBlock(co.offset(7, 1, 6), litCandle(), Block.UPDATE_ALL);
        level.setBlock(co.offset(4, 1, AISLE_Z), Blocks.ENCHANTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(co.offset(5, 3, AISLE_Z), hangingSoulLantern(), Block.UPDATE_ALL);
        digPit(level, co.offset(3, 0, 3));
        digPit(level, co.offset(6, 0, 5));
    }

    /**
     * Four pits at x=2 and x=3 on rows z=2 and z=6, and one hanging soul lantern on the aisle.
     */
    private static void decorateAnte(ServerLevel level, BlockPos po) {
        digPit(level, po.offset(2, 0, 2));
        digPit(level, po.offset(2, 0, 6));
        digPit(level, po.offset(3, 0, 2));
        digPit(level, po.offset(3, 0, 6));
        level.setBlock(po.offset(2, 3, AISLE_Z), hangingSoulLantern(), Block.UPDATE_ALL);
    }

    /**
     * x and z each take the values 3, 8, 13 and 18, giving 16 hanging lanterns on the top interior
     * layer (y=8) of the boss room.
     */
    private static void decorateBoss(ServerLevel level, BlockPos bo) {
        for (int x = 3; x <= 18; x += 5) {
            for (int z = 3; z <= 18; z += 5) {
                level.setBlock(bo.offset(x, 8, z), hangingLantern(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Places a 3x3 portal at the origin height on a WALL base, with the layer above set to air.
     */
    private static void placeSurfacePortal(ServerLevel level, BlockPos origin) {
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                level.setBlock(origin.offset(x, -1, z), WALL, Block.UPDATE_ALL);
                level.setBlock(origin.offset(x, 0, z),
                        ModBlocks.ARCHIVE_PORTAL.get().defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(origin.offset(x, 1, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Clears both cells of a two-high gate, the given position and the one above.
     */
    public static void openGate(ServerLevel level, BlockPos gate) {
        level.setBlock(gate, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(gate.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Fills both cells of a two-high gate with WALL.
     */
    public static void sealGate(ServerLevel level, BlockPos gate) {
        level.setBlock(gate, WALL, Block.UPDATE_ALL);
        level.setBlock(gate.above(), WALL, Block.UPDATE_ALL);
    }

    private static void punchEastWestDoor(ServerLevel level, BlockPos door) {
        level.setBlock(door, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(door.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Writes state into every cell of an sx × sy × sz box starting at o, with one setBlock per
     * cell. A zero or negative size writes nothing.
     */
    private static void fillRoom(ServerLevel level, BlockPos o, int sx, int sy, int sz, BlockState state) {
        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    level.setBlock(o.offset(x, y, z), state, Block.UPDATE_ALL);
                }
            }
        }
    }

    private static void hollow(ServerLevel level, BlockPos o, int sx, int sy, int sz) {
        fillRoom(level, o, sx, sy, sz, Blocks.AIR.defaultBlockState());
    }

    /**
     * Turns one floor cell into a one-deep pit. The cell becomes air, and bedrock is placed under
     * it and under its four horizontal neighbours. Bedrock written by overlapping pits simply
     * overlaps.
     */
    private static void digPit(ServerLevel level, BlockPos floor) {
        level.setBlock(floor, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos bottom = floor.below();
        level.setBlock(bottom, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            level.setBlock(bottom.relative(d), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
