// Stand-in for Minecraft's CompoundTag: a string-keyed map of tags with typed getters and setters.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, so keySet and the JSON form list them as they were put; the
     * real CompoundTag holds its tags in a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }
    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }
    public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }
    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { putByte(key, (byte) (value ? 1 : 0)); }

    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
    }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<Byte> getByte(String key) { return number(key).map(Number::byteValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }

    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
    public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }
    public float getFloatOr(String key, float fallback) { return getFloat(key).orElse(fallback); }
    public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag other && tags.equals(other.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Gives this stub's JSON form from toJson, such as {"a":1}; the real class prints SNBT text
     * instead, where the same tag reads {a:1}.
     */
    @Override
    public String toString() { return toJson().toString(); }

    // ---- Stand-in extras: JSON form for saving to disk. ----
    // String -> JSON string, int -> integral JSON number, double -> JSON number with '.' or exponent,
    // byte 0/1 -> JSON boolean, other byte / long / float -> {"$byte"|"$long"|"$float": n}, list -> array,
    // compound -> object (a key starting with '$' is written with one more '$').

    /** Stand-in extra: this tag as JSON that {@link #fromJson} reads back to an equal tag. */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        tags.forEach((key, tag) -> object.add(key.startsWith("$") ? "$" + key : key, toJson(tag)));
        return object;
    }

    /** Stand-in extra: the tag written by {@link #toJson()}. */
    public static CompoundTag fromJson(JsonObject object) {
        CompoundTag tag = new CompoundTag();
        object.entrySet().forEach(e -> tag.tags.put(e.getKey().startsWith("$") ? e.getKey().substring(1) : e.getKey(),
                fromJson(e.getValue())));
        return tag;
    }

    private static JsonElement toJson(Tag tag) {
        if (tag instanceof CompoundTag c) {
            return c.toJson();
        }
        if (tag instanceof ListTag list) {
            JsonArray array = new JsonArray();
            list.forEach(t -> array.add(toJson(t)));
            return array;
        }
        if (tag instanceof StringTag s) {
            return new JsonPrimitive(s.value());
        }
        if (tag instanceof IntTag i) {
            return new JsonPrimitive(i.value());
        }
        if (tag instanceof DoubleTag d) {
            return new JsonPrimitive(d.value());
        }
        if (tag instanceof ByteTag b && (b.value() == 0 || b.value() == 1)) {
            return new JsonPrimitive(b.value() == 1);
        }
        String type = tag instanceof ByteTag ? "$byte" : tag instanceof LongTag ? "$long" : "$float";
        JsonObject typed = new JsonObject();
        typed.add(type, new JsonPrimitive(((NumericTag) tag).box()));
        return typed;
    }

    private static Tag fromJson(JsonElement json) {
        if (json instanceof JsonArray array) {
            ListTag list = new ListTag();
            array.forEach(e -> list.add(fromJson(e)));
            return list;
        }
        if (json instanceof JsonObject object) {
            if (object.size() == 1) {
                Map.Entry<String, JsonElement> only = object.entrySet().iterator().next();
                Number n = only.getValue().isJsonPrimitive() && only.getValue().getAsJsonPrimitive().isNumber()
                        ? only.getValue().getAsNumber() : null;
                if (n != null) {
                    switch (only.getKey()) {
                        case "$byte": return ByteTag.valueOf(n.byteValue());
                        case "$long": return LongTag.valueOf(n.longValue());
                        case "$float": return FloatTag.valueOf(n.floatValue());
                        default: break;
                    }
                }
            }
            return fromJson(object);
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return ByteTag.valueOf((byte) (p.getAsBoolean() ? 1 : 0));
        }
        if (p.isNumber()) {
            String text = p.getAsNumber().toString();
            boolean integral = text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0;
            return integral ? IntTag.valueOf(p.getAsInt()) : DoubleTag.valueOf(p.getAsDouble());
        }
        return StringTag.valueOf(p.getAsString());
    }
}
