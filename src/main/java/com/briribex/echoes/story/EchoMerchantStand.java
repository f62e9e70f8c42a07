/*
 * Builds and maintains Echo camps in the overworld, one site per cardinal direction from spawn.
 * Each site holds a trading booth between two small houses, with a cleric merchant in the booth
 * and one companion villager in each house. Site choice draws from a random seeded by the world
 * seed, so the same directions get the same distances each time. Sites and a camp generation
 * number are saved in StorySavedData. Blocks are rebuilt at once, while NPC respawns go through
 * the server executor, and only the most recently scheduled job does any work. `tick` trims extra
 * or stale villagers and keeps merchants at home with trades that match the rewrite state.
 */
package com.briribex.echoes.story;

import com.briribex.echoes.Compat;
import com.briribex.echoes.RewrittenMod;
import com.briribex.echoes.item.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Scattered Echo camps around spawn: merchant stand + two survivor houses.
 * Camp anchors are saved in {@link StorySavedData} so NPCs return after a new Great Rewrite.
 */
public final class EchoMerchantStand {

    /**
     * Inclusive range, in blocks, for each camp's distance from spawn along its axis, since
     * `Mth.nextInt` includes both ends.
     */
    public static final int MIN_DISTANCE = 150;
    public static final int MAX_DISTANCE = 500;

    /**
     * The order matters: `pickFreshSites` and `predictedSite` each take one distance per entry, in
     * this order, from identically seeded randoms. Reordering this array changes which distance
     * each direction receives.
     */
    private static final Direction[] CARDINALS = {
            Direction.EAST, Direction.WEST, Direction.NORTH, Direction.SOUTH
    };

    /**
     * Counts `tick` calls so the camp upkeep runs on every 20th call. It is static, so it is
     * shared across calls rather than stored per level.
     */
    private static int homeTicker;
    /**
     * Raised by each `scheduleRespawnCampNpcs` call. A queued respawn compares the id it captured
     * against this field and returns early once a newer job has been scheduled.
     */
    private static int respawnJobId;

    private EchoMerchantStand() {}

    public static void ensurePlaced(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return;
        StorySavedData story = StorySavedData.get(level);
        // The camps already exist and their positions are known, so there is nothing to do.
        if (story.isEchoStandsPlaced() && !story.getEchoCampOrigins().isEmpty()) return;
        // The flag says the camps were placed but the saved positions are gone. Sites are picked
        // again; with the same seeded draws, the same directions and distances come back, and only
        // the surface search can land differently. NPCs keep the current generation, because no
        // bump happens here.
        if (story.isEchoStandsPlaced() && story.getEchoCampOrigins().isEmpty()) {
            List<BlockPos> recovered = pickFreshSites(level);
            rebuildCampStructures(level, recovered);
            story.setEchoCampOrigins(recovered);
            scheduleRespawnCampNpcs(level, recovered, story.getEchoCampGeneration());
            RewrittenMod.LOGGER.info("Recovered {} Echo merchant camp origins", recovered.size());
            return;
        }

        // This is the first placement: pick the sites, build the blocks, save the sites, then
        // queue the NPCs.
        List<BlockPos> origins = pickFreshSites(level);
        rebuildCampStructures(level, origins);
        story.setEchoCampOrigins(origins);
        scheduleRespawnCampNpcs(level, origins, story.getEchoCampGeneration());
        RewrittenMod.LOGGER.info("Placed {} Echo merchant camps around spawn", origins.size());
    }

    /** At Great Rewrite: keep saved sites, rebuild houses, roll new ghost residents. */
    public static void restoreAfterRewrite(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return;
        StorySavedData story = StorySavedData.get(level);
        // Returns the saved sites, or picks fresh ones and saves them when none are stored.
        List<BlockPos> origins = campOrigins(level, story);
        // The generation is bumped before the respawn is queued. Any villager tagged with an older
        // generation then counts as stale, and `purgeStaleSurvivors` or `enforceCampNpc` removes
        // it.
        int gen = story.bumpEchoCampGeneration();
        rebuildCampStructures(level, origins);
        story.setEchoCampOrigins(origins);
        scheduleRespawnCampNpcs(level, origins, gen);
        RewrittenMod.LOGGER.info("Restored {} Echo merchant camps after Great Rewrite (gen {})",
                origins.size(), gen);
    }

    /**
     * Loads the chunks around every site first, then builds the blocks only. `placeCamp` is called
     * with `respawnNpcs` false, because NPCs come from the queued respawn instead.
     */
    private static void rebuildCampStructures(ServerLevel level, List<BlockPos> origins) {
        loadCampChunks(level, origins);
        RandomSource random = campRandom(level);
        for (BlockPos site : origins) {
            placeCamp(level, site, random, false);
        }
    }

