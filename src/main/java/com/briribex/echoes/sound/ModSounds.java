/*
 * Declares four sound events in the "rewritten" namespace; each field's register call queues a
 * supplier on the deferred register, which builds a variable-range SoundEvent.
 */
package com.briribex.echoes.sound;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's sound events.
 */
public final class ModSounds {

    /**
     * Must stay above the fields below, because static initializers run in order and register
     * reads this field.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "rewritten");

    public static final RegistryObject<SoundEvent> ARCHIVIST_BOSS_INTRO_1 =
            register("archivist.boss_intro_1");
    public static final RegistryObject<SoundEvent> ARCHIVIST_BOSS_INTRO_2 =
            register("archivist.boss_intro_2");
    public static final RegistryObject<SoundEvent> ARCHIVIST_BOSS_INTRO_3 =
            register("archivist.boss_intro_3");
    public static final RegistryObject<SoundEvent> ARCHIVIST_OPENING_PRESERVE =
            register("archivist.opening_preserve");

    /**
     * The path serves as both registry name and identifier path, so "archivist.boss_intro_1"
     * becomes rewritten:archivist.boss_intro_1.
     */
    private static RegistryObject<SoundEvent> register(String path) {
        return SOUND_EVENTS.register(path,
                () -> SoundEvent.createVariableRangeEvent(
                        Identifier.fromNamespaceAndPath("rewritten", path)));
    }

    /**
     * Only static members, so no instances.
     */
    private ModSounds() {
    }
}
