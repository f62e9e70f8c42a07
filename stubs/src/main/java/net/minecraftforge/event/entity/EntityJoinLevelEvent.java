package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

/** Stand-in for Forge's EntityJoinLevelEvent: cancelled (post returns true) means the entity is not added. */
public final class EntityJoinLevelEvent {
   public static final CancellableEventBus<EntityJoinLevelEvent> BUS = new CancellableEventBus<>();
   private final Entity entity;
   private final Level level;

   public EntityJoinLevelEvent(Entity entity, Level level) {
      this.entity = entity;
      this.level = level;
   }

   public Entity getEntity() {
      return entity;
   }

   public Level getLevel() {
      return level;
   }
}
