// Stand-in for Minecraft's LookControl: turns the mob's head toward what it is told to look at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private final Mob mob;
    private Entity lookAt;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * Both speed limits are ignored here; Minecraft turns the head by at most these amounts each
     * tick.
     */
    public void setLookAt(Entity entity, float maxYRotSpeed, float maxXRotSpeed) {
        this.lookAt = entity;
    }

    public void tick() {
        if (lookAt == null) {
            return;
        }
        Vec3 delta = lookAt.getEyePosition().subtract(mob.getEyePosition());
        mob.setYHeadRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        mob.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
        lookAt = null;
    }
}
