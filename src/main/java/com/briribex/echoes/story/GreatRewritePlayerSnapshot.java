/*
 * Holds copies of every inventory slot taken by capture and writes fresh copies back by slot index
 * in restore. The snapshot never shares stacks with the live inventory and can be restored more
 * than once, and restore only writes slots below the smaller of the two sizes.
 */
package com.briribex.echoes.story;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The inventory a player entered the Great Rewrite cutscene with, slot by slot. */
public final class GreatRewritePlayerSnapshot {
    private final List<ItemStack> slots;

    private GreatRewritePlayerSnapshot(List<ItemStack> slots) {
        this.slots = slots;
    }

    public static GreatRewritePlayerSnapshot capture(ServerPlayer player) {
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            slots.add(player.getInventory().getItem(i).copy());
        }
        return new GreatRewritePlayerSnapshot(slots);
    }

    public void restore(ServerPlayer player) {
        for (int i = 0; i < slots.size() && i < player.getInventory().getContainerSize(); i++) {
            player.getInventory().setItem(i, slots.get(i).copy());
        }
    }
}
