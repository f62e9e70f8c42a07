/*
 * Handles right-click use of a glinting item that asks ChronosphereHandler to rewind the holder,
 * with all real work done on the server. The checks run in a fixed order: the item's cooldown,
 * then whether another menu is open, then the handler's own answer. Each refusal sends its own
 * translated message through Compat.tell and returns FAIL; only a rewind the handler accepts
 * returns CONSUME.
 */
package com.briribex.echoes.item;

import com.briribex.echoes.Compat;
import com.briribex.echoes.story.ChronosphereHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Chronosphere rewinds the player through the ChronosphereHandler.
 */
public class ChronosphereItem extends Item {

    public ChronosphereItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Always true, so every stack of this item draws the enchantment glint whatever its data.
        return true;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports the use as handled; the cooldown, menu and rewind checks below
        // are decided by the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;

        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack)) {
            Compat.tell(serverPlayer,
                    Component.translatable("message.rewritten.chronosphere_warming"), true);
            return InteractionResult.FAIL;
        }
        // A player with no other screen open has containerMenu equal to inventoryMenu, so any open
        // container or other menu blocks the rewind.
        if (player.containerMenu != player.inventoryMenu) {
            Compat.tell(serverPlayer,
                    Component.translatable("message.rewritten.chronosphere_busy"), true);
            return InteractionResult.FAIL;
        }
        // tryRewind both decides and performs the rewind; a false result is reported to the player
        // with the cooldown message.
        if (!ChronosphereHandler.tryRewind(serverPlayer)) {
            Compat.tell(serverPlayer,
                    Component.translatable("message.rewritten.chronosphere_cooldown"), true);
            return InteractionResult.FAIL;
        }
        Compat.tell(serverPlayer,
                Component.translatable("message.rewritten.chronosphere_rewind"), true);
        return InteractionResult.CONSUME;
    }
}
