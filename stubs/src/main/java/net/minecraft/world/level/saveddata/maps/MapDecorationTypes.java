// Stand-in for Minecraft's MapDecorationTypes: only the marker kinds this mod uses.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public final class MapDecorationTypes {
    public static final Holder<MapDecorationType> RED_X = Holder.direct(new MapDecorationType("red_x"));

    private MapDecorationTypes() {
    }
}
