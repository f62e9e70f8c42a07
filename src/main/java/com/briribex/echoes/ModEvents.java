/*
 * Every gameplay handler is wired to its Forge event bus in one place, so register is meant to run
 * once during mod setup, because each call adds the whole set of listeners again. Several events
 * have more than one listener. Block place and break go to ArchiveProtection and to StoryEvents,
 * logout fans out to five handlers, and player ticks drive three systems. Spawn finalization and
 * entity joins are each shared by VillageSilence and ArchiveSpawnControl. Listeners on the same
 * event are added in the order written here, so a new listener for an existing event lands after
 * the ones already listed.
 */
package com.briribex.echoes;

import com.briribex.echoes.archive.ArchiveDeathHandler;
import com.briribex.echoes.archive.ArchiveProtection;
import com.briribex.echoes.archive.ArchiveSpawnControl;
import com.briribex.echoes.command.RewrittenCommands;
import com.briribex.echoes.cutscene.BossIntroCutscene;
import com.briribex.echoes.cutscene.EndingCutscene;
import com.briribex.echoes.cutscene.OpeningCutscene;
import com.briribex.echoes.echo.EchoEvents;
import com.briribex.echoes.entity.ModEntities;
import com.briribex.echoes.story.ChronosphereHandler;
import com.briribex.echoes.story.HistoryBriefing;
import com.briribex.echoes.story.StoryEvents;
import com.briribex.echoes.story.StructureLoreDecorator;
import com.briribex.echoes.story.VillageRepopulation;
import com.briribex.echoes.story.VillageSilence;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public final class ModEvents {
   private ModEvents() {}

   public static void register() {
      // Attribute creation fires during mod loading, so this listener only takes effect if
      // register runs before that event.
      EntityAttributeCreationEvent.BUS.addListener(ModEntities::registerAttributes);
      TickEvent.LevelTickEvent.Post.BUS.addListener(StoryEvents::onLevelTick);
      // ArchiveProtection is added ahead of StoryEvents for both block place and block break.
      BlockEvent.EntityPlaceEvent.BUS.addListener(ArchiveProtection::onBlockPlace);
      BlockEvent.BreakEvent.BUS.addListener(ArchiveProtection::onBlockBreak);
      BlockEvent.EntityPlaceEvent.BUS.addListener(StoryEvents::onBlockPlace);
      BlockEvent.BreakEvent.BUS.addListener(StoryEvents::onBlockBreak);
      PlayerEvent.PlayerLoggedInEvent.BUS.addListener(StoryEvents::onPlayerJoin);
      // Chronosphere handling is spread over logout, dimension change, item toss and container
      // open.
      PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(ChronosphereHandler::onLogout);
      PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(HistoryBriefing::onLogout);
      PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(OpeningCutscene::onLogout);
      PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(BossIntroCutscene::onLogout);
      PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(EndingCutscene::onLogout);
      ServerStoppingEvent.BUS.addListener(HistoryBriefing::onServerStopping);
      PlayerEvent.PlayerChangedDimensionEvent.BUS.addListener(ChronosphereHandler::onDimensionChange);
      PlayerEvent.ItemCraftedEvent.BUS.addListener(StoryEvents::onItemCrafted);
      // EchoEvents is hooked to advancement earns, player ticks, block and entity right-clicks,
      // and attacks.
      AdvancementEvent.AdvancementEarnEvent.BUS.addListener(EchoEvents::onAdvancement);
      TickEvent.PlayerTickEvent.Post.BUS.addListener(EchoEvents::onPlayerTick);
      TickEvent.PlayerTickEvent.Post.BUS.addListener(StructureLoreDecorator::onPlayerTick);
      TickEvent.PlayerTickEvent.Post.BUS.addListener(VillageRepopulation::onPlayerTick);
      PlayerInteractEvent.RightClickBlock.BUS.addListener(EchoEvents::onRightClickBlock);
      PlayerInteractEvent.EntityInteractSpecific.BUS.addListener(EchoEvents::onEntityInteract);
      AttackEntityEvent.BUS.addListener(EchoEvents::onAttackEntity);
      // Spawn control is split between finalize-spawn, chunk load and entity join, so mobs are
      // seen both when they spawn and when they enter a level.
      MobSpawnEvent.FinalizeSpawn.BUS.addListener(VillageSilence::onFinalizeSpawn);
      MobSpawnEvent.FinalizeSpawn.BUS.addListener(ArchiveSpawnControl::onFinalizeSpawn);
      ChunkEvent.Load.BUS.addListener(VillageSilence::onChunkLoad);
      EntityJoinLevelEvent.BUS.addListener(VillageSilence::onEntityJoin);
      EntityJoinLevelEvent.BUS.addListener(ArchiveSpawnControl::onEntityJoin);
      // Death and respawn work as a pair: ArchiveDeathHandler marks an Archive death here and acts
      // on it at respawn.
      LivingDeathEvent.BUS.addListener(ArchiveDeathHandler::onLivingDeath);
      PlayerEvent.PlayerRespawnEvent.BUS.addListener(ArchiveDeathHandler::onRespawn);
      ItemTossEvent.BUS.addListener(ChronosphereHandler::onItemToss);
      PlayerContainerEvent.Open.BUS.addListener(ChronosphereHandler::onContainerOpen);
      // Commands also go through the bus, so they are added whenever the server builds its command
      // tree.
      RegisterCommandsEvent.BUS.addListener(RewrittenCommands::register);
   }
}
