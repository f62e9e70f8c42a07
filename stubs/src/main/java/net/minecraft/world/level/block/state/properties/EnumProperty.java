package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/** Stand-in for Minecraft's EnumProperty: some constants of an enum, named in lower case. */
public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private EnumProperty(String name, List<E> values) {
        super(name, values);
    }

    @SafeVarargs
    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type, E... values) {
        return new EnumProperty<>(name, values.length == 0 ? List.of(type.getEnumConstants()) : List.of(values));
    }

    @Override
    public String getName(E value) { return value.name().toLowerCase(Locale.ROOT); }
}
