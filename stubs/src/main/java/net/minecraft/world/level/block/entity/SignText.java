package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** Stand-in for Minecraft's SignText: four lines (plain and filtered), a dye colour and the glow flag. */
public final class SignText {
    private final Component[] messages;
    private final Component[] filteredMessages;
    private final DyeColor color;
    private final boolean glowing;

    /** A blank side (colour null: the default black). */
    public SignText() {
        this(blank(), blank(), null, false);
    }

    public SignText(Component[] messages, Component[] filteredMessages, DyeColor color, boolean glowing) {
        this.messages = messages.clone();
        this.filteredMessages = filteredMessages.clone();
        this.color = color;
        this.glowing = glowing;
    }

    private static Component[] blank() {
        return new Component[] {Component.literal(""), Component.literal(""), Component.literal(""), Component.literal("")};
    }

    public Component getMessage(int line, boolean filtered) {
        return (filtered ? filteredMessages : messages)[line];
    }

    public DyeColor getColor() { return color; }

    public boolean hasGlowingText() { return glowing; }
}
