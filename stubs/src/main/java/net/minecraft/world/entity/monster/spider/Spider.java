// Stand-in for Minecraft's Spider.
package net.minecraft.world.entity.monster.spider;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * No wall climbing or goals, unlike Minecraft.
 */
public class Spider extends PathfinderMob implements Enemy {
    public Spider(EntityType<? extends Spider> type, Level level) {
        super(type, level);
    }
}
