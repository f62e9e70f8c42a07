// Stand-in for Minecraft's EntitySpawnReason: only the members this mod (and the host's summon) use.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, STRUCTURE, MOB_SUMMONED, COMMAND, LOAD
}
