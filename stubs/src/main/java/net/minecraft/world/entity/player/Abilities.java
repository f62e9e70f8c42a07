// Stand-in for Minecraft's Abilities: what the player may do, set from the game mode.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
}
