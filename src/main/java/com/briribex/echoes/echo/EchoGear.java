/*
 * Holds a snapshot of the six equipment slots so an echo can be saved, loaded and dressed like the
 * player was.
 */
package com.briribex.echoes.echo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record EchoGear(ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet, ItemStack mainHand, ItemStack offHand) {
    public static final EchoGear EMPTY = new EchoGear(
        ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
        ItemStack.EMPTY, ItemStack.EMPTY);

    /**
     * Every field is optional and decodes to an empty stack when absent; the hand slots use the
     * keys main and off, so renaming them would stop older saved data from loading its held items.
     */
    public static final Codec<EchoGear> CODEC = RecordCodecBuilder.create(i -> i.group(
        ItemStack.OPTIONAL_CODEC.optionalFieldOf("head", ItemStack.EMPTY).forGetter(EchoGear::head),
        ItemStack.OPTIONAL_CODEC.optionalFieldOf("chest", ItemStack.EMPTY).forGetter(EchoGear::chest),
        ItemStack.OPTIONAL_CODEC.optionalFieldOf("legs", ItemStack.EMPTY).forGetter(EchoGear::legs),
        ItemStack.OPTIONAL_CODEC.optionalFieldOf("feet", ItemStack.EMPTY).forGetter(EchoGear::feet),
        ItemStack.OPTIONAL_CODEC.optionalFieldOf("main", ItemStack.EMPTY).forGetter(EchoGear::mainHand),
        ItemStack.OPTIONAL_CODEC.optionalFieldOf("off", ItemStack.EMPTY).forGetter(EchoGear::offHand)
    ).apply(i, EchoGear::new));

    /**
     * Each stack is copied, so later changes to the player's inventory do not alter the snapshot.
     */
    public static EchoGear capture(Player player) {
        return new EchoGear(
            player.getItemBySlot(EquipmentSlot.HEAD).copy(),
            player.getItemBySlot(EquipmentSlot.CHEST).copy(),
            player.getItemBySlot(EquipmentSlot.LEGS).copy(),
            player.getItemBySlot(EquipmentSlot.FEET).copy(),
            player.getMainHandItem().copy(),
            player.getOffhandItem().copy());
    }

    /**
     * Stacks are copied again on each call, so one snapshot can dress several entities without
     * them sharing item instances; empty stacks also overwrite and clear the matching slot.
     */
    public void apply(LivingEntity entity) {
        entity.setItemSlot(EquipmentSlot.HEAD, head.copy());
        entity.setItemSlot(EquipmentSlot.CHEST, chest.copy());
        entity.setItemSlot(EquipmentSlot.LEGS, legs.copy());
        entity.setItemSlot(EquipmentSlot.FEET, feet.copy());
        entity.setItemSlot(EquipmentSlot.MAINHAND, mainHand.copy());
        entity.setItemSlot(EquipmentSlot.OFFHAND, offHand.copy());
    }
}
