package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import host.Console;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Stand-in for Minecraft's Level: blocks in a map over a flat terrain, block entities, and the entities
 * of one dimension.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    /** Blocks that differ from (or were written over) the flat terrain. */
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    /** Entities in this level; ones removed or moved to another level are skipped and dropped on tick. */
    protected final List<Entity> entities = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return clientSide; }

    /** The server running this level; null on a client level. */
    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }

    public RandomSource getRandom() { return random; }

    public DamageSources damageSources() { return damageSources; }

    /** Ticks this level has run. */
    public long getGameTime() { return gameTime; }

    /** Total ticks of the overworld clock (days are 24000 ticks). */
    public long getOverworldClockTime() {
        MinecraftServer server = getServer();
        if (server == null) {
            return 0L;
        }
        return server.clockManager().getTotalTicks(registryAccess().get(WorldClocks.OVERWORLD).orElseThrow());
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance();
    }

    public int getMinY() { return -64; }

    public int getMaxY() { return 319; }

    public int getSeaLevel() { return dimension == OVERWORLD ? 63 : dimension == NETHER ? 32 : 0; }

    /** The untouched flat terrain: bedrock at the bottom, then the dimension's layers up to y = 63. */
    protected BlockState terrainAt(int y) {
        if (y < getMinY() || y > 63) {
            return Blocks.AIR.defaultBlockState();
        }
        if (y == getMinY()) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        if (dimension == NETHER) {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        if (dimension == END) {
            return Blocks.END_STONE.defaultBlockState();
        }
        return (y <= 60 ? Blocks.STONE : y <= 62 ? Blocks.DIRT : Blocks.GRASS_BLOCK).defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : terrainAt(pos.getY());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Writes a block; a block entity is created for an EntityBlock and dropped when the block changes.
     * With flag bit 1 (UPDATE_NEIGHBORS) the six neighbours are told. False when outside the height range.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) {
            return false;
        }
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            if (state.getBlock() instanceof EntityBlock eb) {
                blockEntities.put(pos, eb.newBlockEntity(pos, state));
            }
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && !old.equals(state)) {
            updateNeighborsAt(pos, state.getBlock());
        }
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Tells the six neighbours of {@code pos} that {@code source} there changed. */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState state = getBlockState(n);
            state.getBlock().neighborChanged(state, this, n, source);
        }
    }

    /** One above the highest block of the column that counts for the heightmap type; min Y if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinY();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Prints {@code [sound] <id> at x y z}. */
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Console.out("sound", sound.location() + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    /** Client-side effects (break particles and the like): nothing to show in a text host. */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    /** Adds an entity unless an EntityJoinLevelEvent listener cancels; true when added. */
    public boolean addFreshEntity(Entity entity) {
        if (EntityJoinLevelEvent.BUS.post(new EntityJoinLevelEvent(entity, this)) || entity.isRemoved()) {
            return false;
        }
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
        return true;
    }

    private boolean present(Entity e) {
        return !e.isRemoved() && e.level() == this;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id && present(e)) {
                return e;
            }
        }
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) {
            if (e.getUUID().equals(id) && present(e)) {
                return e;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (present(e)) {
                out.add(e);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    /** Present entities of the class whose bounding box intersects {@code box} and that pass the filter. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (present(e) && type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }
}
