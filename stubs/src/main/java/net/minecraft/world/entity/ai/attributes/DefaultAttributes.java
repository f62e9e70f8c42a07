// Stand-in for Minecraft's DefaultAttributes: the global table of attributes each living entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        put(EntityTypes.PLAYER, LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1).build());
        put(EntityTypes.MANNEQUIN, LivingEntity.createLivingAttributes().build());
        put(EntityTypes.VILLAGER, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5).build());
        // Minecraft's zombie also gets a spawn-reinforcements chance, left out here.
        put(EntityTypes.ZOMBIE, Mob.createMobAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).build());
        put(EntityTypes.SKELETON, Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.ATTACK_DAMAGE).build());
        put(EntityTypes.SPIDER, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.ATTACK_DAMAGE).build());
        put(EntityTypes.COW, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2).build());
    }

    private DefaultAttributes() {
    }

    /** The type's attributes; a type nobody gave attributes to gets the plain living ones. */
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // Minecraft's getSupplier gives null for a type without attributes; this stub falls back
        // to the plain living ones instead.
        return supplier != null ? supplier : LivingEntity.createLivingAttributes().build();
    }

    /** Stand-in extra: records a type's attributes (what EntityAttributeCreationEvent's puts feed). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
