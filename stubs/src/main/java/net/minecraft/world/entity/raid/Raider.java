// Stand-in for Minecraft's Raider: a hostile illager-kind mob.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * No raid or patrol state, unlike Minecraft.
 */
public abstract class Raider extends PathfinderMob implements Enemy {
    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }
}
