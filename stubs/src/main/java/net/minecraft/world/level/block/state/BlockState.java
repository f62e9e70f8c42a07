package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft's BlockState: a block plus a value for each of its properties. Immutable. */
public final class BlockState {
    /** The block's id under "Name" and each property's value, as in a state string, under "Properties". */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.<Map.Entry<Identifier, Map<String, String>>>create(i -> i.group(
            Identifier.CODEC.fieldOf("Name").forGetter(Map.Entry::getKey),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Map.Entry::getValue)
    ).apply(i, Map::entry)).comapFlatMap(BlockState::fromNames, BlockState::toNames);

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
        // Each call builds a new state, whereas Minecraft hands back one shared instance per
        // combination of values, so == holds there but only equals holds here.
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    public boolean isAir() { return block.properties.isAir; }

    /** A full opaque cube. */
    public boolean isSolidRender() { return block.properties.canOcclude && !isAir(); }

    public boolean canBeReplaced() { return block.properties.replaceable; }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Here the shape is only a full cube or nothing, whereas Minecraft asks the block, so
        // slabs, signs and the like give partial shapes.
        return block.properties.hasCollision ? Shapes.block() : Shapes.empty();
    }

    /**
     * Always empty here, whereas Minecraft gives the block's fluid, such as water for water or a
     * waterlogged block.
     */
    public FluidState getFluidState() { return FluidState.EMPTY; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(block) * 31 + values.hashCode();
    }

    private static DataResult<BlockState> fromNames(Map.Entry<Identifier, Map<String, String>> saved) {
        Block block = BuiltInRegistries.BLOCK.getValue(saved.getKey());
        if (block == null) {
            return DataResult.error(() -> "Unknown block " + saved.getKey());
        }
        BlockState state = block.defaultBlockState();
        for (Property<?> p : block.getStateDefinition().getProperties()) {
            String text = saved.getValue().get(p.getName());
            if (text != null) {
                state = state.withName(p, text);
            }
        }
        return DataResult.success(state);
    }

    private <T extends Comparable<T>> BlockState withName(Property<T> p, String text) {
        return p.getValue(text).map(v -> setValue(p, v)).orElse(this);
    }

    private Map.Entry<Identifier, Map<String, String>> toNames() {
        Map<String, String> names = new LinkedHashMap<>();
        values.forEach((p, v) -> names.put(p.getName(), nameOf(p, v)));
        return Map.entry(BuiltInRegistries.BLOCK.getKey(block), names);
    }

    /** e.g. minecraft:lever[face=wall,facing=south,powered=false] */
    @Override
    public String toString() {
        // Minecraft prints the block as Block{minecraft:lever} before the brackets, while this
        // stub prints the bare id.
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
