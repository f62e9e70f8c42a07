/*
 * Blocks, block entities and entities live in fields inherited from Level; MinecraftServer calls
 * load() when it creates the level and tick() once per server tick. Each tick runs due scheduled
 * block ticks before non-player entities, then acts on the blocks and chunks around each player.
 * save() and load() keep the level as JSON, and load() rebuilds structure starts without placing
 * their blocks again.
 */
package net.minecraft.server.level;

import host.JsonFiles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.LogicalSide;

/**
 * Stand-in for Minecraft's ServerLevel: one dimension of the server, with scheduled block ticks, loaded chunks,
 * saved data, structure starts, and a save file {@code <world>/<dimension>/level.json} for its blocks.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    /**
     * Each tick loads the 5 by 5 chunks centred on every player's chunk, and loaded chunks are
     * never unloaded; the real level loads by view distance and unloads chunks again.
     */
    private static final int CHUNK_RADIUS = 2;

    /** Where players spawn: a dimension, a block to stand in, and a facing. */
    public record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {}

    private record ScheduledTick(BlockPos pos, Block block, long due, long order) {}

    /** A structure placed by {@link #addStructureStart}: enough to rebuild its start after a restart. */
    private record Placed(Identifier id, BlockPos at, StructureStart start) {}

    private final MinecraftServer server;
    private final Path dir;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager(this);
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final List<Placed> structures = new ArrayList<>();
    private long tickOrder;
    private RespawnData respawnData;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path worldDir) {
        super(dimension, false);
        this.server = server;
        // Each dimension saves in a folder named by its own path; the real game keeps the
        // overworld's files at the world root instead.
        this.dir = worldDir.resolve(dimension.identifier().getPath());
        this.dataStorage = new DimensionDataStorage(dir.resolve("data"));
        this.respawnData = new RespawnData(Level.OVERWORLD, new BlockPos(0, 64, 0), 0.0F, 0.0F);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureManager structureManager() { return structureManager; }

    public RespawnData getRespawnData() { return respawnData; }

    public void setRespawnData(RespawnData data) { this.respawnData = data; }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof ServerPlayer p && p.level() == this) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * A sound is sent to the players within hearing range (16 blocks, farther when louder): the client bound to one
     * of them plays it through its sound manager, which prints it. A sound no client hears is printed here.
     */
    @Override
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        Minecraft client = Minecraft.getInstance();
        double range = volume > 1.0F ? 16.0D * volume : 16.0D;
        for (ServerPlayer p : players()) {
            // The except argument is not checked here, so the client's own player hears a sound it
            // caused; the real level sends it to everyone in range but that entity.
            if (client.player != null && p.getUUID().equals(client.player.getUUID())
                    && p.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= range * range) {
                SoundInstance heard = new SimpleSoundInstance(sound.location(), source, pos.getX(), pos.getY(), pos.getZ());
                client.execute(() -> client.getSoundManager().play(heard));
                return;
            }
        }
        super.playSound(except, pos, sound, source, volume, pitch);
    }

    // ---- entities ----

    /** Stand-in extra (real name): a logged-in player enters this level. */
    public void addNewPlayer(ServerPlayer player) {
        addDuringTeleport(player);
    }

    /** Stand-in extra (real name): an entity that already exists arrives here (teleport); no join event. */
    public void addDuringTeleport(Entity entity) {
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    /** Stand-in extra (real name, no reason argument): a player leaves the level (logout). */
    public void removePlayerImmediately(ServerPlayer player) {
        entities.remove(player);
    }

    // ---- ticking ----

    /** Runs {@code block.tick} at {@code pos} after {@code delay} ticks, unless that tick is already scheduled. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        for (ScheduledTick t : scheduledTicks) {
            if (t.pos().equals(pos) && t.block() == block) {
                return;
            }
        }
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay, tickOrder++));
    }

    /**
     * One level tick: time, due scheduled block ticks, entity ticks (players tick on the server after all
     * levels), blocks inside players, chunk loads around players, then TickEvent.LevelTickEvent.Post.
     */
    public void tick() {
        gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (ScheduledTick t : scheduledTicks) {
            if (t.due() <= gameTime) {
                due.add(t);
            }
        }
        scheduledTicks.removeAll(due);
        // Due ticks run by due time, then by when they were scheduled; there is no tick priority,
        // which the real level also sorts by.
        due.sort(Comparator.comparingLong(ScheduledTick::due).thenComparingLong(ScheduledTick::order));
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) {
                t.block().tick(state, this, t.pos(), random);
            }
        }

        for (Entity e : new ArrayList<>(entities)) {
            if (!(e instanceof ServerPlayer) && !e.isRemoved() && e.level() == this) {
                e.tick();
            }
        }
        entities.removeIf(e -> e.level() != this || e.isRemoved() && !(e instanceof ServerPlayer));

        for (ServerPlayer player : players()) {
            BlockPos feet = player.blockPosition();
            // Only the blocks at the feet and head get entityInside; the real game checks every
            // block an entity's box overlaps, for every entity, not just players.
            for (BlockPos pos : List.of(feet, feet.above())) {
                BlockState state = getBlockState(pos);
                state.getBlock().entityInside(state, this, pos, player);
            }
            ChunkPos center = player.chunkPosition();
            for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++) {
                for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++) {
                    getChunk(center.x() + dx, center.z() + dz);
                }
            }
        }
        // Only the Post phase is posted; Forge also posts a Pre event before the level ticks.
        TickEvent.LevelTickEvent.Post.BUS.post(new TickEvent.LevelTickEvent.Post(LogicalSide.SERVER, this));
    }

    // ---- chunks ----

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(new ChunkPos(x, z));
    }

    public boolean hasChunkAt(BlockPos pos) {
        return chunks.containsKey(new ChunkPos(pos));
    }

    /** The chunk, loaded now (posting ChunkEvent.Load) if it was not loaded yet. */
    public LevelChunk getChunk(int x, int z) {
        ChunkPos pos = new ChunkPos(x, z);
        LevelChunk chunk = chunks.get(pos);
        if (chunk == null) {
            chunk = new LevelChunk(pos);
            chunks.put(pos, chunk);
            ChunkEvent.Load.BUS.post(new ChunkEvent.Load(this, chunk));
        }
        return chunk;
    }

    /** Particles go to players within 32 blocks; returns how many players that is. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // Nothing is sent and count, offsets and speed are ignored; only players within 32 blocks
        // are counted, as the real method returns how many it sent to.
        int seen = 0;
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) {
                seen++;
            }
        }
        return seen;
    }

    // ---- structures ----

    /** Stand-in extra: every structure start in this level. */
    public List<StructureStart> getStructureStarts() {
        List<StructureStart> out = new ArrayList<>();
        for (Placed p : structures) {
            out.add(p.start());
        }
        return out;
    }

    /**
     * Stand-in extra (host action {@code structure <id> x y z}): a start of the registered structure centred on
     * {@code at} (the block a player would stand in). Villages get a town centre and four houses
     * (template paths {@code <prefix>/houses/...}); other jigsaw structures one pool piece; the rest one plain
     * piece. Houses and non-village pieces are built as plank or cobblestone shells with a doorway.
     */
    public StructureStart addStructureStart(Identifier structureId, BlockPos at) {
        StructureStart start = layout(structureId, at.immutable(), true);
        structures.add(new Placed(structureId, at.immutable(), start));
        return start;
    }

    private StructureStart layout(Identifier id, BlockPos at, boolean build) {
        Structure structure = BuiltInRegistries.STRUCTURE.getValue(id);
        if (structure == null) {
            throw new IllegalArgumentException("Unknown structure " + id);
        }
        boolean village = BuiltInRegistries.STRUCTURE.get(id).map(h -> h.is(StructureTags.VILLAGE)).orElse(false);
        String prefix = structure.templatePrefix();
        List<StructurePiece> pieces = new ArrayList<>();
        if (village) {
            pieces.add(poolPiece(prefix + "/town_centers/meeting_point_1", box(at, -4, -1, -4, 4, 3, 4)));
            int[][] offsets = {{12, 0}, {-12, 0}, {0, 12}, {0, -12}};
            for (int i = 0; i < offsets.length; i++) {
                BoundingBox house = box(at.offset(offsets[i][0], 0, offsets[i][1]), -3, -1, -3, 3, 4, 3);
                String kind = prefix.substring(prefix.lastIndexOf('/') + 1);
                pieces.add(poolPiece(prefix + "/houses/" + kind + "_small_house_" + (i + 1), house));
                if (build) {
                    buildShell(house, Blocks.OAK_PLANKS.defaultBlockState());
                }
            }
        } else {
            BoundingBox shell = box(at, -5, -1, -5, 5, 6, 5);
            pieces.add(prefix != null ? poolPiece(prefix + "/base_plate", shell) : new StructurePiece(shell));
            if (build) {
                buildShell(shell, Blocks.COBBLESTONE.defaultBlockState());
            }
        }
        return new StructureStart(structure, new ChunkPos(at), pieces);
    }

    private static PoolElementStructurePiece poolPiece(String template, BoundingBox box) {
        return new PoolElementStructurePiece(new SinglePoolElement(Identifier.fromNamespaceAndPath("minecraft", template)), box);
    }

    private static BoundingBox box(BlockPos c, int x0, int y0, int z0, int x1, int y1, int z1) {
        return new BoundingBox(c.getX() + x0, c.getY() + y0, c.getZ() + z0, c.getX() + x1, c.getY() + y1, c.getZ() + z1);
    }

    /** Floor, walls and roof of {@code material} around an air interior, with a two-high doorway in the south wall. */
    private void buildShell(BoundingBox b, BlockState material) {
        int doorX = (b.minX() + b.maxX()) / 2;
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    boolean edge = x == b.minX() || x == b.maxX() || y == b.minY() || y == b.maxY()
                            || z == b.minZ() || z == b.maxZ();
                    boolean door = z == b.maxZ() && x == doorX && (y == b.minY() + 1 || y == b.minY() + 2);
                    setBlock(new BlockPos(x, y, z), edge && !door ? material : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    // ---- saving ----

    /** Stand-in extra: writes saved data and {@code level.json} (game time, changed blocks, block entities, structures). */
    public void save() {
        dataStorage.save();
        JsonObject root = new JsonObject();
        root.addProperty("gameTime", gameTime);
        JsonArray blockList = new JsonArray();
        blocks.forEach((pos, state) -> {
            JsonObject b = new JsonObject();
            b.addProperty("pos", pos.asLong());
            b.addProperty("block", String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
            JsonObject props = new JsonObject();
            for (Property<?> p : state.getBlock().getStateDefinition().getProperties()) {
                props.addProperty(p.getName(), valueName(state, p));
            }
            b.add("properties", props);
            BlockEntity be = blockEntities.get(pos);
            if (be instanceof SignBlockEntity sign) {
                b.add("front", saveSign(sign.getText(true)));
                b.add("back", saveSign(sign.getText(false)));
            } else if (be instanceof BaseContainerBlockEntity container) {
                JsonArray items = new JsonArray();
                for (int i = 0; i < container.getContainerSize(); i++) {
                    items.add(ItemStack.OPTIONAL_CODEC.encodeStart(JsonOps.INSTANCE, container.getItem(i)).result().orElseThrow());
                }
                b.add("items", items);
            }
            blockList.add(b);
        });
        root.add("blocks", blockList);
        JsonArray structureList = new JsonArray();
        for (Placed p : structures) {
            JsonObject s = new JsonObject();
            s.addProperty("id", p.id().toString());
            s.addProperty("at", p.at().asLong());
            structureList.add(s);
        }
        root.add("structures", structureList);
        JsonArray mobList = new JsonArray();
        for (Entity e : entities) {
            // Only living mobs with persistence required are kept; the real game also saves other
            // entities, such as dropped items and despawnable mobs, so those are gone after a
            // restart here.
            if (e instanceof Mob mob && mob.isPersistenceRequired() && mob.isAlive() && mob.level() == this) {
                JsonObject m = mob.saveHostData().toJson();
                m.addProperty("type", BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
                mobList.add(m);
            }
        }
        root.add("mobs", mobList);
        JsonFiles.write(dir.resolve("level.json"), root);
    }

    /** Stand-in extra: reads what {@link #save()} wrote, if anything. */
    public void load() {
        JsonElement json = JsonFiles.read(dir.resolve("level.json"));
        if (json == null) {
            return;
        }
        JsonObject root = json.getAsJsonObject();
        gameTime = root.get("gameTime").getAsLong();
        for (JsonElement el : root.getAsJsonArray("blocks")) {
            JsonObject b = el.getAsJsonObject();
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(b.get("block").getAsString()));
            if (block == null) {
                continue;
            }
            BlockState state = block.defaultBlockState();
            JsonObject props = b.getAsJsonObject("properties");
            for (Property<?> p : block.getStateDefinition().getProperties()) {
                if (props.has(p.getName())) {
                    state = withValue(state, p, props.get(p.getName()).getAsString());
                }
            }
            BlockPos pos = BlockPos.of(b.get("pos").getAsLong());
            setBlock(pos, state, 0);
            BlockEntity be = blockEntities.get(pos);
            if (be instanceof SignBlockEntity sign && b.has("front")) {
                sign.setText(loadSign(b.getAsJsonObject("front")), true);
                sign.setText(loadSign(b.getAsJsonObject("back")), false);
            } else if (be instanceof BaseContainerBlockEntity container && b.has("items")) {
                JsonArray items = b.getAsJsonArray("items");
                for (int i = 0; i < items.size() && i < container.getContainerSize(); i++) {
                    container.setItem(i, ItemStack.OPTIONAL_CODEC.parse(JsonOps.INSTANCE, items.get(i)).result().orElse(ItemStack.EMPTY));
                }
            }
        }
        for (JsonElement el : root.getAsJsonArray("structures")) {
            JsonObject s = el.getAsJsonObject();
            Identifier id = Identifier.parse(s.get("id").getAsString());
            BlockPos at = BlockPos.of(s.get("at").getAsLong());
            structures.add(new Placed(id, at, layout(id, at, false)));
        }
        // Persistent mobs come back as they were saved (without a join event: the server is not up yet).
        for (JsonElement el : root.has("mobs") ? root.getAsJsonArray("mobs") : new JsonArray()) {
            JsonObject m = el.getAsJsonObject();
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(m.get("type").getAsString()));
            if (type != null && type.create(this, EntitySpawnReason.LOAD) instanceof Mob mob) {
                mob.loadHostData(CompoundTag.fromJson(m));
                entities.add(mob);
            }
        }
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String text) {
        return p.getValue(text).map(v -> state.setValue(p, v)).orElse(state);
    }

    private static JsonObject saveSign(SignText text) {
        JsonObject o = new JsonObject();
        JsonArray lines = new JsonArray();
        for (int i = 0; i < 4; i++) {
            // A line is kept as its plain string, so styled or translatable text comes back as
            // literal text, while real sign data stores full components.
            lines.add(text.getMessage(i, false).getString());
        }
        o.add("lines", lines);
        if (text.getColor() != null) {
            o.addProperty("color", text.getColor().name());
        }
        o.addProperty("glowing", text.hasGlowingText());
        return o;
    }

    private static SignText loadSign(JsonObject o) {
        Component[] lines = new Component[4];
        JsonArray saved = o.getAsJsonArray("lines");
        for (int i = 0; i < 4; i++) {
            lines[i] = Component.literal(saved.get(i).getAsString());
        }
        DyeColor color = o.has("color") ? DyeColor.valueOf(o.get("color").getAsString()) : null;
        // Filtered lines are set to the same as the messages; the real sign keeps them apart.
        return new SignText(lines, lines, color, o.get("glowing").getAsBoolean());
    }
}
