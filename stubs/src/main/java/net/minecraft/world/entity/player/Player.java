// Stand-in for Minecraft's Player: profile, inventory, ender chest, food, abilities, cooldowns and open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Sends the abilities to the client in Minecraft; here they are already where the client reads them. */
    public void onUpdateAbilities() {
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public abstract boolean isSpectator();

    @Override
    protected boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.bypassesInvulnerability();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(Inventory.slotOf(slot, inventory.getSelectedSlot()));
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(Inventory.slotOf(slot, inventory.getSelectedSlot()), stack);
    }

    /** Puts the stack into the inventory; false when it did not all fit. */
    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /**
     * A thrown item entity for {@code stack} in front of the player's eyes, with the thrower set and a
     * 40 tick pickup delay. Not yet added to the level (the caller posts ItemTossEvent first). Null for an empty stack.
     */
    public ItemEntity drop(ItemStack stack, boolean traceItem) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeHeight() - 0.3 + getY(), getZ(), stack);
        item.setPickUpDelay(40);
        if (traceItem) {
            item.setThrower(this);
        }
        Vec3 look = getLookAngle();
        item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        return item;
    }

    /** A melee hit with the player's attack damage; only living targets take damage. */
    public void attack(Entity target) {
        if (target instanceof LivingEntity living && level() instanceof ServerLevel serverLevel) {
            living.hurtServer(serverLevel, serverLevel.damageSources().playerAttack(this),
                    (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
    }
}
