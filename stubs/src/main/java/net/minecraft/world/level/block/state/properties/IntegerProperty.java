package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's IntegerProperty: the integers min..max. */
public final class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name, List<Integer> values) {
        super(name, values);
    }

    /**
     * Unlike Minecraft, this accepts a negative min or a max not above min.
     */
    public static IntegerProperty create(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            values.add(i);
        }
        return new IntegerProperty(name, values);
    }

    @Override
    public String getName(Integer value) { return value.toString(); }
}
