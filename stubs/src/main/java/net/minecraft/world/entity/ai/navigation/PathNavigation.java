// Stand-in for Minecraft's PathNavigation: walks the mob straight toward a target point (no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        return true;
    }

    public void stop() {
        target = null;
    }

    /** One step toward the target, movement speed times the speed modifier blocks per tick. */
    public void tick() {
        if (target == null) {
            return;
        }
        Vec3 delta = target.subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        if (delta.length() <= step) {
            mob.setPos(target);
            target = null;
        } else {
            mob.setPos(mob.position().add(delta.normalize().scale(step)));
            mob.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        }
    }
}
