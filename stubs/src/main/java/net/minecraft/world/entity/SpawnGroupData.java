// Stand-in for Minecraft's SpawnGroupData: the extra data a spawn may carry (none here).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
