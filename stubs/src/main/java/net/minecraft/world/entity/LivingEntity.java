// Stand-in for Minecraft's LivingEntity: health from attributes, effects, equipment, damage and death.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

/**
 * Keeps health, effects and equipment for a living entity. Damage runs through hurtServer into
 * die, which posts LivingDeathEvent, and tick ages effects and the arm swing.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float yBodyRot;
    private float yHeadRot;
    private int swingTime = -1;
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = DefaultAttributes.getSupplier(type).createInstances();
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.ARMOR)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.STEP_HEIGHT);
    }

    // ---- attributes and health ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // A missing attribute gives its default here, whereas Minecraft throws
        // IllegalArgumentException for an attribute the entity lacks.
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    /** Stand-in extra: the position, facing, health and persistent data the host keeps of a player or mob. */
    protected void saveHostState(CompoundTag tag) {
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putFloat("YRot", getYRot());
        tag.putFloat("XRot", getXRot());
        tag.putFloat("Health", getHealth());
        tag.put("PersistentData", getPersistentData().copy());
    }

    /** Stand-in extra: restores what {@link #saveHostState} wrote. */
    protected void loadHostState(CompoundTag tag) {
        snapTo(tag.getDoubleOr("X", getX()), tag.getDoubleOr("Y", getY()), tag.getDoubleOr("Z", getZ()),
                tag.getFloatOr("YRot", 0.0F), tag.getFloatOr("XRot", 0.0F));
        setHealth(tag.getFloatOr("Health", getMaxHealth()));
        CompoundTag persistent = tag.getCompoundOrEmpty("PersistentData");
        for (String key : persistent.keySet()) {
            getPersistentData().put(key, persistent.get(key));
        }
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    // ---- damage and death ----

    protected boolean isInvulnerableTo(DamageSource source) {
        return isInvulnerable() && !source.bypassesInvulnerability();
    }

    /** Takes {@code amount} damage (reduced by armour unless the source bypasses it); dies at 0 health. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // No invulnerability window follows a hit, unlike Minecraft, so hits in quick succession
        // each land in full.
        if (isRemoved() || dead || isDeadOrDying() || isInvulnerableTo(source)) {
            return false;
        }
        if (!source.bypassesArmor()) {
            float armor = (float) getAttributeValue(Attributes.ARMOR);
            float reduction = Math.max(armor / 5.0F, armor - amount / 2.0F);
            // This is Minecraft's armour formula with toughness fixed at zero and no enchantment,
            // effect or absorption reduction. For example, armour 10 against 8 damage gives a
            // reduction of max(2, 6) = 6, so 8 × 0.76 = 6.08 is taken.
            amount *= 1.0F - Math.min(20.0F, reduction) / 25.0F;
        }
        setHealth(health - amount);
        hurtMarked = true;
        playEntitySound(isDeadOrDying() ? null : getHurtSound(source));
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Posts LivingDeathEvent and marks the entity dead; a non-player is then removed. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        dead = true;
        health = 0.0F;
        LivingDeathEvent.BUS.post(new LivingDeathEvent(this));
        playEntitySound(getDeathSound());
        if (!(this instanceof Player)) {
            // Minecraft removes a dead mob only after a twenty-tick death animation and drops loot
            // and experience. Here removal is immediate and nothing drops.
            remove(RemovalReason.KILLED);
        }
    }

    private void playEntitySound(SoundEvent sound) {
        if (sound != null && !isSilent()) {
            SoundSource source = this instanceof Enemy ? SoundSource.HOSTILE : SoundSource.PLAYERS;
            level().playSound(null, blockPosition(), sound, source, 1.0F, 1.0F);
        }
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    /** Moves to the ground below (x, y, z) when there is one; false when there is no ground to stand on. */
    public boolean randomTeleport(double x, double y, double z, boolean showParticles) {
        BlockPos pos = BlockPos.containing(x, y, z);
        // showParticles is ignored, and the destination is not checked for room, unlike
        // Minecraft's randomTeleport.
        while (pos.getY() > level().getMinY() && level().getBlockState(pos.below()).getCollisionShape(level(), pos.below()).isEmpty()) {
            pos = pos.below();
        }
        if (pos.getY() <= level().getMinY()) {
            return false;
        }
        teleportTo(x, pos.getY(), z);
        return true;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        // Minecraft keeps a weaker effect hidden beneath a stronger one and resumes it later. Here
        // it is rejected or replaced outright.
        if (old != null && old.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        if (old != null && old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration()
                && old.getDuration() != MobEffectInstance.INFINITE_DURATION) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return List.copyOf(activeEffects.values());
    }

    @Override
    public boolean isInvisible() {
        return super.isInvisible() || hasEffect(MobEffects.INVISIBILITY);
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    // ---- pose ----

    public void swing(InteractionHand hand) {
        swingTime = 0;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void tick() {
        super.tick();
        activeEffects.values().removeIf(effect -> !effect.tick());
        if (swingTime >= 0 && ++swingTime >= 6) {
            swingTime = -1;
        }
    }
}
