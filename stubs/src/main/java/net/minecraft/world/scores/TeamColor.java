// Stand-in for Minecraft's TeamColor: the colours a team can have.
package net.minecraft.world.scores;

public enum TeamColor {
    AQUA, RED
}
