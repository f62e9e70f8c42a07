package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's RegistryAccess: looks registries up among {@link BuiltInRegistries}. */
public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILT_IN = new RegistryAccess();

    private RegistryAccess() {}

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
        Registry<?> registry = BuiltInRegistries.byKey(registryKey);
        if (registry == null) {
            throw new IllegalStateException("Missing registry " + registryKey.identifier());
        }
        return (Registry<T>) registry;
    }

    /** The registered holder for {@code key}, looked up in the registry the key belongs to. */
    @SuppressWarnings("unchecked")
    public <T> Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        Registry<?> registry = BuiltInRegistries.byName(key.registry());
        return registry == null ? Optional.empty() : ((Registry<T>) registry).get(key.identifier());
    }
}