    /**
     * Positions are copied into immutable ones before the lambda captures them, because the task
     * runs later on the server executor. The job id is taken here so the task can detect a newer
     * schedule.
     */
    private static void scheduleRespawnCampNpcs(ServerLevel level, List<BlockPos> origins, int generation) {
        List<BlockPos> sites = new ArrayList<>(origins.size());
        for (BlockPos p : origins) {
            sites.add(p.immutable());
        }
        int job = ++respawnJobId;
        level.getServer().execute(() -> respawnCampNpcs(level, sites, generation, job));
    }

    private static void respawnCampNpcs(ServerLevel level, List<BlockPos> origins, int generation, int job) {
        // Returns when the server is gone, when there are no sites, or when a later
        // `scheduleRespawnCampNpcs` call has replaced this job.
        if (level.getServer() == null || origins.isEmpty() || job != respawnJobId) return;
        loadCampChunks(level, origins);
        // Stale survivors anywhere in the level are removed before the new residents are placed.
        purgeStaleSurvivors(level, generation);
        for (BlockPos site : origins) {
            // `clearCampEntities` removes every item frame in the camp box, which includes the
            // stand's frames. That is why `placeStand` is called right after it for the same site.
            clearCampEntities(level, site);
            placeStand(level, site); // the clear took the stand's frames with it
        }
        RandomSource random = campRandom(level);
        for (BlockPos site : origins) {
            // These offsets must match the house origins used in `placeCamp`. Each house's offset
            // `(2,1,2)` is the centre of its 5x5 interior, one block above the floor.
            BlockPos houseA = site.offset(-7, 0, 1);
            BlockPos houseB = site.offset(7, 0, 1);
            // The merchant stands at the centre of the booth interior, and that spot is recorded
            // as its home.
            spawnMerchant(level, site.offset(2, 1, 2), generation);
            spawnCompanion(level, houseA.offset(2, 1, 2), random, generation);
            spawnCompanion(level, houseB.offset(2, 1, 2), random, generation);
        }
        // A second task is queued so `enforceCampNpc` runs after these spawns have been added. It
        // discards duplicates if a site already had residents, and it is skipped if a newer job
        // exists.
        level.getServer().execute(() -> {
            if (job != respawnJobId) return;
            enforceCampNpc(level);
        });
        RewrittenMod.LOGGER.info("Respawned Echo camp NPCs at {} sites (gen {})",
                origins.size(), generation);
    }

