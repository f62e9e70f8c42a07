package net.minecraftforge.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.LogicalSide;

/** Stand-in for Forge's TickEvent family: only the Post phases this mod listens to. */
public final class TickEvent {
   private TickEvent() {
   }

   public static final class LevelTickEvent {
      private LevelTickEvent() {
      }

      /** After a level's tick (its scheduled ticks and entities). */
      public static final class Post {
         public static final EventBus<Post> BUS = new EventBus<>();
         private final LogicalSide side;
         private final Level level;

         public Post(LogicalSide side, Level level) {
            this.side = side;
            this.level = level;
         }

         public LogicalSide side() {
            return side;
         }

         public Level level() {
            return level;
         }
      }
   }

   public static final class PlayerTickEvent {
      private PlayerTickEvent() {
      }

      /** At the end of a player's tick. */
      public static final class Post {
         public static final EventBus<Post> BUS = new EventBus<>();
         private final Player player;

         public Post(Player player) {
            this.player = player;
         }

         public Player player() {
            return player;
         }
      }
   }

   public static final class ClientTickEvent {
      private ClientTickEvent() {
      }

      /** At the end of a client tick. */
      public static final class Post {
         public static final EventBus<Post> BUS = new EventBus<>();
      }
   }
}
