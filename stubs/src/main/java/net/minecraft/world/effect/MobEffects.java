// Stand-in for Minecraft's MobEffects: the vanilla effects this mod uses, registered as minecraft:<name>.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    /**
     * Only three effects exist here; Minecraft's MobEffects lists many more.
     */
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility");
    public static final Holder<MobEffect> DARKNESS = register("darkness");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name) {
        MobEffect effect = BuiltInRegistries.MOB_EFFECT.register(Identifier.withDefaultNamespace(name), new MobEffect());
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
    }
}
