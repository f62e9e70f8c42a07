// Stand-in for Minecraft's ResolvableProfile: a player profile (skin owner) stored as a data component.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public final class ResolvableProfile {
    private final GameProfile profile;

    private ResolvableProfile(GameProfile profile) {
        this.profile = profile;
    }

    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile);
    }
}
