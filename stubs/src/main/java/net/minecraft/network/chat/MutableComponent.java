// Stand-in for Minecraft's MutableComponent: a literal or translatable text with a style.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MutableComponent implements Component {
    static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    final String text;
    final String key;
    final Object[] args;
    private Style style;

    MutableComponent(String text, String key, Object[] args, Style style) {
        this.text = text;
        this.key = key;
        this.args = args;
        this.style = style;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public MutableComponent copy() { return new MutableComponent(text, key, args, style); }

    @Override
    public String getString() {
        if (key == null) {
            return text;
        }
        Language language = Language.getInstance();
        if (!language.has(key)) {
            return key;
        }
        return format(language.getOrDefault(key));
    }

    /** Fills %s, %d and %n$s with the arguments; component arguments give their own text. */
    private String format(String pattern) {
        // This accepts %d too; Minecraft's translations take only %s and %%, and any other
        // specifier leaves the whole translation shown unformatted.
        Matcher m = FORMAT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String replacement;
            if ("%".equals(m.group(2))) {
                replacement = "%";
            } else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments keeps its placeholder text here; in Minecraft it
                // makes the whole translation show unformatted.
                replacement = index >= 0 && index < args.length ? argText(args[index]) : m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    /** Equal when the content (text, or key and arguments) and the style are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && Objects.equals(text, other.text) && Objects.equals(key, other.key)
                && Arrays.equals(args, other.args) && style.equals(other.style);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style); }

    @Override
    public String toString() { return getString(); }
}
