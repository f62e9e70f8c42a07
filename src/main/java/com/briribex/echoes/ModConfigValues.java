/*
 * Declares the mod's common config: four bounded integer settings for the story's day timing, the
 * cap on tracked block changes for the Great Rewrite restore, and the Archive's distance from
 * spawn, each with a default and allowed range.
 */
package com.briribex.echoes;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ModConfigValues {
   private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
   public static final ForgeConfigSpec.IntValue TENSION_DAY = BUILDER
           .comment("Minecraft day when Act I tension message appears")
           .defineInRange("tensionDay", 5, 1, 365);
   public static final ForgeConfigSpec.IntValue REWRITE_DAY = BUILDER
           .comment("Minecraft day when The Great Rewrite occurs")
           .defineInRange("rewriteDay", 10, 2, 365);
   public static final ForgeConfigSpec.IntValue BUILD_TRACK_CAP = BUILDER
           .comment("Max tracked player block changes for Great Rewrite restore")
           .defineInRange("buildTrackCap", 8192, 256, 100000);
   public static final ForgeConfigSpec.IntValue ARCHIVE_DISTANCE = BUILDER
           .comment("Approximate distance from world spawn to place The Archive")
           .defineInRange("archiveDistance", 1500, 200, 10000);
   /**
    * Built after every define call because static fields initialise top to bottom, so a value
    * declared below this line would not be in the spec that RewrittenMod registers.
    */
   static final ForgeConfigSpec SPEC = BUILDER.build();

   private ModConfigValues() {}
}
