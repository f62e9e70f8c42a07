// Stand-in for Minecraft's MapDecoration: a marker on a map at world coordinates.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

/**
 * Minecraft's record holds byte map offsets, a rotation and an optional name; this one holds world
 * x and z only.
 */
public record MapDecoration(Holder<MapDecorationType> type, int x, int z) {
}
