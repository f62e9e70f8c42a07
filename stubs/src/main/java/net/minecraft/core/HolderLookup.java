package net.minecraft.core;

/** Stand-in for Minecraft's HolderLookup: only the Provider type, implemented by {@link RegistryAccess}. */
public interface HolderLookup {
    interface Provider {
    }
}
