package net.minecraft.world;

/** Stand-in for Minecraft's DifficultyInstance: the local difficulty handed to Mob.finalizeSpawn (not read here). */
public class DifficultyInstance {
}
