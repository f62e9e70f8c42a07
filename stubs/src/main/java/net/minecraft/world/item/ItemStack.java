// Stand-in for Minecraft's ItemStack: an item, a count and the data components set on this stack.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Saves a stack as {id, count, components}; the empty stack is an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            Map<String, T> map = new LinkedHashMap<>();
            if (!stack.isEmpty()) {
                map.put("id", ops.createString(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.item))));
                map.put("count", ops.createInt(stack.count));
                Map<String, T> components = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                    encodeComponent(ops, e.getKey(), e.getValue(), components);
                }
                if (!components.isEmpty()) {
                    map.put("components", ops.createMap(components));
                }
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                // Any map without an id gives the empty stack here; Minecraft gives it only for an
                // empty map and rejects other maps lacking an id.
                if (!map.containsKey("id")) {
                    return DataResult.success(EMPTY);
                }
                DataResult<String> id = ops.getStringValue(map.get("id"));
                Item item = id.isSuccess() ? BuiltInRegistries.ITEM.getValue(Identifier.parse(id.getOrThrow())) : null;
                if (item == null) {
                    return DataResult.error(() -> "Unknown item " + map.get("id"));
                }
                // Any count is accepted here; Minecraft's codec rejects counts outside 1 to 99.
                int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).getOrThrow().intValue() : 1;
                ItemStack stack = new ItemStack(item, count);
                if (map.containsKey("components")) {
                    for (Map.Entry<String, T> e : ops.getMap(map.get("components")).getOrThrow().entrySet()) {
                        DataComponentType<?> type = DataComponents.byName(e.getKey());
                        // Unknown or codec-less components are skipped here; Minecraft's codec
                        // reports an error for an unknown component.
                        if (type != null && type.codec() != null) {
                            stack.components.put(type, type.codec().parse(ops, e.getValue()).getOrThrow());
                        }
                    }
                }
                return DataResult.success(stack);
            });
        }
    };

    private final Item item;
    private int count;
    /** The components set on this stack over the item's defaults. */
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> void encodeComponent(DynamicOps<T> ops, DataComponentType<V> type, Object value, Map<String, T> out) {
        if (type.codec() != null && value != null) {
            type.codec().encodeStart(ops, (V) value).result().ifPresent(t -> out.put(type.toString(), t));
        }
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        // Ignores a max stack size component set on the stack; Minecraft reads the limit from that
        // component.
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    /** The value set on this stack, else the item's default, else null. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (components.containsKey(type) || isEmpty()) {
            return (T) components.get(type);
        }
        return (T) item.components.get(type);
    }

    /** Sets a component on this stack (null removes it); returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        components.put(type, value);
        return old;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && Objects.equals(a.components, b.components);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
