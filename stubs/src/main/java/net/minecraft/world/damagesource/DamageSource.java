// Stand-in for Minecraft's DamageSource: the kind of damage and the entity that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity entity;
    private final boolean bypassesArmor;
    private final boolean bypassesInvulnerability;

    public DamageSource(String msgId, Entity entity, boolean bypassesArmor, boolean bypassesInvulnerability) {
        this.msgId = msgId;
        this.entity = entity;
        this.bypassesArmor = bypassesArmor;
        this.bypassesInvulnerability = bypassesInvulnerability;
    }

    /**
     * Unlike Minecraft, there is no getMsgId or getEntity here, so msgId and entity are never
     * read.
     */
    public boolean bypassesArmor() {
        return bypassesArmor;
    }

    public boolean bypassesInvulnerability() {
        return bypassesInvulnerability;
    }
}
