package net.minecraft.world.level.material;

/** Stand-in for Minecraft's PushReaction: how a block reacts to pistons. */
public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY
}
