package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Stand-in for Minecraft's StructureTags: the structure tags this mod checks. */
public final class StructureTags {
    public static final TagKey<Structure> VILLAGE =
            TagKey.create(Registries.STRUCTURE, Identifier.fromNamespaceAndPath("minecraft", "village"));

    private StructureTags() {}
}
