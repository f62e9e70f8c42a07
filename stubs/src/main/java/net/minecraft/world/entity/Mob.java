// Stand-in for Minecraft's Mob: goals (only target goals run), target, persistence, home area, navigation and spawn finalizing.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Mob base with two goal selectors, a target, persistence and a home area. Tick clears a dead
 * target and, unless AI is off, runs targeting, navigation and looking.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected int xpReward;
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private BlockPos homePosition = new BlockPos(0, 0, 0);
    private int homeRadius = -1;
    private EntitySpawnReason spawnReason;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    /** Records the spawn reason; vanilla mobs roll nothing else here. */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        // Minecraft's Mob also rolls a random follow-range bonus and left-handedness here; this
        // stub only records the reason.
        this.spawnReason = reason;
        return data;
    }

    void setSpawnReason(EntitySpawnReason reason) {
        this.spawnReason = reason;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    /** Stand-in extra: what the host keeps of a persistent mob across a restart. */
    public CompoundTag saveHostData() {
        CompoundTag tag = new CompoundTag();
        tag.putString("UUID", getStringUUID());
        saveHostState(tag);
        ListTag tags = new ListTag();
        entityTags().forEach(t -> tags.add(StringTag.valueOf(t)));
        tag.put("Tags", tags);
        tag.putBoolean("NoAI", noAi);
        tag.putLong("HomePos", homePosition.asLong());
        tag.putInt("HomeRadius", homeRadius);
        return tag;
    }

    /** Stand-in extra: restores what {@link #saveHostData()} wrote. */
    public void loadHostData(CompoundTag tag) {
        setUUID(UUID.fromString(tag.getStringOr("UUID", getStringUUID())));
        loadHostState(tag);
        for (Tag t : tag.getListOrEmpty("Tags")) {
            addTag(((StringTag) t).value());
        }
        noAi = tag.getBooleanOr("NoAI", false);
        homePosition = BlockPos.of(tag.getLongOr("HomePos", 0L));
        homeRadius = tag.getIntOr("HomeRadius", -1);
        persistenceRequired = true;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public void setHomeTo(BlockPos pos, int radius) {
        this.homePosition = pos;
        this.homeRadius = radius;
    }

    public boolean hasHome() {
        return homeRadius != -1;
    }

    public BlockPos getHomePosition() {
        return homePosition;
    }

    public boolean isWithinHome() {
        return isWithinHome(position());
    }

    public boolean isWithinHome(Vec3 pos) {
        if (!hasHome()) {
            return true;
        }
        return Vec3.atBottomCenterOf(homePosition).distanceToSqr(pos) < (double) (homeRadius * homeRadius);
    }

    @Override
    public void tick() {
        super.tick();
        if (target != null && !target.isAlive()) {
            target = null;
        }
        if (!noAi) {
            // goalSelector is never ticked here, unlike Minecraft, which runs both selectors, so
            // movement goals registered by subclasses do nothing.
            targetSelector.tick();
            navigation.tick();
            lookControl.tick();
        }
    }
}
