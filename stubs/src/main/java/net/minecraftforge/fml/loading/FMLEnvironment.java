package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Stand-in for Forge's FMLEnvironment: the host runs a client (with its server in the same process). */
public final class FMLEnvironment {
   public static Dist dist = Dist.CLIENT;

   private FMLEnvironment() {
   }
}
