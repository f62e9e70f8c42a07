/*
 * Static helpers wrap version-specific game calls used across the mod: messaging, overworld day
 * arithmetic, spawn lookup, entity creation, advancement granting and item delivery. Days are
 * stored as overworld clock ticks at 24000 per day, so dayNumber reads back the whole day that
 * setDayNumber wrote for any non-negative day. The advancement helpers act only when the player is
 * in a server level. They look ids up under the "rewritten" namespace and grant parents before
 * children, so a chain completes from the root down.
 */
package com.briribex.echoes;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Forge API shims. */
public final class Compat {
   private Compat() {}

   /**
    * With overlay true the message appears above the hotbar instead of in chat.
    */
   public static void tell(ServerPlayer player, Component message, boolean overlay) {
      player.sendSystemMessage(message, overlay);
   }

   /**
    * Integer division floors the clock, so tick 50000 is day 2 and ticks 0 to 23999 are day 0.
    */
   public static long dayNumber(Level level) {
      return level.getOverworldClockTime() / 24000L;
   }

   /**
    * Writes the overworld clock even when given another dimension, and falls back to the given
    * level only if the server has no overworld.
    */
   public static void setDayNumber(ServerLevel level, int day) {
      ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
      if (overworld == null) {
         overworld = level;
      }

      Optional<? extends Holder<WorldClock>> clock = overworld.registryAccess().get(WorldClocks.OVERWORLD);
      if (clock.isEmpty()) {
         RewrittenMod.LOGGER.warn("Could not set day — overworld clock missing");
      } else {
         ServerClockManager manager = overworld.getServer().clockManager();
         // Negative days clamp to 0, and the long literal keeps the product from overflowing int:
         // day 3 gives 72000 ticks.
         manager.setTotalTicks(clock.get(), Math.max(0, day) * 24000L);
      }
   }

   public static BlockPos spawnPos(ServerLevel level) {
      return level.getRespawnData().pos();
   }

   public static <T extends Entity> T create(EntityType<T> type, Level level) {
      return type.create(level, EntitySpawnReason.MOB_SUMMONED);
   }

   /**
    * A path with no matching advancement does nothing, because awardHolder stops on a null holder.
    */
   public static void award(ServerPlayer player, String path) {
      if (!(player.level() instanceof ServerLevel level)) {
         return;
      }

      MinecraftServer server = level.getServer();
      Identifier id = Identifier.fromNamespaceAndPath("rewritten", path);
      awardHolder(player, server, server.getAdvancements().get(id));
   }

   private static void awardHolder(ServerPlayer player, MinecraftServer server, AdvancementHolder holder) {
      if (holder == null) {
         return;
      }

      // Recursion reaches the parents first, so for a chain root, middle, leaf the criteria are
      // awarded in that order.
      holder.value().parent().ifPresent(parentId -> awardHolder(player, server, server.getAdvancements().get(parentId)));
      for (String criterion : holder.value().criteria().keySet()) {
         player.getAdvancements().award(holder, criterion);
      }
   }

   /** Grants the parent chain of every completed mod advancement. */
   public static void repairAdvancementTree(ServerPlayer player) {
      if (!(player.level() instanceof ServerLevel level)) {
         return;
      }

      MinecraftServer server = level.getServer();
      for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
         if (!"rewritten".equals(holder.id().getNamespace())) {
            continue;
         }
         // Unfinished advancements are skipped, and a finished one gets only its parent chain
         // awarded, since it is already done.
         if (!player.getAdvancements().getOrStartProgress(holder).isDone()) {
            continue;
         }
         holder.value().parent().ifPresent(parentId -> awardHolder(
            player,
            server,
            server.getAdvancements().get(parentId)
         ));
      }
   }

   /** Puts the stack in the player's inventory and drops what does not fit at their feet. */
   public static void give(ServerPlayer player, ItemStack stack) {
      if (!player.addItem(stack)) {
         player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack));
      }
   }

   public static UUID randomBossId() {
      return UUID.randomUUID();
   }
}
