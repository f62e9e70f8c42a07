// Stand-in for Minecraft's ItemEntity: a dropped stack with a pickup delay, an age and its thrower.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = Short.MAX_VALUE;
    private static final int INFINITE_LIFETIME = Short.MIN_VALUE;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        // No random starting motion here, unlike Minecraft, so the entity starts at rest.
        snapTo(x, y, z, getRandom().nextFloat() * 360.0F, 0.0F);
        this.item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setUnlimitedLifetime() {
        this.age = INFINITE_LIFETIME;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower.getUUID();
    }

    /**
     * Falls and slides to a stop, ages (despawning after five minutes unless unlimited) and is picked up
     * by a player standing on it.
     */
    @Override
    public void tick() {
        // Nearby stacks are never merged here, and ground friction is a fixed 0.5 rather than
        // Minecraft's friction of the block underneath.
        super.tick();
        if (item.isEmpty()) {
            discard();
            return;
        }
        Vec3 motion = isNoGravity() ? getDeltaMovement() : getDeltaMovement().add(0.0, -0.04, 0.0);
        move(MoverType.SELF, motion);
        double friction = onGround() ? 0.5 : 0.98;
        setDeltaMovement(motion.x * friction, onGround() ? 0.0 : motion.y * 0.98, motion.z * friction);
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
            pickupDelay--;
        }
        if (age != INFINITE_LIFETIME && ++age >= LIFETIME) {
            discard();
            return;
        }
        if (pickupDelay == 0 && level() instanceof ServerLevel serverLevel) {
            for (ServerPlayer player : serverLevel.players()) {
                if (!player.isSpectator() && player.isAlive()
                        && player.getBoundingBox().inflate(1.0, 0.5, 1.0).intersects(getBoundingBox())) {
                    player.getInventory().add(item);
                    if (item.isEmpty()) {
                        discard();
                        return;
                    }
                }
            }
        }
    }
}
