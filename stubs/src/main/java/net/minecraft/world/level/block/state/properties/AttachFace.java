package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's AttachFace: which face a button or lever hangs on. */
public enum AttachFace {
    FLOOR, WALL, CEILING
}
