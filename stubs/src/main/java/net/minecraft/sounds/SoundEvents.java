package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's SoundEvents: the vanilla sounds this mod plays, registered as minecraft:<name>. */
public final class SoundEvents {
    /**
     * Only these sounds exist in this stub; Minecraft's SoundEvents declares many more.
     */
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("block.amethyst_block.resonate");
    public static final SoundEvent BEACON_DEACTIVATE = register("block.beacon.deactivate");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = register("entity.elder_guardian.curse");
    public static final SoundEvent END_PORTAL_SPAWN = register("block.end_portal.spawn");
    public static final SoundEvent ENDER_EYE_LAUNCH = register("entity.ender_eye.launch");
    public static final SoundEvent ENDERMAN_TELEPORT = register("entity.enderman.teleport");
    public static final SoundEvent EVOKER_AMBIENT = register("entity.evoker.ambient");
    public static final SoundEvent EVOKER_CAST_SPELL = register("entity.evoker.cast_spell");
    public static final SoundEvent EVOKER_DEATH = register("entity.evoker.death");
    public static final SoundEvent EVOKER_HURT = register("entity.evoker.hurt");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = register("entity.evoker.prepare_attack");
    public static final SoundEvent GLASS_BREAK = register("block.glass.break");
    public static final SoundEvent GUARDIAN_ATTACK = register("entity.guardian.attack");
    public static final SoundEvent ITEM_FRAME_REMOVE_ITEM = register("entity.item_frame.remove_item");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("entity.player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_WEAK = register("entity.player.attack.weak");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = registerForHolder("block.note_block.hat");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = registerForHolder("particle.soul_escape");

    private SoundEvents() {}

    private static SoundEvent register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        return BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        register(name);
        return BuiltInRegistries.SOUND_EVENT.get(Identifier.fromNamespaceAndPath("minecraft", name)).orElseThrow();
    }
}
