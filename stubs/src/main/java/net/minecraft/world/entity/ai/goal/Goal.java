// Stand-in for Minecraft's Goal: a mob behaviour. The stand-in keeps goals but never runs them.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
}
