// Stand-in for Minecraft's ServerPlayer: a logged-in player: game mode, chat output, teleports, death and respawn, saving.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import host.Console;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private PlayerAdvancements advancements;
    private final Set<ResourceKey<Recipe<?>>> knownRecipes = new LinkedHashSet<>();

    /** An offline-mode player (UUID from the name) standing at the level's spawn point. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        this.server = server;
        BlockPos spawn = level.getRespawnData().pos();
        snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
    }

    public CommandSourceStack createCommandSourceStack() {
        return CommandSourceStack.forPlayer(this);
    }

    public PlayerAdvancements getAdvancements() {
        if (advancements == null) {
            advancements = new PlayerAdvancements(this);
        }
        return advancements;
    }

    public boolean hasPermissions(int level) {
        // Any operator passes every level here, and a non-operator passes only level 0 or below;
        // the real ServerPlayer compares the player's own permission level with the level asked
        // for, so a low-level operator can fail a high check there.
        return server.getPlayerList().isOp(getUUID()) || level <= 0;
    }

    // ---- game mode ----

    public boolean setGameMode(GameType type) {
        if (!gameMode.changeGameModeForPlayer(type)) {
            return false;
        }
        Abilities abilities = getAbilities();
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.flying = type == GameType.SPECTATOR || abilities.flying && abilities.mayfly;
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    // ---- chat ----

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Prints {@code [chat]} (or {@code [actionbar]} for an overlay message) {@code <name>: <text>}. */
    public void sendSystemMessage(Component message, boolean overlay) {
        Console.out(overlay ? "actionbar" : "chat", getScoreboardName() + ": " + message.getString());
    }

    // ---- recipes ----

    public int awardRecipesByKey(List<ResourceKey<Recipe<?>>> recipes) {
        int added = 0;
        for (ResourceKey<Recipe<?>> key : recipes) {
            if (knownRecipes.add(key)) {
                // the client's "new recipes unlocked" toast
                Console.out("recipe", getScoreboardName() + " unlocked " + key.identifier());
                added++;
            }
        }
        return added;
    }

    // ---- teleport, death, respawn ----

    /** Moves the player, to another level if {@code level} is not the current one (posting PlayerChangedDimensionEvent). */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float yaw = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float pitch = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        ServerLevel from = (ServerLevel) level();
        if (level != from) {
            changeLevel(level);
        }
        snapTo(nx, ny, nz, yaw, pitch);
        if (level != from) {
            PlayerEvent.PlayerChangedDimensionEvent.BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
        }
        return true;
    }

    /** Leaves the current level and arrives in {@code level} (no join event, as for any teleport). */
    private void changeLevel(ServerLevel level) {
        ((ServerLevel) level()).removePlayerImmediately(this);
        setLevel(level);
        level.addDuringTeleport(this);
    }

    /** Posts LivingDeathEvent, closes any open menu and drops the inventory where the player died. */
    @Override
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        super.die(source);
        containerMenu = inventoryMenu;
        // Every non-empty slot is dropped whatever the keepInventory game rule says, whereas the
        // real player keeps the inventory when that rule is on and also destroys
        // curse-of-vanishing items first.
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack stack = getInventory().getItem(i);
            if (!stack.isEmpty()) {
                getInventory().setItem(i, ItemStack.EMPTY);
                ItemEntity item = new ItemEntity(level(), getX(), getY() + 0.5, getZ(), stack);
                item.setPickUpDelay(40);
                level().addFreshEntity(item);
            }
        }
    }

    /**
     * Stand-in extra (host {@code respawn}): back to life at the overworld spawn with full health and
     * food and no effects, then posts PlayerRespawnEvent.
     */
    public void respawn() {
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        dead = false;
        setHealth(getMaxHealth());
        getFoodData().setFoodLevel(20);
        getFoodData().setSaturation(5.0F);
        removeAllEffects();
        setRemainingFireTicks(0);
        fallDistance = 0.0;
        setDeltaMovement(Vec3.ZERO);
        if (overworld != level()) {
            changeLevel(overworld);
        }
        snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
        PlayerEvent.PlayerRespawnEvent.BUS.post(new PlayerEvent.PlayerRespawnEvent(this));
    }

    @Override
    public void tick() {
        super.tick();
        TickEvent.PlayerTickEvent.Post.BUS.post(new TickEvent.PlayerTickEvent.Post(this));
    }

    // ---- host saving ----

    /** Stand-in extra: the player's state for the host's player file. */
    public CompoundTag saveHostData() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Dimension", level().dimension().identifier().toString());
        saveHostState(tag);
        tag.putInt("FoodLevel", getFoodData().getFoodLevel());
        tag.putFloat("Saturation", getFoodData().getSaturationLevel());
        tag.putString("GameMode", gameMode.getGameModeForPlayer().name());
        tag.putInt("SelectedSlot", getInventory().getSelectedSlot());
        tag.put("Inventory", saveContainer(getInventory()));
        tag.put("EnderItems", saveContainer(getEnderChestInventory()));
        CompoundTag effects = new CompoundTag();
        for (MobEffectInstance effect : getActiveEffects()) {
            CompoundTag e = new CompoundTag();
            e.putInt("Duration", effect.getDuration());
            e.putInt("Amplifier", effect.getAmplifier());
            e.putBoolean("Ambient", effect.isAmbient());
            e.putBoolean("Visible", effect.isVisible());
            e.putBoolean("ShowIcon", effect.showIcon());
            effects.put(BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).toString(), e);
        }
        tag.put("Effects", effects);
        ListTag recipes = new ListTag();
        for (ResourceKey<Recipe<?>> key : knownRecipes) {
            recipes.add(StringTag.valueOf(key.identifier().toString()));
        }
        tag.put("Recipes", recipes);
        return tag;
    }

    /** Stand-in extra: restores what {@link #saveHostData()} wrote. */
    public void loadHostData(CompoundTag tag) {
        ServerLevel saved = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(tag.getStringOr("Dimension", level().dimension().identifier().toString()))));
        if (saved != null) {
            setLevel(saved);
        }
        setGameMode(GameType.valueOf(tag.getStringOr("GameMode", GameType.SURVIVAL.name())));
        loadHostState(tag);
        getFoodData().setFoodLevel(tag.getIntOr("FoodLevel", 20));
        getFoodData().setSaturation(tag.getFloatOr("Saturation", 5.0F));
        getInventory().setSelectedSlot(tag.getIntOr("SelectedSlot", 0));
        loadContainer(getInventory(), tag.getCompoundOrEmpty("Inventory"));
        loadContainer(getEnderChestInventory(), tag.getCompoundOrEmpty("EnderItems"));
        removeAllEffects();
        CompoundTag effects = tag.getCompoundOrEmpty("Effects");
        for (String id : effects.keySet()) {
            CompoundTag e = effects.getCompoundOrEmpty(id);
            BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(id)).ifPresent(holder -> addEffect(new MobEffectInstance(
                    holder, e.getIntOr("Duration", 0), e.getIntOr("Amplifier", 0),
                    e.getBooleanOr("Ambient", false), e.getBooleanOr("Visible", true), e.getBooleanOr("ShowIcon", true))));
        }
        knownRecipes.clear();
        for (Tag recipe : tag.getListOrEmpty("Recipes")) {
            knownRecipes.add(ResourceKey.create(Registries.RECIPE, Identifier.parse(((StringTag) recipe).value())));
        }
    }

    private static CompoundTag saveContainer(Container container) {
        CompoundTag slots = new CompoundTag();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                slots.put(Integer.toString(i), ItemStack.OPTIONAL_CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow());
            }
        }
        return slots;
    }

    private static void loadContainer(Container container, CompoundTag slots) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            Tag saved = slots.get(Integer.toString(i));
            container.setItem(i, saved == null ? ItemStack.EMPTY
                    : ItemStack.OPTIONAL_CODEC.parse(NbtOps.INSTANCE, saved).result().orElse(ItemStack.EMPTY));
        }
    }
}
