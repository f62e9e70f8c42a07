package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.StructureTags;

/** Stand-in for Minecraft's BuiltinStructures: the structures a host can place, registered as minecraft:<name>. */
public final class BuiltinStructures {
    /**
     * Registers Structure objects when the class loads; Minecraft's constants are only
     * ResourceKeys into the data-driven structure registry.
     */
    public static final Structure VILLAGE_PLAINS = register("village_plains", "village/plains", true);
    public static final Structure VILLAGE_DESERT = register("village_desert", "village/desert", true);
    public static final Structure PILLAGER_OUTPOST = register("pillager_outpost", "pillager_outpost", false);
    public static final Structure DESERT_PYRAMID = register("desert_pyramid", null, false);

    private BuiltinStructures() {}

    private static Structure register(String name, String templatePrefix, boolean village) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        Structure structure = BuiltInRegistries.STRUCTURE.register(id, new Structure(templatePrefix));
        if (village) {
            BuiltInRegistries.STRUCTURE.addTag(StructureTags.VILLAGE, id);
        }
        return structure;
    }
}