    /**
     * Loads the 3x3 chunks around each site. A right shift by 4 floors the coordinate into a chunk
     * index, even for negatives: x = -150 gives chunk -10, and x = 150 gives chunk 9.
     */
    private static void loadCampChunks(ServerLevel level, List<BlockPos> origins) {
        for (BlockPos site : origins) {
            int cx = site.getX() >> 4;
            int cz = site.getZ() >> 4;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.getChunk(cx + dx, cz + dz);
                }
            }
        }
    }

    public static void tick(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return;
        // Uses pre-increment, so the body runs on the 20th call and the counter then resets to 0.
        if (++homeTicker < 20) return;
        homeTicker = 0;
        enforceCampNpc(level);
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof Villager villager)) continue;
            // Villagers that are trading are skipped, so they are not teleported and their offers
            // are not replaced mid-trade.
            if (!EchoSurvivorTags.isMerchant(villager) || villager.isRemoved() || villager.isTrading()) continue;
            keepMerchantHome(level, villager);
            ensureEyeTrades(level, villager);
        }
    }

    /** Keep at most one merchant + two companions near each camp; drop stale spawns. */
    private static void enforceCampNpc(ServerLevel level) {
        // For each saved site, collects the non-removed villagers inside `campBounds` and sorts
        // them. Stale ones are discarded, merchants are found by tag or by name, and companions by
        // the survivor tag. The first merchant and the first two companions in list order are
        // kept.
        StorySavedData story = StorySavedData.get(level);
        int gen = story.getEchoCampGeneration();
        purgeStaleSurvivors(level, gen);

        List<BlockPos> origins = story.getEchoCampOrigins();
        if (origins.isEmpty()) return;

        for (BlockPos site : origins) {
            AABB box = campBounds(site);
            List<Villager> merchants = new ArrayList<>();
            List<Villager> companions = new ArrayList<>();
            for (Villager v : level.getEntitiesOfClass(Villager.class, box)) {
                if (v.isRemoved()) continue;
                if (EchoSurvivorTags.isStaleSurvivor(v, gen)) {
                    v.discard();
                    continue;
                }
                if (EchoSurvivorTags.isMerchant(v) || isEchoMerchantNamed(v)) {
                    merchants.add(v);
                } else if (EchoSurvivorTags.isSurvivor(v)) {
                    companions.add(v);
                }
            }
            // Starts at index 1 so that only the first merchant survives. With three merchants,
            // indices 1 and 2 are discarded.
            for (int i = 1; i < merchants.size(); i++) {
                merchants.get(i).discard();
            }
            // Starts at index 2 so that two companions remain. With four companions, indices 2 and
            // 3 go.
            for (int i = 2; i < companions.size(); i++) {
                companions.get(i).discard();
            }
        }
    }

    /**
     * Compares resolved text, not components. Both sides go through `getString`, so the name set
     * by `spawnMerchant` matches. Any villager whose custom name has the same text also matches.
     */
    private static boolean isEchoMerchantNamed(Villager villager) {
        Component name = villager.getCustomName();
        if (name == null) return false;
        return name.getString().equals(Component.translatable("entity.rewritten.echo_merchant").getString());
    }

    /**
     * Stale villagers are collected first and discarded afterwards, so the entity iteration is not
     * changed while it is running.
     */
    private static void purgeStaleSurvivors(ServerLevel level, int currentGeneration) {
        List<Villager> remove = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Villager villager
                    && EchoSurvivorTags.isStaleSurvivor(villager, currentGeneration)) {
                remove.add(villager);
            }
        }
        for (Villager v : remove) {
            v.discard();
        }
    }

    private static List<BlockPos> campOrigins(ServerLevel level, StorySavedData story) {
        List<BlockPos> stored = story.getEchoCampOrigins();
        if (!stored.isEmpty()) return stored;
        List<BlockPos> picked = pickFreshSites(level);
        story.setEchoCampOrigins(picked);
        return picked;
    }

    /**
     * Draws one distance per direction, in `CARDINALS` order, and steps along that axis. For
     * example, if EAST draws 300, the target is (spawn.x + 300, spawn.z). If WEST then draws 200,
     * its target is (spawn.x - 200, spawn.z). `findSurface` then refines each target.
     */
    private static List<BlockPos> pickFreshSites(ServerLevel level) {
        BlockPos spawn = Compat.spawnPos(level);
        RandomSource random = campRandom(level);
        List<BlockPos> sites = new ArrayList<>(4);
        for (Direction dir : CARDINALS) {
            int dist = Mth.nextInt(random, MIN_DISTANCE, MAX_DISTANCE);
            BlockPos site = findSurface(level,
                    spawn.getX() + dir.getStepX() * dist,
                    spawn.getZ() + dir.getStepZ() * dist);
            if (site != null) sites.add(site.immutable());
        }
        return sites;
    }

    /**
     * Does nothing for a merchant with no recorded home, or when its booth walls are broken, which
     * lets it leave a breached booth. Otherwise it snaps the merchant back to the home block's
     * centre once it drifts more than about 0.74 blocks, the square root of 0.55. Its velocity is
     * zeroed at the same time.
     */
    private static void keepMerchantHome(ServerLevel level, Villager villager) {
        BlockPos home = EchoSurvivorTags.merchantHome(villager);
        if (home == null || isBoothBreached(level, home)) return;
        double dx = villager.getX() - (home.getX() + 0.5);
        double dz = villager.getZ() - (home.getZ() + 0.5);
        if (dx * dx + dz * dz > 0.55) {
            villager.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            villager.setDeltaMovement(0, 0, 0);
        }
    }

    /**
     * Forces the cleric profession at level 5, and finalizes it, whenever the profession differs.
     * Before the rewrite is done, any existing offers are emptied. After it, the offer list is
     * replaced with the Eye of Echo set unless an eye trade is already present.
     */
    private static void ensureEyeTrades(ServerLevel level, Villager villager) {
        if (!villager.getVillagerData().profession().is(VillagerProfession.CLERIC)) {
            villager.setVillagerData(villager.getVillagerData()
                    .withProfession(level.registryAccess(), VillagerProfession.CLERIC)
                    .withLevel(5));
            villager.setVillagerDataFinalized(true);
        }
        if (!StorySavedData.get(level).isRewriteDone()) {
            if (hasEyeTrade(villager) || !villager.getOffers().isEmpty()) {
                villager.setOffers(new MerchantOffers());
            }
            return;
        }
        if (!hasEyeTrade(villager)) {
            villager.setOffers(createEyeOffers());
        }
    }

    /** Blocks trading with Echo merchants until the Great Rewrite is done. */
    public static boolean onMerchantInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        // Returns true only when a server player targets a tagged merchant before the rewrite is
        // done, after the locked message is sent. Every other case returns false and leaves the
        // interaction alone.
        if (!(event.getEntity() instanceof ServerPlayer player)) return false;
        if (!(event.getTarget() instanceof Villager villager) || !EchoSurvivorTags.isMerchant(villager)) {
            return false;
        }
        if (!(player.level() instanceof ServerLevel level)) return false;
        // The rewrite flag is read from the overworld's data even when the player is in another
        // dimension. The player's own level is used only if the overworld is missing.
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) overworld = level;
        if (StorySavedData.get(overworld).isRewriteDone()) {
            return false;
        }
        Compat.tell(player, Component.translatable("message.rewritten.eye_of_echo_locked"), true);
        return true;
    }

    /**
     * Reports false for null or empty offers. It also reports false if reading the offers throws,
     * because any exception is swallowed.
     */
    private static boolean hasEyeTrade(Villager villager) {
        try {
            MerchantOffers offers = villager.getOffers();
            if (offers == null || offers.isEmpty()) return false;
            for (MerchantOffer offer : offers) {
                if (offer.getResult().is(ModItems.EYE_OF_ECHO.get())) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Creates a new random on every call, so each caller starts from the same sequence for a given
     * world seed. This is what lets `predictedSite` reproduce `pickFreshSites`.
     */
    private static RandomSource campRandom(ServerLevel level) {
        return RandomSource.create(level.getSeed() ^ 0xEC40EAD1L);
    }

    /**
     * This may pick and save fresh sites when none are stored yet.
     */
    public static List<BlockPos> allSites(ServerLevel level) {
        return campOrigins(level, StorySavedData.get(level));
    }

    /**
     * Samples a 5x5 grid of columns, 4 blocks apart, spanning -8 to +8 around (x, z). In each
     * column it scans down up to 6 blocks from the heightmap top for a cell with no collision
     * above a solid-render block. Among the candidates, the one with the lowest `slopeScore` wins,
     * and on a tie the first one found stays.
     */
    private static BlockPos findSurface(ServerLevel level, int x, int z) {
        BlockPos best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int ox = -8; ox <= 8; ox += 4) {
            for (int oz = -8; oz <= 8; oz += 4) {
                int cx = x + ox;
                int cz = z + oz;
                // Loads the chunk so the heightmap is read from generated terrain.
                level.getChunk(cx >> 4, cz >> 4);
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, cx, cz);
                BlockPos feet = new BlockPos(cx, y, cz);
                for (int dy = 0; dy < 6; dy++) {
                    BlockPos tryFeet = feet.below(dy);
                    BlockPos below = tryFeet.below();
                    if (level.getBlockState(tryFeet).getCollisionShape(level, tryFeet).isEmpty()
                            && level.getBlockState(below).isSolidRender()) {
                        int score = slopeScore(level, tryFeet);
                        if (score < bestScore) {
                            bestScore = score;
                            best = tryFeet;
                        }
                        // Only the highest valid cell in each column is considered.
                        break;
                    }
                }
            }
        }
        if (best != null) return best;
        level.getChunk(x >> 4, z >> 4);
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        // The fallback uses the heightmap at the centre, raised to at least 8 blocks above the
        // world minimum. With a minimum of -64, y is at least -56.
        return new BlockPos(x, Math.max(y, level.getMinY() + 8), z);
    }

    /**
     * Sums the absolute height differences between the feet and the surface at the eight points 3
     * blocks away. Flat ground scores 0; if every neighbour is one block higher, the score is 8.
     * Lower means flatter.
     */
    private static int slopeScore(ServerLevel level, BlockPos feet) {
        int y0 = feet.getY();
        int score = 0;
        for (int dx = -3; dx <= 3; dx += 3) {
            for (int dz = -3; dz <= 3; dz += 3) {
                if (dx == 0 && dz == 0) continue;
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, feet.getX() + dx, feet.getZ() + dz);
                score += Math.abs(y - y0);
            }
        }
        return score;
    }

    /**
     * Layout relative to the stand origin: the stand occupies x 0..4 and z 0..4. House A occupies
     * x -7..-3 with its door facing EAST, and house B occupies x 7..11 with its door facing WEST.
     * Both houses sit at z 1..5, so their doors face the stand.
     */
    private static void placeCamp(ServerLevel level, BlockPos origin, RandomSource random, boolean respawnNpcs) {
        // With radius 10, the pad covers x -10..14 and z -2..10. That spans both houses plus the
        // 2-block clearing that `clearAroundHouse` adds around each one.
        flattenPad(level, origin, 10);
        BlockPos houseA = origin.offset(-7, 0, 1);
        BlockPos houseB = origin.offset(7, 0, 1);
        placeHouse(level, houseA, Direction.EAST, origin);
        placeHouse(level, houseB, Direction.WEST, origin);
        placeStand(level, origin);
        if (!respawnNpcs) return;
        int gen = StorySavedData.get(level).getEchoCampGeneration();
        clearCampEntities(level, origin);
        placeStand(level, origin); // the clear took the stand's frames with it
        spawnMerchant(level, origin.offset(2, 1, 2), gen);
        spawnCompanion(level, houseA.offset(2, 1, 2), random, gen);
        spawnCompanion(level, houseB.offset(2, 1, 2), random, gen);
    }

    /**
     * Within `campBounds`, removes survivor-tagged villagers and merchant-named villagers. It also
     * removes every item frame, each emptied before it is discarded, and every dropped item.
     */
    private static void clearCampEntities(ServerLevel level, BlockPos standOrigin) {
        AABB box = campBounds(standOrigin);
        for (Villager v : level.getEntitiesOfClass(Villager.class, box)) {
            if (EchoSurvivorTags.isSurvivor(v) || isEchoMerchantNamed(v)) {
                v.discard();
            }
        }
        for (ItemFrame frame : level.getEntitiesOfClass(ItemFrame.class, box)) {
            frame.setItem(ItemStack.EMPTY, false);
            frame.discard();
        }
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
            item.discard();
        }
    }

    /**
     * The box spans 52 x 24 x 44 blocks. In x it runs from origin - 24 to origin + 28, which
     * covers both houses (x -7..11) with margin. It runs from 8 below the origin to 16 above.
     */
    private static AABB campBounds(BlockPos standOrigin) {
        return new AABB(
                standOrigin.getX() - 24, standOrigin.getY() - 8, standOrigin.getZ() - 20,
                standOrigin.getX() + 28, standOrigin.getY() + 16, standOrigin.getZ() + 24);
    }

    /** Clears the space above the camp pad and lays supported grass so nothing is left in mid-air. */
    private static void flattenPad(ServerLevel level, BlockPos origin, int radius) {
        // `ground` is one block below the origin level. For each column, the seven cells from the
        // origin's y up to y + 6 are cleared, and grass is laid at the ground level with fill
        // beneath it.
        for (int dx = -radius; dx <= radius + 4; dx++) {
            for (int dz = -2; dz <= radius; dz++) {
                BlockPos ground = origin.offset(dx, -1, dz);
                for (int y = 0; y <= 6; y++) {
                    clearCarvable(level, ground.above(y + 1));
                }
                placeSupportedGrass(level, ground);
            }
        }
    }

    private static void placeSupportedGrass(ServerLevel level, BlockPos ground) {
        level.setBlock(ground, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        fillSupportUnder(level, ground);
    }

    /** Dirt under a terraform column so nothing hovers on a cliff edge. */
    private static void fillSupportUnder(ServerLevel level, BlockPos surface) {
        // Walks down from below the surface, turning each block that is not solid-render into
        // dirt. It stops at the first solid-render block or just above the world minimum. Air or
        // water under a cliff-edge column becomes dirt, so the grass has support.
        BlockPos p = surface.below();
        int minY = level.getMinY() + 1;
        while (p.getY() >= minY) {
            BlockState state = level.getBlockState(p);
            if (state.isSolidRender()) break;
            level.setBlock(p, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
            p = p.below();
        }
    }

    private static void clearCarvable(ServerLevel level, BlockPos p) {
        BlockState state = level.getBlockState(p);
        if (state.isAir()) return;
        float hardness = state.getDestroySpeed(level, p);
        // Leaves unbreakable blocks (negative hardness), very hard blocks (hardness 50 or more),
        // and bedrock untouched. Everything else is replaced with air.
        if (hardness < 0 || hardness >= 50 || state.is(Blocks.BEDROCK)) return;
        level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Builds a 5x5 booth: a stripped-log floor, two-high plank walls around a hollow 3x3 interior,
     * and a bottom-slab counter at x 1..3 on the z = 4 side. Fence posts stand at the corners at
     * height 3, with a wool awning at height 4. The merchant's home, offset `(2,1,2)`, is the
     * interior centre.
     */
    private static void placeStand(ServerLevel level, BlockPos o) {
        BlockState floor = Blocks.STRIPPED_OAK_LOG.defaultBlockState();
        BlockState wall = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState post = Blocks.OAK_FENCE.defaultBlockState();
        BlockState awning = Blocks.WOOL.pick(DyeColor.RED).defaultBlockState();
        BlockState counter = Blocks.OAK_SLAB.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                level.setBlock(o.offset(x, 0, z), floor, Block.UPDATE_ALL);
            }
        }
        for (int y = 1; y <= 2; y++) {
            for (int x = 0; x < 5; x++) {
                for (int z = 0; z < 5; z++) {
                    boolean edge = x == 0 || x == 4 || z == 0 || z == 4;
                    if (!edge) {
                        level.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    } else if (z == 4 && y == 1 && x >= 1 && x <= 3) {
                        level.setBlock(o.offset(x, y, z), counter, Block.UPDATE_ALL);
                    } else {
                        level.setBlock(o.offset(x, y, z), wall, Block.UPDATE_ALL);
                    }
                }
            }
        }
        level.setBlock(o.offset(0, 3, 0), post, Block.UPDATE_ALL);
        level.setBlock(o.offset(4, 3, 0), post, Block.UPDATE_ALL);
        level.setBlock(o.offset(0, 3, 4), post, Block.UPDATE_ALL);
        level.setBlock(o.offset(4, 3, 4), post, Block.UPDATE_ALL);
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                level.setBlock(o.offset(x, 4, z), awning, Block.UPDATE_ALL);
            }
        }
        // The overhang at z = 5 goes beyond the 5x5 base. This is why `inStandFootprint` accepts
        // dz up to 5.
        for (int x = 0; x < 5; x++) {
            level.setBlock(o.offset(x, 3, 5), Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.NORTH)
                    .setValue(StairBlock.HALF, Half.TOP), Block.UPDATE_ALL);
            level.setBlock(o.offset(x, 4, 5), awning, Block.UPDATE_ALL);
        }

        level.setBlock(o.offset(1, 1, 1), Blocks.FLOWER_POT.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(3, 1, 1), Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(2, 3, 2), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL);

        // Each frame faces away from the wall it hangs on, inside the booth. For example, the
        // frame at `(1,2,1)` facing SOUTH rests against the back wall at z = 0, and the frame at
        // `(1,1,2)` facing EAST rests against the x = 0 wall.
        placeFrame(level, o.offset(1, 2, 1), Direction.SOUTH, new ItemStack(Items.POTION));
        placeFrame(level, o.offset(1, 1, 2), Direction.EAST, new ItemStack(Items.SPLASH_POTION));
        placeFrame(level, o.offset(3, 2, 1), Direction.SOUTH, new ItemStack(Items.ENDER_PEARL));
        placeFrame(level, o.offset(3, 1, 2), Direction.WEST, new ItemStack(Items.ENDER_PEARL));
    }

    /**
     * The surroundings are cleared before the shell is built, so the clearing does not cut into
     * the walls. The shell has a cobblestone floor and plank walls from y 1 to 3, with the whole y
     * = 3 layer solid as a ceiling. A stair gable sits at y 4 with a plank ridge at y 5.
     */
    private static void placeHouse(ServerLevel level, BlockPos o, Direction doorFaces, BlockPos standOrigin) {
        BlockState wall = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState floor = Blocks.COBBLESTONE.defaultBlockState();
        BlockState roof = Blocks.OAK_STAIRS.defaultBlockState();
        clearAroundHouse(level, o, doorFaces, standOrigin);

        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                level.setBlock(o.offset(x, 0, z), floor, Block.UPDATE_ALL);
            }
        }
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < 5; x++) {
                for (int z = 0; z < 5; z++) {
                    boolean edge = x == 0 || x == 4 || z == 0 || z == 4 || y == 3;
                    if (edge) {
                        level.setBlock(o.offset(x, y, z), wall, Block.UPDATE_ALL);
                    } else {
                        level.setBlock(o.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
        // The door goes in the middle of the wall on the `doorFaces` side. The `default` branch
        // covers SOUTH.
        BlockPos door = switch (doorFaces) {
            case EAST -> o.offset(4, 1, 2);
            case WEST -> o.offset(0, 1, 2);
            case NORTH -> o.offset(2, 1, 0);
            default -> o.offset(2, 1, 4);
        };
        // Both door halves are set explicitly, each with the same facing.
        level.setBlock(door, Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, doorFaces)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), Block.UPDATE_ALL);
        level.setBlock(door.above(), Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, doorFaces)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);

        for (int x = 0; x < 5; x++) {
            level.setBlock(o.offset(x, 4, 1), roof.setValue(StairBlock.FACING, Direction.SOUTH), Block.UPDATE_ALL);
            level.setBlock(o.offset(x, 4, 3), roof.setValue(StairBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
            level.setBlock(o.offset(x, 5, 2), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        }
        placeBed(level, o.offset(1, 1, 3), Direction.EAST);
        level.setBlock(o.offset(3, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(o.offset(2, 2, 2), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Covers a 9x9 area from -2 to 6 around the house origin. Columns outside the 5x5 house have
     * their six cells above ground cleared, and every column gets grass. Columns inside the stand
     * footprint are skipped, so the stand survives. A path three cells wide and two steps long is
     * then cleared outward from the door, three blocks high.
     */
    private static void clearAroundHouse(ServerLevel level, BlockPos o, Direction doorFaces, BlockPos standOrigin) {
        for (int dx = -2; dx <= 6; dx++) {
            for (int dz = -2; dz <= 6; dz++) {
                boolean inside = dx >= 0 && dx <= 4 && dz >= 0 && dz <= 4;
                BlockPos ground = o.offset(dx, -1, dz);
                // Only x and z are compared, so the y of the position passed in does not affect
                // the result.
                if (inStandFootprint(standOrigin, ground.above())) {
                    continue;
                }
                if (!inside) {
                    for (int y = 0; y <= 5; y++) {
                        BlockPos cell = ground.above(y + 1);
                        if (!inStandFootprint(standOrigin, cell)) {
                            clearCarvable(level, cell);
                        }
                    }
                }
                placeSupportedGrass(level, ground);
            }
        }

        BlockPos doorFeet = switch (doorFaces) {
            case EAST -> o.offset(4, 1, 2);
            case WEST -> o.offset(0, 1, 2);
            case NORTH -> o.offset(2, 1, 0);
            default -> o.offset(2, 1, 4);
        };
        // With `side` ranging from -1 to 1 along this direction, each step clears three cells
        // across. For house A, the door is at stand x -3, so the path reaches x -2 and -1 and
        // stops short of the stand at 0.
        Direction left = doorFaces.getClockWise();
        for (int forward = 1; forward <= 2; forward++) {
            BlockPos step = doorFeet.relative(doorFaces, forward);
            for (int side = -1; side <= 1; side++) {
                BlockPos cell = step.relative(left, side);
                if (inStandFootprint(standOrigin, cell)) continue;
                placeSupportedGrass(level, cell.below());
                for (int y = 0; y <= 2; y++) {
                    clearCarvable(level, cell.above(y));
                }
            }
        }
    }

    /**
     * Treats cells at x 0..4 and z 0..5 from the stand origin as the stand, ignoring y. The extra
     * row at z = 5 is the awning overhang.
     */
    private static boolean inStandFootprint(BlockPos standOrigin, BlockPos cell) {
        int dx = cell.getX() - standOrigin.getX();
        int dz = cell.getZ() - standOrigin.getZ();
        return dx >= 0 && dx <= 4 && dz >= 0 && dz <= 5;
    }

    /**
     * Both halves are placed explicitly, with the head one block toward `facing`. The house bed
     * uses foot `(1,1,3)` and head `(2,1,3)`.
     */
    private static void placeBed(ServerLevel level, BlockPos foot, Direction facing) {
        BlockPos head = foot.relative(facing);
        Block bed = Blocks.BED.pick(DyeColor.WHITE);
        level.setBlock(foot, bed.defaultBlockState()
                .setValue(BedBlock.FACING, facing)
                .setValue(BedBlock.PART, BedPart.FOOT), Block.UPDATE_ALL);
        level.setBlock(head, bed.defaultBlockState()
                .setValue(BedBlock.FACING, facing)
                .setValue(BedBlock.PART, BedPart.HEAD), Block.UPDATE_ALL);
    }

    /**
     * Any block at the frame's position is replaced with air first. The frame then receives its
     * own copy of the item.
     */
    private static void placeFrame(ServerLevel level, BlockPos pos, Direction face, ItemStack item) {
        if (!level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        ItemFrame frame = new ItemFrame(level, pos, face);
        frame.setItem(item.copy(), false);
        level.addFreshEntity(frame);
    }

    /**
     * Creates a villager at the centre of the feet block with yaw 180, makes it a finalized cleric
     * at level 5, and gives it the merchant name. It is tagged as a merchant, with `feet` as its
     * home and `campGeneration` as its generation.
     */
    private static void spawnMerchant(ServerLevel level, BlockPos feet, int campGeneration) {
        var entityType = EntityTypes.VILLAGER;
        Villager villager = entityType.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (villager == null) return;
        villager.snapTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, 180.0f, 0.0f);
        villager.finalizeSpawn(level, level.getCurrentDifficultyAt(feet), EntitySpawnReason.MOB_SUMMONED, null);
        villager.setVillagerData(villager.getVillagerData()
                .withProfession(level.registryAccess(), VillagerProfession.CLERIC)
                .withLevel(5));
        villager.setVillagerDataFinalized(true);
        villager.setCustomName(Component.translatable("entity.rewritten.echo_merchant"));
        villager.setCustomNameVisible(true);
        if (StorySavedData.get(level).isRewriteDone()) {
            villager.setOffers(createEyeOffers());
        } else {
            villager.setOffers(new MerchantOffers());
        }
        EchoSurvivorTags.markMerchant(villager, feet, campGeneration);
        level.addFreshEntity(villager);
        if (StorySavedData.get(level).isRewriteDone()) {
            villager.setOffers(createEyeOffers());
        }
    }

    /**
     * Creates a villager with a random yaw, no profession at level 1, finalized, and tagged as a
     * survivor of `campGeneration`.
     */
    private static void spawnCompanion(ServerLevel level, BlockPos feet, RandomSource random, int campGeneration) {
        var entityType = EntityTypes.VILLAGER;
        Villager villager = entityType.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (villager == null) return;
        villager.snapTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, random.nextFloat() * 360.0f, 0.0f);
        villager.finalizeSpawn(level, level.getCurrentDifficultyAt(feet), EntitySpawnReason.MOB_SUMMONED, null);
        villager.setVillagerData(villager.getVillagerData()
                .withProfession(level.registryAccess(), VillagerProfession.NONE)
                .withLevel(1));
        villager.setVillagerDataFinalized(true);
        EchoSurvivorTags.markSurvivor(villager, campGeneration);
        level.addFreshEntity(villager);
    }

    /**
     * Five trades, each giving one Eye of Echo. The costs are 32 copper ingots, 16 iron ingots, 8
     * diamonds, 4 netherite scrap, or 1 nether star.
     */
    static MerchantOffers createEyeOffers() {
        MerchantOffers offers = new MerchantOffers();
        ItemStack eye = new ItemStack(ModItems.EYE_OF_ECHO.get());
        offers.add(offer(Items.COPPER_INGOT, 32, eye));
        offers.add(offer(Items.IRON_INGOT, 16, eye));
        offers.add(offer(Items.DIAMOND, 8, eye));
        offers.add(offer(Items.NETHERITE_SCRAP, 4, eye));
        offers.add(offer(Items.NETHER_STAR, 1, eye));
        return offers;
    }

    /**
     * Each offer receives its own copy of the result, allows 999 uses, and gives no XP, with a
     * price multiplier of 0.
     */
    private static MerchantOffer offer(ItemLike cost, int count, ItemStack result) {
        return new MerchantOffer(
                new ItemCost(cost, count),
                result.copy(), 999, 0, 0.0f);
    }

    /**
     * `home` is the stand origin plus `(2,1,2)`, so `o` recovers the stand origin. Of the 23
     * listed wall cells, any that is air or replaceable counts as missing. Four or more missing
     * cells mark the booth as breached, while three still count as intact.
     */
    private static boolean isBoothBreached(ServerLevel level, BlockPos home) {
        BlockPos o = home.offset(-2, -1, -2);
        BlockPos[] walls = {
                o.offset(1, 1, 0), o.offset(2, 1, 0), o.offset(3, 1, 0),
                o.offset(1, 2, 0), o.offset(2, 2, 0), o.offset(3, 2, 0),
                o.offset(0, 1, 1), o.offset(0, 1, 2), o.offset(0, 1, 3),
                o.offset(4, 1, 1), o.offset(4, 1, 2), o.offset(4, 1, 3),
                o.offset(0, 2, 1), o.offset(0, 2, 2), o.offset(0, 2, 3),
                o.offset(4, 2, 1), o.offset(4, 2, 2), o.offset(4, 2, 3),
                o.offset(0, 1, 4), o.offset(4, 1, 4), o.offset(0, 2, 4), o.offset(2, 2, 4), o.offset(4, 2, 4)
        };
        int missing = 0;
        for (BlockPos wall : walls) {
            BlockState state = level.getBlockState(wall);
            if (state.isAir() || state.canBeReplaced()) missing++;
        }
        return missing >= 4;
    }

    /**
     * Repeats `pickFreshSites`' draws in `CARDINALS` order up to the requested direction. NORTH,
     * for example, uses the third draw after two discarded ones. Spawn is returned only for a
     * direction not in the array, such as UP.
     */
    public static BlockPos predictedSite(ServerLevel level, Direction dir) {
        BlockPos spawn = Compat.spawnPos(level);
        RandomSource random = campRandom(level);
        for (Direction d : CARDINALS) {
            int dist = Mth.nextInt(random, MIN_DISTANCE, MAX_DISTANCE);
            if (d == dir) {
                return findSurface(level,
                        spawn.getX() + d.getStepX() * dist,
                        spawn.getZ() + d.getStepZ() * dist);
            }
        }
        return spawn;
    }

    /**
     * Scans every entity in the level for tagged merchants and compares squared distance to the
     * block centre of `near`. It returns null when there are none.
     */
    public static Villager findNearestMerchant(ServerLevel level, BlockPos near) {
        Villager best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Villager villager && EchoSurvivorTags.isMerchant(villager)) {
                double d = villager.distanceToSqr(near.getX() + 0.5, near.getY(), near.getZ() + 0.5);
                if (d < bestDist) {
                    bestDist = d;
                    best = villager;
                }
            }
        }
        return best;
    }
}
