/*
 * Builds a filled map around an archive position, shaded with a biome preview and marked with a
 * red X at the archive.
 */
package com.briribex.echoes.archive;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class ArchiveMaps {
    private ArchiveMaps() {
    }

    public static ItemStack createMarkedMap(ServerLevel level, BlockPos archive) {
        // Scale 2 spans 512 blocks per side (128 pixels times 4); both flags enable position
        // tracking, even off the map edge.
        ItemStack map = MapItem.create(level, archive.getX(), archive.getZ(), (byte) 2, true, true);
        MapItem.renderBiomePreviewMap(level, map);
        MapItemSavedData.addTargetDecoration(map, archive, "+", MapDecorationTypes.RED_X);
        map.set(DataComponents.ITEM_NAME, Component.translatable("item.rewritten.archive_map_filled"));
        return map;
    }
}
