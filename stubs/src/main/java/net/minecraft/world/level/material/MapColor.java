package net.minecraft.world.level.material;

/** Stand-in for Minecraft's MapColor: the colour a block shows on maps. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0x000000);
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor COLOR_PURPLE = new MapColor(0x7F3FB2);
    public static final MapColor COLOR_RED = new MapColor(0x993333);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
