package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Stand-in for Minecraft's Registry: values keyed by Identifier, in registration order, with tags. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Registers {@code value} under {@code id}; a second registration of the same id fails. */
    public <V extends T> V register(Identifier id, V value) {
        // Registration is accepted at any time; Minecraft's registries are frozen after startup
        // and then reject new entries.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        }
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return value;
    }

    /** Binds a registered value to a tag. */
    public void addTag(TagKey<T> tag, Identifier id) {
        // Tags are bound one value at a time through this call; Minecraft fills its tags from
        // data-pack tag files when data loads.
        Holder.Reference<T> ref = byId.get(id);
        if (ref == null) {
            throw new IllegalArgumentException("Unknown " + id + " in " + key.identifier());
        }
        ref.tags.add(tag);
    }

    /** The value, or null when nothing is registered under {@code id}. */
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null ? null : ref.value();
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public Collection<T> values() {
        Collection<T> out = new ArrayList<>();
        for (Holder.Reference<T> ref : byId.values()) {
            out.add(ref.value());
        }
        return out;
    }

    @Override
    public Iterator<T> iterator() { return values().iterator(); }
}
