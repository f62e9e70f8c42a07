package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for Minecraft's StateDefinition: the properties of an owner (a block) and its first state. */
public final class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final S any;

    private StateDefinition(List<Property<?>> properties, S any) {
        this.properties = properties;
        this.any = any;
    }

    /** The state with the first possible value of every property. */
    public S any() { return any; }

    public List<Property<?>> getProperties() { return properties; }

    /** Collects the properties a block declares in createBlockStateDefinition. */
    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, List<Property<?>>, S> firstState) {
            List<Property<?>> list = List.copyOf(properties);
            return new StateDefinition<>(list, firstState.apply(owner, list));
        }
    }
}
