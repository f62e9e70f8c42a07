// Stand-in for Minecraft's MapItem: the filled map; creating one allocates its map data.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }

    public static ItemStack create(ServerLevel level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        stack.set(DataComponents.MAP_ID, MapItemSavedData.createFresh(x, z, scale, trackingPosition, unlimitedTracking, level.dimension()));
        return stack;
    }

    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        // The level is ignored here; Minecraft looks the map data up in the level.
        return MapItemSavedData.byId(stack.get(DataComponents.MAP_ID));
    }

    /** Draws the terrain preview in Minecraft; the stand-in keeps no pixels, so there is nothing to draw. */
    public static void renderBiomePreviewMap(ServerLevel level, ItemStack stack) {
    }
}
