// Stand-in for Minecraft's MobCategory: only the members this mod and the vanilla stand-in types use.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, MISC
}
