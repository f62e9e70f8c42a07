package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's MobSpawnEvent: only FinalizeSpawn. */
public final class MobSpawnEvent {
   private MobSpawnEvent() {
   }

   /** Before a spawned mob is finalized and added; check isSpawnCancelled() after posting. */
   public static final class FinalizeSpawn {
      public static final EventBus<FinalizeSpawn> BUS = new EventBus<>();
      private final Mob entity;
      private final Level level;
      private final EntitySpawnReason spawnReason;
      private boolean spawnCancelled;

      /**
       * Only the mob, level and spawn reason are kept, whereas Forge's FinalizeSpawn also carries
       * the spawn position and the difficulty.
       */
      public FinalizeSpawn(Mob entity, Level level, EntitySpawnReason spawnReason) {
         this.entity = entity;
         this.level = level;
         this.spawnReason = spawnReason;
      }

      public Mob getEntity() {
         return entity;
      }

      public Level getLevel() {
         return level;
      }

      public EntitySpawnReason getSpawnReason() {
         return spawnReason;
      }

      public void setSpawnCancelled(boolean cancel) {
         spawnCancelled = cancel;
      }

      public boolean isSpawnCancelled() {
         return spawnCancelled;
      }
   }
}
