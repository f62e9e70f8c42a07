// Stand-in for Minecraft's ResourceKey: an id together with the id of the registry it belongs to.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return new ResourceKey<>(registryKey.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier registryId) {
        return new ResourceKey<>(ROOT, registryId);
    }

    public Identifier identifier() { return identifier; }

    /** The id of the registry this key belongs to. */
    public Identifier registry() { return registry; }

    /**
     * Keys are compared by value here; Minecraft interns each key, so equal keys are the same
     * object.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> other && registry.equals(other.registry) && identifier.equals(other.identifier);
    }

    @Override
    public int hashCode() { return 31 * registry.hashCode() + identifier.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
