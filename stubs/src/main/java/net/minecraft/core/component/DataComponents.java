// Stand-in for Minecraft's DataComponents: only the component kinds this mod uses.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    private static final Map<String, DataComponentType<?>> BY_NAME = new HashMap<>();

    /**
     * Minecraft saves PROFILE with a codec; this stub gives it none.
     */
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", Codec.BOOL);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", ComponentSerialization.CODEC);
    public static final DataComponentType<MapId> MAP_ID = register("map_id", MapId.CODEC);
    /** Not saved: only mannequins carry it, and entities are not saved. */
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", null);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>(name, codec);
        BY_NAME.put(type.toString(), type);
        return type;
    }

    /** Stand-in extra: the component kind saved under this name ("minecraft:map_id"), or null. */
    public static DataComponentType<?> byName(String name) {
        return BY_NAME.get(name);
    }
}
