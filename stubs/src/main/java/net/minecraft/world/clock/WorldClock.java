package net.minecraft.world.clock;

/** Stand-in for Minecraft's WorldClock: a registered clock whose time the {@link ServerClockManager} keeps. */
public final class WorldClock {
}
