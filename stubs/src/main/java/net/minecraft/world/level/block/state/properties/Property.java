package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** Stand-in for Minecraft's Property: a named block state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() { return name; }

    public List<T> getPossibleValues() { return values; }

    /** The value as written in a state string, e.g. "true", "south", "12". */
    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        for (T value : values) {
            if (getName(value).equals(text)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() { return name; }
}
