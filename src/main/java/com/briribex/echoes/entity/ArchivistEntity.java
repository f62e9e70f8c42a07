package com.briribex.echoes.entity;

import com.briribex.echoes.Compat;
import com.briribex.echoes.block.ArchivePortalBlock;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.echo.MemorySpawner;
import com.briribex.echoes.item.ModItems;
import com.briribex.echoes.network.ModNetworking;
import com.briribex.echoes.story.ChronosphereHandler;
import com.briribex.echoes.story.StorySavedData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.SpellcasterIllager;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Archivist — a boss built on a normal Evoker.
 *
 * Its main attack is a red beam: it kites backward from the target, charges the beam,
 * then fires a single magic hit. Besides the ray it summons stolen memories, rewinds
 * its own health and casts a slowness aura. It is leashed to a 16-block zone around its home.
 */
public class ArchivistEntity extends Evoker {
    /** the red beam particle (Dust). */
    private static final DustParticleOptions RED_BEAM = new DustParticleOptions(0xFF1A1A, 1.4f);

    /**
     * A new random UUID is generated per entity instance, so each loaded Archivist gets its own
     * bar.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(UUID.randomUUID(),
            Component.translatable("entity.rewritten.archivist"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);

    private int abilityCooldown = 0;
    private int rewindCharges = 3;
    private final Deque<Float> healthHistory = new ArrayDeque<>();
    private BlockPos homePos;

    /** Ray-attack state machine: kite backward → brief charge → the shot. */
    private enum RayPhase { NONE, KITE, CHARGE, FIRE }

    private RayPhase rayPhase = RayPhase.NONE;
    private int rayTicks;
    private double kiteRange = 6.0;
    /** True while this is an inert cutscene prop, not yet fighting. While true the Archivist
     *  does not attack or drive the fight, and its boss bar is hidden. */
    private boolean cutsceneProp;

    public ArchivistEntity(EntityType<? extends ArchivistEntity> type, Level level) {
        super(type, level);
        this.xpReward = 50;
        this.setPersistenceRequired();
    }

    /** Turn into an inert cutscene prop: no AI, invulnerable, boss bar hidden. */
    public void markCutsceneProp() {
        this.cutsceneProp = true;
        this.setNoAi(true);
        this.setInvulnerable(true);
        this.hideBossBar();
    }

    /** End the cutscene: wake the AI, make it vulnerable, lower the arms and show the boss bar. */
    public void beginFightFromCutscene() {
        this.cutsceneProp = false;
        this.setNoAi(false);
        this.setInvulnerable(false);
        this.bossEvent.setVisible(true);
        clearCastPose();
        // A brief grace before the first attack.
        armGracePeriod(40);
        // Home is taken where the cutscene left it, so the 16-block zone centers there.
        this.homePos = this.blockPosition().immutable();
    }

    public boolean isCutsceneProp() { return cutsceneProp; }

