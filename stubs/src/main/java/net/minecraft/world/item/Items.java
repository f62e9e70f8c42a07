// Stand-in for Minecraft's Items: the vanilla items this mod uses, registered as minecraft:<name>.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    /**
     * A plain Item here; Minecraft's air item is an AirItem.
     */
    public static final Item AIR = register("air", Item::new);
    public static final Item FILLED_MAP = register("filled_map", MapItem::new);
    /** The vanilla compass. */
    public static final Item COMPASS = register("compass", Item::new);
    public static final Item ECHO_SHARD = register("echo_shard", Item::new);

    private Items() {
    }

    private static Item register(String name, Function<Item.Properties, Item> factory) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return BuiltInRegistries.ITEM.register(id, factory.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
