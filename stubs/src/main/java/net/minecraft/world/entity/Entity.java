// Stand-in for Minecraft's Entity: identity, position, rotation, motion, tags, flags and persistent data (no physics engine).
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean hurtMarked;
    public boolean noPhysics;
    public double fallDistance;
    public int tickCount;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private boolean invisible;
    private boolean glowing;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private int remainingFireTicks;
    private RemovalReason removalReason;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();
    protected final RandomSource random = RandomSource.create();
    private final Set<ServerPlayer> seenBy = new HashSet<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    protected void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Stand-in extra: moves the entity into another level (the level lists are the level's business). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public ProblemReporter.PathElement problemPath() {
        return () -> type + "@" + uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- position and rotation ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        BlockPos pos = blockPosition();
        return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity without interpolation from its old position. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot);
        setXRot(xRot);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public float getEyeHeight() {
        return type.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Direction getDirection() {
        Vec3 look = Vec3.directionFromRotation(0.0F, yRot);
        return Direction.getApproximateNearest((float) look.x, 0.0F, (float) look.z);
    }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hurtMarked = true;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isInWater() {
        // Any non-empty fluid at the block position counts, lava included, and is checked on each
        // call; the real method returns a flag that the tick updates for water only.
        return !level.getFluidState(blockPosition()).isEmpty();
    }

    /**
     * Moves by {@code delta} against the block grid: blocked sideways by a solid block at the feet or
     * head, landing on top of a solid block below. No friction or gravity; callers apply those.
     */
    public void move(MoverType mover, Vec3 delta) {
        if (noPhysics) {
            setPos(x + delta.x, y + delta.y, z + delta.z);
            return;
        }
        double nx = x + delta.x;
        double nz = z + delta.z;
        BlockPos ahead = BlockPos.containing(nx, y, nz);
        horizontalCollision = (delta.x != 0.0 || delta.z != 0.0) && (isSolid(ahead) || isSolid(ahead.above()));
        if (horizontalCollision) {
            nx = x;
            nz = z;
        }
        double ny = y + delta.y;
        BlockPos feet = BlockPos.containing(nx, ny, nz);
        if (delta.y <= 0.0 && isSolid(feet)) {
            ny = feet.getY() + 1.0;
            onGround = true;
        } else if (delta.y > 0.0 && isSolid(BlockPos.containing(nx, ny + type.getHeight(), nz))) {
            ny = y;
            onGround = false;
        } else {
            onGround = delta.y <= 0.0 && ny == Math.floor(ny) && isSolid(feet.below());
        }
        fallDistance = onGround ? 0.0 : fallDistance + Math.max(0.0, y - ny);
        setPos(nx, ny, nz);
    }

    private boolean isSolid(BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    // ---- tags, names, flags ----

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public Set<String> entityTags() {
        return tags;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** The custom name, else the type's translated name ("entity.minecraft.zombie"). */
    public Component getName() {
        if (customName != null) {
            return customName;
        }
        String id = type.toString();
        return Component.translatable("entity." + id.replace(':', '.'));
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public <T> void setComponent(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public PlayerTeam getTeam() {
        MinecraftServer server = level.getServer();
        return server == null ? null : server.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    // ---- life cycle ----

    public void tick() {
        // Saves the old position, counts ticks, burns down fire time and updates viewers only; the
        // real tick also handles fluids, fire and lava damage, portals and falling out of the
        // world.
        xo = x;
        yo = y;
        zo = z;
        tickCount++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (level instanceof ServerLevel serverLevel && !(this instanceof Player)) {
            updateSeenBy(serverLevel);
        }
    }

    /** Players within the type's tracking range start or stop seeing this entity. */
    private void updateSeenBy(ServerLevel serverLevel) {
        double range = type.clientTrackingRange() * 16.0;
        List<ServerPlayer> players = serverLevel.players();
        for (ServerPlayer player : players) {
            boolean inRange = !isRemoved() && player.distanceToSqr(this) <= range * range;
            if (inRange && seenBy.add(player)) {
                startSeenByPlayer(player);
            } else if (!inRange && seenBy.remove(player)) {
                stopSeenByPlayer(player);
            }
        }
        seenBy.removeIf(player -> {
            if (!players.contains(player)) {
                stopSeenByPlayer(player);
                return true;
            }
            return false;
        });
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        for (ServerPlayer player : List.copyOf(seenBy)) {
            stopSeenByPlayer(player);
        }
        seenBy.clear();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // ---- saving ----

    public void saveWithoutId(ValueOutput output) {
        // Writes only these five flags plus subclass data; the real method also saves position,
        // motion, rotation, UUID, tags, custom name and fire time, so those do not survive a save
        // and load here.
        output.putBoolean("Invisible", invisible);
        output.putBoolean("Invulnerable", invulnerable);
        output.putBoolean("Silent", silent);
        output.putBoolean("NoGravity", noGravity);
        output.putBoolean("Glowing", glowing);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        invisible = input.getBooleanOr("Invisible", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        silent = input.getBooleanOr("Silent", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        glowing = input.getBooleanOr("Glowing", false);
        readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " #" + id + " at " + String.format("%.2f %.2f %.2f", x, y, z) + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, CHANGED_DIMENSION
    }
}
