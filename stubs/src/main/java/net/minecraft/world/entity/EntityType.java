// Stand-in for Minecraft's EntityType: how to make an entity of a kind, its size and tracking range.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

/**
 * Builds entity kinds from a factory and a size, then creates or spawns instances of them. A mob's
 * spawn posts FinalizeSpawn and calls finalizeSpawn before the entity is added to the level.
 */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final int clientTrackingRange;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(Builder<T> builder, ResourceKey<EntityType<?>> key) {
        this.factory = builder.factory;
        this.category = builder.category;
        this.width = builder.width;
        this.height = builder.height;
        this.eyeHeight = builder.eyeHeight < 0 ? builder.height * 0.85F : builder.eyeHeight;
        this.clientTrackingRange = builder.clientTrackingRange;
        this.key = key;
    }

    /** A new entity of this type in {@code level}, not yet added to it (null for types made otherwise, like players). */
    public T create(Level level, EntitySpawnReason reason) {
        T entity = factory.create(this, level);
        if (entity instanceof Mob mob) {
            mob.setSpawnReason(reason);
        }
        return entity;
    }

    /**
     * Creates the entity at the bottom centre of {@code pos}, finalizes a mob's spawn (posting
     * MobSpawnEvent.FinalizeSpawn; a cancelled spawn is dropped) and adds it to the level.
     */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T entity = create(level, reason);
        if (entity == null) {
            return null;
        }
        // Minecraft's spawn also turns a mob's head and body to this yaw and plays its ambient
        // sound after finalizing. This stub does neither, so those rotations keep their old
        // values.
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, reason);
            MobSpawnEvent.FinalizeSpawn.BUS.post(event);
            if (event.isSpawnCancelled()) {
                return null;
            }
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
        }
        return level.addFreshEntity(entity) ? entity : null;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    float eyeHeight() {
        return eyeHeight;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private float eyeHeight = -1.0F;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            this.clientTrackingRange = chunks;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(this, key);
        }
    }
}
