// Stand-in for Minecraft's MapItemSavedData: a map's centre, scale and markers, kept in memory by map id.
package net.minecraft.world.level.saveddata.maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MapItemSavedData {
    private static final Map<Integer, MapItemSavedData> BY_ID = new HashMap<>();
    private static int nextId;

    private final int centerX;
    private final int centerZ;
    private final byte scale;
    private final ResourceKey<Level> dimension;
    private final boolean trackingPosition;
    private final boolean unlimitedTracking;
    private final Map<String, MapDecoration> decorations = new LinkedHashMap<>();

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking, ResourceKey<Level> dimension) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.unlimitedTracking = unlimitedTracking;
        this.dimension = dimension;
    }

    /** Stand-in extra: a new map (centred on the scale's grid cell holding x, z) under the next free id. */
    public static MapId createFresh(int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking, ResourceKey<Level> dimension) {
        int size = 128 * (1 << scale);
        int cx = Math.floorDiv(x + 64, size) * size + size / 2 - 64;
        int cz = Math.floorDiv(z + 64, size) * size + size / 2 - 64;
        MapId id = new MapId(nextId++);
        BY_ID.put(id.id(), new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, dimension));
        return id;
    }

    /** Stand-in extra: the map data kept under {@code id}, or null. */
    public static MapItemSavedData byId(MapId id) {
        return id == null ? null : BY_ID.get(id.id());
    }

    public Iterable<MapDecoration> getDecorations() {
        return decorations.values();
    }

    /** Marks {@code pos} on the map the stack shows. */
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String key, Holder<MapDecorationType> type) {
        MapItemSavedData data = byId(stack.get(DataComponents.MAP_ID));
        if (data != null) {
            data.decorations.put(key, new MapDecoration(type, pos.getX(), pos.getZ()));
        }
    }
}