    public static AttributeSupplier.Builder createAttributes() {
        return Evoker.createAttributes()
                .add(Attributes.MAX_HEALTH, 200.0)
                .add(Attributes.ATTACK_DAMAGE, 6.5)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.35);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(6, new RandomStrollGoal(this, 0.85));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 12f));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Mob.class, 8f));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, Raider.class).setAlertOthers());
        // Sight is required to acquire a target, which is then kept for 300 ticks (15 s) after
        // losing sight.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true).setUnseenMemoryTicks(300));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, AbstractVillager.class, false).setUnseenMemoryTicks(300));
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, false));
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        // Inert cutscene prop — stand still and do nothing.
        if (cutsceneProp || this.isNoAi()) return;

        // If no cutscene set a home, the first active tick fixes it at the current spot.
        if (homePos == null) homePos = this.blockPosition().immutable();
        // Keep the Archivist in its fight zone: snap back home when it strays more than 16 blocks.
        if (this.distanceToSqr(Vec3.atCenterOf(homePos)) > 256.0) {
            this.getNavigation().stop();
            this.setPos(homePos.getX() + 0.5, homePos.getY(), homePos.getZ() + 0.5);
            this.setDeltaMovement(Vec3.ZERO);
        }
        bossEvent.setProgress(this.getHealth() / this.getMaxHealth());
        // Keeps the last 60 ticks (3 s) of health for tryRewind.
        healthHistory.addLast(this.getHealth());
        while (healthHistory.size() > 60) healthHistory.removeFirst();

        LivingEntity target = this.getTarget();

        // While a ray attack is resolving, the beam is the whole attack — skip abilities.
        if (target != null && rayPhase != RayPhase.NONE) {
            tickRayAttack(target);
            return;
        }

        if (abilityCooldown > 0) { abilityCooldown--; return; }
        if (target == null) return;

        // Roll 0–6 (70%) starts a ray, 7–8 (20%) summons, 9 (10%) rewinds and slows. The ray sets
        // no cooldown here; its cooldown is set when FIRE ends.
        int roll = this.getRandom().nextInt(10);
        if (roll < 7) {
            startRayAttack();
        } else if (roll < 9) {
            summonMemories();
            abilityCooldown = 70;
        } else {
            tryRewind();
            slowAura();
            abilityCooldown = 60;
        }
    }

    /* ------------------------------ Ray attack ------------------------------ */

    /** Begin a ray phase with a random kiting distance. */
    private void startRayAttack() {
        rayPhase = RayPhase.KITE;
        rayTicks = 0;
        // Kiting distance falls in [5, 7) blocks.
        kiteRange = 5.0 + this.getRandom().nextDouble() * 2.0;
    }

    private void tickRayAttack(LivingEntity target) {
        // The counter is incremented before the switch, so the first FIRE tick sees rayTicks == 1
        // and deals damage exactly once.
        rayTicks++;
        switch (rayPhase) {
            case KITE -> {
                // Back away from the target until far enough to fire, then lock on.
                double dist = distanceTo(target);
                if (dist < kiteRange) {
                    Vec3 away = this.position().subtract(target.position());
                    // When standing on the target's column, normalizing a near-zero vector gives
                    // no usable direction, so a random diagonal is used instead.
                    if (away.horizontalDistanceSqr() < 0.01) away = new Vec3(this.getRandom().nextBoolean() ? 1 : -1, 0, this.getRandom().nextBoolean() ? 1 : -1);
                    Vec3 dir = away.normalize().scale(1.15);
                    this.getNavigation().moveTo(this.getX() + dir.x, this.getY(), this.getZ() + dir.z, 1.15);
                } else {
                    this.getNavigation().stop();
                    rayPhase = RayPhase.CHARGE;
                    rayTicks = 0;
                    this.level().playSound(null, this.blockPosition(), SoundEvents.GUARDIAN_ATTACK,
                            SoundSource.HOSTILE, 1.0f, 1.1f);
                }
                // Safety: if kiting drags too long, start charging anyway.
                if (rayTicks > 60) { rayPhase = RayPhase.CHARGE; rayTicks = 0; }
            }
            case CHARGE -> {
                this.getNavigation().stop();
                this.getLookControl().setLookAt(target, 90f, 90f);
                // Intensity goes from 0.375 at tick 1 to 0.975 at tick 25. It first passes the 0.7
                // sparkle threshold at tick 15 (0.725).
                drawBeam(target, 0.35f + rayTicks / 40f); // beam grows hotter as it charges
                if (rayTicks >= 25) { rayPhase = RayPhase.FIRE; rayTicks = 0; }
            }
            case FIRE -> {
                this.getLookControl().setLookAt(target, 90f, 90f);
                drawBeam(target, 1.0f);
                if (rayTicks == 1 && level() instanceof ServerLevel s) {
                    target.hurtServer(s, s.damageSources().magic(), 8f);
                    s.playSound(null, target.blockPosition(),
                            SoundEvents.GUARDIAN_ATTACK, SoundSource.HOSTILE, 1.2f, 0.7f);
                }
                if (rayTicks >= 12) {
                    rayPhase = RayPhase.NONE;
                    // Cooldown after a ray is 35–59 ticks, with a 1-in-3 chance of an extra
                    // summon.
                    abilityCooldown = 35 + this.getRandom().nextInt(25);
                    if (this.getRandom().nextInt(3) == 0) summonMemories();
                }
            }
            default -> {}
        }
    }

    /** Trace the red beam from the Archivist's eyes to its target. */
    private void drawBeam(LivingEntity target, float intensity) {
        // Aim a touch below the eyes so the beam reads as leveled at the target's center.
        drawBeamToward(target.getEyePosition().subtract(0.0, 0.2, 0.0), intensity);
    }

    /** Trace the red beam from the Archivist's eyes toward an arbitrary point. Purely visual. */
    public void drawBeamToward(Vec3 end, float intensity) {
        if (!(level() instanceof ServerLevel s)) return;
        Vec3 start = this.getEyePosition();
        Vec3 delta = end.subtract(start);
        // Four points per block, with at least 8 steps. A 10-block beam gives 40 steps, or 41
        // points since i runs through steps inclusive.
        int steps = Math.max(8, (int) (delta.length() * 4.0)); // dense enough to read as a line
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = start.add(delta.scale(t));
            s.sendParticles(RED_BEAM, p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
            // Enchant sparkles along a hot beam.
            if (intensity > 0.7f && i % 2 == 0) {
                s.sendParticles(ParticleTypes.ENCHANT, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
    }

    /** Random teleports are disabled so the Archivist stays in its fight zone. */
    @Override
    public boolean randomTeleport(double x, double y, double z, boolean showParticles) {
        return false;
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        if (homePos != null) {
            double dx = x - (homePos.getX() + 0.5);
            double dz = z - (homePos.getZ() + 0.5);
            // Only horizontal distance is checked, so Y is not limited. Before a home is set,
            // every teleport is allowed.
            if (dx * dx + dz * dz > 256.0) return; // beyond the ~16-block fight zone — refuse
        }
        super.teleportTo(x, y, z);
    }

    /** Spawn two Stolen near the Archivist, skinned after its target or a random player. */
    private void summonMemories() {
        if (!(level() instanceof ServerLevel s)) return;
        ServerPlayer skin = null;
        LivingEntity target = this.getTarget();
        // The target's skin is preferred, otherwise a random player in this level. With no
        // players, nothing spawns.
        if (target instanceof ServerPlayer sp) skin = sp;
        else if (!s.players().isEmpty()) skin = s.players().get(s.getRandom().nextInt(s.players().size()));
        if (skin == null) return;
        MemorySpawner.spawnStolenNear(s, skin, this.blockPosition(), 2);
    }

    private void tryRewind() {
        // Needs at least 40 samples (2 s at 20 ticks/s). With a full 60-sample history the value
        // read is at index 20. A charge is spent even when the past health is not higher.
        if (rewindCharges <= 0 || healthHistory.size() < 40) return;
        Float past = null; int i = 0;
        for (Float h : healthHistory) { if (i == healthHistory.size() - 40) { past = h; break; } i++; }
        if (past == null) return;
        // Math.max means a rewind never lowers current health.
        this.setHealth(Math.max(this.getHealth(), past));
        rewindCharges--;
    }

    private void slowAura() {
        for (Player p : this.level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(12))) {
            // A 12-block inflated box, not a sphere. Amplifier 1 is Slowness II for 60 ticks (3
            // s).
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
        }
    }

    /** Hold the spell-casting arm pose for {@code ticks} ticks (at least one). */
    public void forceCastPose(int ticks) {
        // Math.max keeps the pose visible for at least one tick even when given zero or a negative
        // count.
        this.spellCastingTickCount = Math.max(1, ticks);
        this.setIsCastingSpell(SpellcasterIllager.IllagerSpell.FANGS);
    }

    /** Lower the arms. */
    public void clearCastPose() {
        this.spellCastingTickCount = 0;
        this.setIsCastingSpell(SpellcasterIllager.IllagerSpell.NONE);
    }

    /** Hide the boss bar and remove every viewer from it. */
    public void hideBossBar() {
        bossEvent.setVisible(false);
        bossEvent.removeAllPlayers();
    }

    /** Remove every viewer from the boss bar. */
    public void removeBossBar() {
        bossEvent.removeAllPlayers();
    }

    /** Hold off abilities for at least {@code ticks} ticks and reset any ray attack in progress. */
    public void armGracePeriod(int ticks) {
        // Math.max keeps a shorter grace from cutting an already longer cooldown.
        this.abilityCooldown = Math.max(this.abilityCooldown, ticks);
        this.rayPhase = RayPhase.NONE;
        this.rayTicks = 0;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        bossEvent.removeAllPlayers();
        if (!(level() instanceof ServerLevel s)) return;
        // Story and echo data are read from overworld storage whatever dimension the fight is in.
        // The current level is used only if the overworld is absent.
        ServerLevel overworld = s.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) overworld = s;
        StorySavedData story = StorySavedData.get(overworld);
        story.setPhase(StorySavedData.Phase.BOSS_DEFEATED);
        // The boss is beaten, so it no longer counts as spawned.
        story.setArchivistSpawned(false);
        ArchivePortalBlock.setCleared(overworld, story.getPortalPos(), true);
        // The boss is felled — dissolve all remaining Stolen.
        MemorySpawner.despawnAllStolen(s);
        // Stolen are cleared in both levels when the death happens outside the overworld.
        if (overworld != s) MemorySpawner.despawnAllStolen(overworld);
        // Mark anyone nearby who freed every memory as eligible for the secret ending, then
        // announce the Chronicle Fracture, hand over the Chronosphere and open the ending.
        EchoSavedData echoes = EchoSavedData.get(overworld);
        // Only players within 48 blocks of the bounding box are rewarded. Eligibility is checked
        // before the ending opens.
        for (ServerPlayer p : s.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(48))) {
            if (echoes.allHistoryFreed(p.getUUID())) echoes.markSecretEndingEligible(p.getUUID());
            Compat.tell(p, Component.translatable("message.rewritten.chronicle_fracture"), false);
            ItemStack chronosphere = new ItemStack(ModItems.CHRONOSPHERE.get());
            Compat.give(p, chronosphere);
            ChronosphereHandler.clearBuffer(p.getUUID());
            // 400 ticks is 20 s. A fresh stack is passed so the cooldown applies to the item, not
            // to the stack just given.
            p.getCooldowns().addCooldown(new ItemStack(ModItems.CHRONOSPHERE.get()), 400);
            ModNetworking.openEnding(p);
            Compat.award(p, "the_archivist");
            Compat.award(p, "a_piece_of_history");
        }
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.EVOKER_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.EVOKER_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.EVOKER_DEATH; }
}
