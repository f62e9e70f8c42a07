package net.minecraft.world.level.levelgen.structure;

/**
 * Stand-in for Minecraft's Structure. Here a structure only says how a start of it is laid out:
 * a jigsaw structure built from template pieces under {@code templatePrefix}, or one plain piece.
 */
public final class Structure {
    private final String templatePrefix;

    /** @param templatePrefix template path prefix of its pool pieces, e.g. "village/plains"; null for one plain piece */
    public Structure(String templatePrefix) {
        this.templatePrefix = templatePrefix;
    }

    /** Stand-in extra: the pool template prefix, or null for a single-piece structure. */
    public String templatePrefix() { return templatePrefix; }
}
