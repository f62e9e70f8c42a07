package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's BlockState: a block plus a value for each of its properties. Immutable. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    private BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** Stand-in extra: the state with the first possible value of every property (used by StateDefinition). */
    public static BlockState initial(Block block, List<Property<?>> properties) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) {
            values.put(p, p.getPossibleValues().get(0));
        }
        return new BlockState(block, values);
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        }
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    public boolean isAir() { return block.properties.isAir; }

    /** A full opaque cube. */
    public boolean isSolidRender() { return block.properties.canOcclude && !isAir(); }

    public boolean canBeReplaced() { return block.properties.replaceable; }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    public FluidState getFluidState() { return FluidState.EMPTY; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(block) * 31 + values.hashCode();
    }

    /** e.g. minecraft:lever[face=wall,facing=south,powered=false] */
    @Override
    public String toString() {
        String name = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (values.isEmpty()) {
            return name;
        }
        StringJoiner j = new StringJoiner(",", name + "[", "]");
        values.forEach((p, v) -> j.add(p.getName() + "=" + nameOf(p, v)));
        return j.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }
}
