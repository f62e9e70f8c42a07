/*
 * Registers the archivist monster type in Forge's deferred entity registry under the "rewritten"
 * namespace, then supplies its attributes when Forge fires the attribute-creation event.
 */
package com.briribex.echoes.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "rewritten");

    /**
     * Built lazily by the supplier, with a 0.6 by 1.95 block hitbox and tracked for clients within
     * 10 chunks.
     */
    public static final RegistryObject<EntityType<ArchivistEntity>> ARCHIVIST =
            ENTITY_TYPES.register("archivist",
                    () -> EntityType.Builder.of(ArchivistEntity::new, MobCategory.MONSTER)
                            .sized(0.6f, 1.95f)
                            .clientTrackingRange(10)
                            .build(ENTITY_TYPES.key("archivist")));

    private ModEntities() {}

    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // get() works only after the registry has filled, which precedes this event.
        event.put(ARCHIVIST.get(), ArchivistEntity.createAttributes().build());
    }
}
