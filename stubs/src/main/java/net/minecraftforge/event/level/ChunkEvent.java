package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Stand-in for Forge's ChunkEvent: only Load. */
public final class ChunkEvent {
   private ChunkEvent() {
   }

   /** A chunk was loaded into a level. */
   public static final class Load {
      /**
       * Unlike Forge, Load extends no event class and lacks isNewChunk.
       */
      public static final EventBus<Load> BUS = new EventBus<>();
      private final Level level;
      private final ChunkAccess chunk;

      public Load(Level level, ChunkAccess chunk) {
         this.level = level;
         this.chunk = chunk;
      }

      public Level getLevel() {
         return level;
      }

      public ChunkAccess getChunk() {
         return chunk;
      }
   }
}
