// Stand-in for Minecraft's Attributes: only the attributes this mod and the vanilla stand-in mobs use.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/**
 * Holds six attributes as unregistered direct holders, where Minecraft registers many more.
 */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = attribute("armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = attribute("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> FOLLOW_RANGE = attribute("follow_range", 32.0, 0.0, 2048.0);
    public static final Holder<Attribute> MAX_HEALTH = attribute("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = attribute("movement_speed", 0.7, 0.0, 1024.0);
    public static final Holder<Attribute> STEP_HEIGHT = attribute("step_height", 0.6, 0.0, 10.0);

    private Attributes() {
    }

    private static Holder<Attribute> attribute(String name, double defaultValue, double min, double max) {
        return Holder.direct(new Attribute("minecraft:" + name, defaultValue, min, max));
    }
}
