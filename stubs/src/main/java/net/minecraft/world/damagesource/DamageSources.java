// Stand-in for Minecraft's DamageSources: makes the damage sources of one level (Level.damageSources()).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource magic() {
        return new DamageSource("magic", null, true, false);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, false, false);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, false, false);
    }

    /** The /kill damage: ignores armour and invulnerability. */
    public DamageSource genericKill() {
        return new DamageSource("genericKill", null, true, true);
    }
}
