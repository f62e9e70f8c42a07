// Stand-in for Minecraft's Component: chat text, literal or translated through net.minecraft.locale.Language.
package net.minecraft.network.chat;

public interface Component {
    /** The text as the player would read it, translations resolved. */
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, MutableComponent.NO_ARGS, Style.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, MutableComponent.NO_ARGS, Style.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args, Style.EMPTY);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
