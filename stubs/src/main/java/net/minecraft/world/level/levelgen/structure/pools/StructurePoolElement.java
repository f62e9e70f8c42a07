package net.minecraft.world.level.levelgen.structure.pools;

/** Stand-in for Minecraft's StructurePoolElement: an entry of a template pool. */
public abstract class StructurePoolElement {
}
