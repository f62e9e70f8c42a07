package net.minecraftforge.common.util;

/** Stand-in for Forge's event Result. */
public enum Result {
   ALLOW,
   DEFAULT,
   DENY
}
