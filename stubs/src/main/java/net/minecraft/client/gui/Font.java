// Stand-in for Minecraft's Font: text width from per-character advances of the default font.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class Font {
    /**
     * Ignores styling; in Minecraft, bold adds one pixel per character.
     */
    public int width(Component text) {
        String s = text.getString();
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += advance(s.charAt(i));
        }
        return width;
    }

    private static int advance(char c) {
        return switch (c) {
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 't', 'I', '[', ']', ' ' -> 4;
            case 'f', 'k', '<', '>', '(', ')', '{', '}', '"', '*' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }
}
