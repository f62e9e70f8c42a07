/*
 * Reads and writes persistent-data flags that mark villagers as echo survivors or merchants, with
 * their camp generation and the merchant's home position. Merchant status depends on survivor
 * status, because isMerchant checks isSurvivor and markMerchant calls markSurvivor first.
 * Comparing the stored generation with the current one lets callers find survivors left from an
 * older camp.
 */
package com.briribex.echoes.story;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;

/** Persistent-data tags for echo survivor villagers and merchants. */
public final class EchoSurvivorTags {
    public static final String SURVIVOR = "RewrittenEchoSurvivor";
    public static final String MERCHANT = "RewrittenEchoMerchant";
    public static final String CAMP_GEN = "RewrittenEchoCampGen";
    public static final String HOME_X = "RewrittenEchoHomeX";
    public static final String HOME_Y = "RewrittenEchoHomeY";
    public static final String HOME_Z = "RewrittenEchoHomeZ";

    private EchoSurvivorTags() {}

    public static boolean isSurvivor(Entity entity) {
        return entity instanceof Villager
            && entity.getPersistentData().getBooleanOr(SURVIVOR, false);
    }

    public static boolean isMerchant(Entity entity) {
        return isSurvivor(entity)
            && entity.getPersistentData().getBooleanOr(MERCHANT, false);
    }

    public static int campGeneration(Entity entity) {
        // Entities without the tag report generation 0.
        return entity.getPersistentData().getIntOr(CAMP_GEN, 0);
    }

    public static boolean isStaleSurvivor(Entity entity, int currentGeneration) {
        // Non-survivors are never stale. A survivor with no generation tag counts as generation 0,
        // so it is stale whenever the current generation is not 0.
        return isSurvivor(entity) && campGeneration(entity) != currentGeneration;
    }

    public static void markSurvivor(Villager villager, int campGeneration) {
        CompoundTag pd = villager.getPersistentData();
        pd.putBoolean(SURVIVOR, true);
        pd.putInt(CAMP_GEN, campGeneration);
        // Marks the villager so it does not despawn, keeping survivors in the world.
        villager.setPersistenceRequired();
    }

    public static void markMerchant(Villager villager, BlockPos home, int campGeneration) {
        markSurvivor(villager, campGeneration);
        CompoundTag pd = villager.getPersistentData();
        pd.putBoolean(MERCHANT, true);
        pd.putInt(HOME_X, home.getX());
        pd.putInt(HOME_Y, home.getY());
        pd.putInt(HOME_Z, home.getZ());
    }

    public static BlockPos merchantHome(Villager villager) {
        CompoundTag pd = villager.getPersistentData();
        // Only HOME_X is checked, so null means no home was recorded. If HOME_Y or HOME_Z were
        // missing they would read as 0.
        if (!pd.contains(HOME_X)) return null;
        return new BlockPos(
            pd.getIntOr(HOME_X, 0),
            pd.getIntOr(HOME_Y, 0),
            pd.getIntOr(HOME_Z, 0));
    }
}
