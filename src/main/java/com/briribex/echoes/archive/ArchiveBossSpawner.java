/*
 * On each call for the overworld after the Great Rewrite, decides whether the Archivist boss intro
 * should start and keeps the story's archivist-spawned flag matched to the fight Archivists
 * actually inside the Archive. It reads the boss room bounds and spawn point from StorySavedData,
 * finds the first player in the room who is not in an ending or intro cutscene, reconciles flag
 * and entities, then starts BossIntroCutscene when no Archivist is flagged.
 */
package com.briribex.echoes.archive;

import com.briribex.echoes.cutscene.BossIntroCutscene;
import com.briribex.echoes.cutscene.EndingCutscene;
import com.briribex.echoes.cutscene.GreatRewriteCutscene;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.entity.ArchivistEntity;
import com.briribex.echoes.story.StorySavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** After the Great Rewrite, starts The Archivist's intro once a player enters the boss room of The Archive. */
public final class ArchiveBossSpawner {
   private ArchiveBossSpawner() {}

   public static void tick(ServerLevel level) {
      if (level.dimension() != Level.OVERWORLD) {
         return;
      }

      StorySavedData story = StorySavedData.get(level);
      if (!story.isRewriteDone()) {
         return;
      }

      // Once the boss is beaten or the ending runs, the flag is forced false on every call and
      // nothing else happens.
      if (story.getPhase() == StorySavedData.Phase.BOSS_DEFEATED
         || story.getPhase() == StorySavedData.Phase.ENDING_IN_PROGRESS
         || story.getPhase() == StorySavedData.Phase.ENDING_DONE) {
         story.setArchivistSpawned(false);
         return;
      }

      // Any running cutscene blocks starting an intro.
      if (EndingCutscene.anyActive() || OpeningCutscene.anyActive() || GreatRewriteCutscene.isActive() || BossIntroCutscene.anyActive()) {
         return;
      }

      BlockPos bossMin = story.getBossMin();
      BlockPos bossMax = story.getBossMax();
      BlockPos bossSpawn = story.getBossSpawnPos();
      // Without recorded room bounds and spawn point there is no room to test.
      if (bossMin == null || bossMax == null || bossSpawn == null) {
         return;
      }

      // Max corners get +1 so the whole last block is inside; bossMin (0,64,0) and bossMax
      // (10,70,10) give x 0 to 11, y 63 to 71, z 0 to 11.
      AABB room = new AABB(
         bossMin.getX(), bossMin.getY() - 1, bossMin.getZ(),
         bossMax.getX() + 1, bossMax.getY() + 1, bossMax.getZ() + 1
      );

      ServerPlayer playerInBoss = null;
      for (ServerPlayer player : level.players()) {
         // Players already in an ending or intro cutscene are skipped so they cannot retrigger it.
         if (EndingCutscene.isActive(player.getUUID()) || BossIntroCutscene.isActive(player.getUUID())) {
            continue;
         }
         if (room.contains(player.position())) {
            playerInBoss = player;
            break;
         }
      }

      boolean alive = hasFightArchivistInArchive(level, story);
      AABB archiveBox = ArchiveDeathHandler.archiveSearchBox(story);

      if (story.isArchivistSpawned() && !alive) {
         story.setArchivistSpawned(false);
         MemorySpawner.despawnStolen(level, archiveBox);
      }

      // A fight Archivist present without the flag is removed along with stolen memories, and
      // returning here stops an intro from starting on the same call.
      if (!story.isArchivistSpawned() && alive) {
         ArchiveDeathHandler.despawnArchivistsInArchive(level, story);
         MemorySpawner.despawnStolen(level, archiveBox);
         return;
      }

      if (!story.isArchivistSpawned() && playerInBoss != null) {
         BossIntroCutscene.start(playerInBoss);
      }
   }

   /**
    * Cutscene-prop Archivists do not count, and a null search box means none is found.
    */
   private static boolean hasFightArchivistInArchive(ServerLevel level, StorySavedData story) {
      AABB box = ArchiveDeathHandler.archiveSearchBox(story);
      if (box == null) {
         return false;
      }
      for (ArchivistEntity a : level.getEntitiesOfClass(ArchivistEntity.class, box)) {
         if (!a.isCutsceneProp()) {
            return true;
         }
      }
      return false;
   }
}
