package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's SinglePoolElement: a pool element made of one structure template. */
public class SinglePoolElement extends StructurePoolElement {
    private final Identifier template;

    public SinglePoolElement(Identifier template) {
        this.template = template;
    }

    public Identifier getTemplateLocation() { return template; }

    @Override
    public String toString() { return "Single[" + template + "]"; }
}
