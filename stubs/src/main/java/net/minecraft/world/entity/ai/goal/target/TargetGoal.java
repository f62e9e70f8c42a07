// Stand-in for Minecraft's TargetGoal: keeps the mob's target while it stays alive, in follow range and attackable.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected int unseenMemoryTicks = 60;

    protected TargetGoal(Mob mob) {
        this.mob = mob;
    }

    public TargetGoal setUnseenMemoryTicks(int ticks) {
        this.unseenMemoryTicks = ticks;
        return this;
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    /** Alive, in follow range, and not a player in creative or spectator mode (their abilities make them invulnerable). */
    protected boolean canAttack(LivingEntity target) {
        double range = getFollowDistance();
        return target != null && target != mob && target.isAlive() && mob.distanceToSqr(target) <= range * range
                && !(target instanceof Player player && player.getAbilities().invulnerable);
    }

    @Override
    public boolean canContinueToUse() {
        return canAttack(mob.getTarget());
    }

    @Override
    public void stop() {
        mob.setTarget(null);
    }
}
