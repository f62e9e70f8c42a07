/*
 * Handles a player dying inside the Archive region stored in StorySavedData. The death resets the
 * Archivist and marks the player as owing a respawn choice, the respawn opens the choice screen,
 * and applyChoice teleports and restores the player. Story data is always read from the overworld,
 * with the current level as fallback when the server has none. The pending set links the three
 * steps: onLivingDeath adds the player, onRespawn acts only for players in it, and applyChoice
 * consumes the entry, so a second choice without a new death is refused.
 */
package com.briribex.echoes.archive;

import com.briribex.echoes.Compat;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.entity.ArchivistEntity;
import com.briribex.echoes.network.ModNetworking;
import com.briribex.echoes.story.StorySavedData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Player death in The Archive: reset boss + despawn archivists. */
public final class ArchiveDeathHandler {
   /**
    * UUIDs of players who died in the Archive and have not yet picked a respawn option; held only
    * in memory, so entries are lost on restart.
    */
   private static final Set<UUID> PENDING_CHOICE = new HashSet<>();

   private ArchiveDeathHandler() {
   }

   public static void onLivingDeath(LivingDeathEvent event) {
      if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
         return;
      }
      // a choice left over from an earlier fall ends with this death
      PENDING_CHOICE.remove(player.getUUID());

      ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
      if (overworld == null) {
         overworld = level;
      }

      StorySavedData story = StorySavedData.get(overworld);
      // Deaths count only once the rewrite is done and the Archive bounds are recorded.
      if (!story.isRewriteDone() || story.getArchiveMin() == null) {
         return;
      }

      if (!insideArchiveLoose(story, player.position())) {
         return;
      }

      // resetArchivist clears the overworld only, so a death in another dimension also clears
      // Archivists from that level, using the same box.
      resetArchivist(overworld, story);
      if (level != overworld) {
         despawnArchivistsInArchive(level, story);
      }

      PENDING_CHOICE.add(player.getUUID());
   }

   public static void resetArchivist(ServerLevel overworld, StorySavedData story) {
      story.setArchivistSpawned(false);
      despawnArchivistsInArchive(overworld, story);
      MemorySpawner.despawnStolen(overworld, archiveSearchBox(story));
   }

   public static void despawnArchivistsInArchive(ServerLevel level, StorySavedData story) {
      AABB box = archiveSearchBox(story);
      if (box == null) {
         return;
      }

      List<ArchivistEntity> found = level.getEntitiesOfClass(ArchivistEntity.class, box);
      for (ArchivistEntity a : found) {
         // Cutscene props stay in place; every other Archivist loses its boss bar before being
         // discarded.
         if (a.isCutsceneProp()) {
            continue;
         }
         a.removeBossBar();
         a.discard();
      }
   }

   /**
    * Despite the name, this removes only Archivists inside the Archive search box of the given
    * level.
    */
   @Deprecated
   public static void despawnAllArchivists(ServerLevel level) {
      ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
      if (overworld == null) {
         overworld = level;
      }
      despawnArchivistsInArchive(level, StorySavedData.get(overworld));
   }

   /**
    * Pads the Archive bounds by 4 sideways and 8 vertically, plus one block on the max side so the
    * far blocks are covered in full: min x 10 and max x 20 give x 6 to 25. Without Archive bounds
    * it falls back to the boss bounds padded 2 and 4, and returns null when neither is stored.
    */
   public static AABB archiveSearchBox(StorySavedData story) {
      BlockPos min = story.getArchiveMin();
      BlockPos max = story.getArchiveMax();
      if (min != null && max != null) {
         return new AABB(
            min.getX() - 4, min.getY() - 8, min.getZ() - 4,
            max.getX() + 5, max.getY() + 8, max.getZ() + 5
         );
      }

      BlockPos bossMin = story.getBossMin();
      BlockPos bossMax = story.getBossMax();
      if (bossMin != null && bossMax != null) {
         return new AABB(
            bossMin.getX() - 2, bossMin.getY() - 4, bossMin.getZ() - 2,
            bossMax.getX() + 3, bossMax.getY() + 4, bossMax.getZ() + 3
         );
      }

      return null;
   }

   /**
    * Uses block coordinates without the extra max-side block and allows 12 below but 8 above, so a
    * player just under the floor still counts: min y 40 and max y 60 accept y 28 to 68.
    */
   private static boolean insideArchiveLoose(StorySavedData story, Vec3 pos) {
      BlockPos min = story.getArchiveMin();
      BlockPos max = story.getArchiveMax();
      if (min == null || max == null) {
         return false;
      }

      return pos.x >= min.getX() - 4 && pos.x <= max.getX() + 4
         && pos.y >= min.getY() - 12 && pos.y <= max.getY() + 8
         && pos.z >= min.getZ() - 4 && pos.z <= max.getZ() + 4;
   }

   /**
    * Resets the boss again at respawn and opens the death screen, but leaves the player pending so
    * that applyChoice can take the answer.
    */
   public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (!(event.getEntity() instanceof ServerPlayer player) || !PENDING_CHOICE.contains(player.getUUID())) {
         return;
      }

      if (player.level() instanceof ServerLevel level) {
         ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
         if (overworld == null) {
            overworld = level;
         }
         StorySavedData story = StorySavedData.get(overworld);
         resetArchivist(overworld, story);
      }

      ModNetworking.openDungeonDeath(player);
   }

   public static void applyChoice(ServerPlayer player, boolean nearPortal) {
      // The removal both checks and consumes the entry, so repeated requests after one death only
      // get the action-bar notice.
      if (!PENDING_CHOICE.remove(player.getUUID())) {
         Compat.tell(player, Component.literal("No Archive respawn choice is pending"), true);
         return;
      }

      if (!(player.level() instanceof ServerLevel level)) {
         return;
      }

      ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
      if (overworld == null) {
         overworld = level;
      }
      StorySavedData story = StorySavedData.get(overworld);
      resetArchivist(overworld, story);

      if (nearPortal && story.getPortalPos() != null) {
         BlockPos portal = story.getPortalPos();
         // The near-portal spot is 20 blocks toward negative x from the stored portal, placed on
         // the top motion-blocking, non-leaf surface of that column.
         BlockPos dest = portal.offset(-20, 0, 0);
         int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, dest.getX(), dest.getZ());
         // A player outside the overworld needs the cross-dimension teleport overload, while the
         // plain overload moves the player within their current level.
         if (player.level() != overworld) {
            player.teleportTo(overworld, dest.getX() + 0.5, y, dest.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot(), false);
         } else {
            player.teleportTo(dest.getX() + 0.5, y, dest.getZ() + 0.5);
         }
      } else {
         // Without a stored portal, or when the portal is not requested, the player goes to the
         // top of the overworld spawn column.
         BlockPos spawn = Compat.spawnPos(overworld);
         int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
         if (player.level() != overworld) {
            player.teleportTo(overworld, spawn.getX() + 0.5, y, spawn.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot(), false);
         } else {
            player.teleportTo(spawn.getX() + 0.5, y, spawn.getZ() + 0.5);
         }
      }

      // Full health, food at 20 and zero fall distance mean the player does not arrive carrying
      // harm from the Archive death or the drop onto the surface.
      player.setHealth(player.getMaxHealth());
      player.getFoodData().setFoodLevel(20);
      player.fallDistance = 0.0;
   }
}
