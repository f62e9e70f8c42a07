// Stand-in for Minecraft's SpellcasterIllager: the spell being cast and for how many more ticks.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public abstract class SpellcasterIllager extends Raider {
    protected int spellCastingTickCount;
    private IllagerSpell currentSpell = IllagerSpell.NONE;

    protected SpellcasterIllager(EntityType<? extends SpellcasterIllager> type, Level level) {
        super(type, level);
    }

    public boolean isCastingSpell() {
        return currentSpell != IllagerSpell.NONE;
    }

    public void setIsCastingSpell(IllagerSpell spell) {
        this.currentSpell = spell;
    }

    @Override
    public void tick() {
        super.tick();
        if (spellCastingTickCount > 0 && --spellCastingTickCount == 0) {
            currentSpell = IllagerSpell.NONE;
        }
    }

    public enum IllagerSpell {
        /**
         * Only two spells exist here; Minecraft also has summon vex, wololo, disappear and
         * blindness.
         */
        NONE, FANGS
    }
}
