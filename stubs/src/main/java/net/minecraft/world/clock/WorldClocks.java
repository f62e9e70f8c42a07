package net.minecraft.world.clock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's WorldClocks: the overworld clock, registered as minecraft:overworld. */
public final class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD =
            ResourceKey.create(Registries.WORLD_CLOCK, Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    static {
        BuiltInRegistries.WORLD_CLOCK.register(OVERWORLD.identifier(), new WorldClock());
    }

    private WorldClocks() {}
}
