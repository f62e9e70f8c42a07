package com.briribex.echoes.archive;

import com.briribex.echoes.entity.ArchivistEntity;
import com.briribex.echoes.story.StorySavedData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

/**
 * Keeps the Archive clear of stray mobs: natural spawns inside it are cancelled, and only archivists,
 * mannequins, zombies, skeletons and spiders may join the level there.
 */
public final class ArchiveSpawnControl {

    private ArchiveSpawnControl() {}

    /** Cancel natural / stray spawns inside the archive volume; keep structure, summoned and command ones. */
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        StorySavedData story = story(level);
        if (!story.isInsideArchive(event.getEntity().position())) return;

        EntitySpawnReason reason = event.getSpawnReason();
        // Allow structure-placed mobs and anything explicitly summoned/commanded.
        if (reason == EntitySpawnReason.STRUCTURE
                || reason == EntitySpawnReason.MOB_SUMMONED
                || reason == EntitySpawnReason.COMMAND) return;
        event.setSpawnCancelled(true);
    }

    /** Discard any non-authorized mob joining the level inside the archive volume. */
    public static boolean onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level)) return false;
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob) && !(entity instanceof Mannequin)) return false;
        if (!story(level).isInsideArchive(entity.position())) return false;
        if (isArchiveEntity(entity)) return false;
        entity.discard();
        return true;
    }

    private static boolean isArchiveEntity(Entity entity) {
        return entity instanceof ArchivistEntity || entity instanceof Mannequin
                || entity instanceof Zombie || entity instanceof Skeleton || entity instanceof Spider;
    }

    private static StorySavedData story(ServerLevel level) {
        ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
        return StorySavedData.get(overworld == null ? level : overworld);
    }
}
