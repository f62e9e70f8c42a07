package com.briribex.echoes.story;

import com.briribex.echoes.Compat;
import com.briribex.echoes.cutscene.EndingCutscene;
import com.briribex.echoes.cutscene.GreatRewriteCutscene;
import com.briribex.echoes.cutscene.OpeningCutscene;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The Chronosphere rewind, including everywhere it has to put things back,
 * not just where the player was standing.
 *
 * <p>Besides inventory, position, health and effects, the rewind also takes back
 * recently tossed items and restores chests and barrels opened since the rewind point.
 */
public final class ChronosphereHandler {

    /**
     * The same window also bounds how old a tossed item or a container baseline can be and still
     * count for a rewind.
     */
    private static final int BUFFER_TICKS = 200; // 10 seconds at 20 tps

    /** Persistent data key for the "once per in-game day" use lock. */
    private static final String LAST_USE_DAY_TAG = "RewrittenChronosphereLastUseDay";

    /**
     * Frames per player, oldest first, capped at BUFFER_TICKS; a rewind applies the oldest one.
     */
    private static final Map<UUID, Deque<PlayerFrame>> BUFFERS = new HashMap<>();

    /**
     * Every item each player has tossed recently, keyed by the item entity's UUID,
     * with the game time of the toss.
     *
     * <p>Only this player's entities ever land here, so the rewind removes only
     * the player's own drops.
     */
    private static final Map<UUID, Map<UUID, Long>> TOSSED_ITEMS = new HashMap<>();

    /**
     * Chest and barrel contents, keyed by dimension and block position.
     */
    private static final Map<UUID, Map<ContainerKey, ContainerBaseline>> CONTAINER_BASELINES =
            new HashMap<>();

    /**
     * Record equality makes one chest in one dimension map to a single baseline, however often it
     * is opened.
     */
    private record ContainerKey(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /** The recorded contents for a container, and when they were captured. */
    private record ContainerBaseline(long gameTime, List<ItemStack> items) {
    }

    /**
     * One tick of one player's recent life.
     *
     * @param inventory every slot, empty slots included, so indices still line up
     * @param enderChest the same, for the ender chest
     * @param openContainer the chest or barrel the player has open, or null
     * @param openItems its slots, when one is open
     */
    public record PlayerFrame(
            Vec3 pos,
            float yRot, float xRot,
            float health,
            int food, float saturation,
            Vec3 velocity,
            int fireTicks,
            List<MobEffectInstance> effects,
            List<ItemStack> inventory,
            List<ItemStack> enderChest,
            Container openContainer,
            List<ItemStack> openItems
    ) {
    }

    private ChronosphereHandler() {
    }

    /** Forgets a player's buffer and tracked items and containers entirely. */
    public static void clearBuffer(UUID playerId) {
        BUFFERS.remove(playerId);
        clearTracking(playerId);
    }

    /** Captures one frame per player; skips players who are not usable, so no buffer accumulates for them. */
    public static void tickSnapshots(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            // Skipped players add no frames, but frames they already have are kept; only a death
            // empties the buffer here.
            if (player.isDeadOrDying() || player.isSpectator()
                    || OpeningCutscene.isActive(player.getUUID())
                    || GreatRewriteCutscene.isWatching(player.getUUID())
                    || EndingCutscene.isActive(player.getUUID())) {
                if (player.isDeadOrDying()) {
                    clearBuffer(player.getUUID()); // a rewind must not reach back past a death
                }
                continue;
            }

            Deque<PlayerFrame> buf = BUFFERS.computeIfAbsent(player.getUUID(), u -> new ArrayDeque<>());
            buf.addLast(capture(player));
            // With one frame per tick, the oldest frame is at most 200 ticks old, about 10 seconds
            // at 20 tps.
            while (buf.size() > BUFFER_TICKS) {
                buf.removeFirst();
            }
        }
    }

    private static PlayerFrame capture(ServerPlayer player) {
        List<ItemStack> inv = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            inv.add(player.getInventory().getItem(i).copy());
        }
        List<ItemStack> ender = new ArrayList<>();
        PlayerEnderChestContainer enderChestInventory = player.getEnderChestInventory();
        for (int i = 0; i < enderChestInventory.getContainerSize(); i++) {
            ender.add(enderChestInventory.getItem(i).copy());
        }
        List<MobEffectInstance> effects = new ArrayList<>();
        for (MobEffectInstance e : player.getActiveEffects()) {
            effects.add(new MobEffectInstance(e));
        }

        // Only chest and barrel menus count. An ender chest menu falls through to null, since the
        // ender chest is captured in full above.
        Container open = player.containerMenu instanceof ChestMenu menu
                && (menu.getContainer() instanceof CompoundContainer || menu.getContainer() instanceof ChestBlockEntity
                        || menu.getContainer() instanceof BarrelBlockEntity) ? menu.getContainer() : null;

        return new PlayerFrame(
                player.position(),
                player.getYRot(), player.getXRot(),
                player.getHealth(),
                player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel(),
                player.getDeltaMovement(),
                player.getRemainingFireTicks(),
                effects,
                inv, ender,
                open, open == null ? null : copyContainer(open)
        );
    }

    /** Records every item the player throws away, so the rewind can take it back. */
    public static void onItemToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // Entries stay until clearTracking runs on rewind, death, dimension change or logout;
        // stale ones are skipped at rewind, not removed.
        TOSSED_ITEMS.computeIfAbsent(player.getUUID(), u -> new HashMap<>())
                .put(event.getEntity().getUUID(), player.level().getGameTime());
    }

    /**
     * Records a container's contents when a player opens it.
     */
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        captureOpenContainer(player, event.getContainer());
    }

    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBuffer(player.getUUID());
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearBuffer(player.getUUID());
        }
    }

    /**
     * Baselines a vanilla chest or barrel's contents when it opens.
     *
     * <p>Baselines expire after {@value #BUFFER_TICKS} ticks, so a later open of
     * the same chest records fresh contents rather than trusting an old one.
     */
    public static void captureOpenContainer(ServerPlayer player, AbstractContainerMenu menu) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!(menu instanceof ChestMenu chestMenu)) {
            return;
        }
        Container container = chestMenu.getContainer();
        // The map is created even when the container turns out not to be a chest or barrel.
        Map<ContainerKey, ContainerBaseline> baselines =
                CONTAINER_BASELINES.computeIfAbsent(player.getUUID(), u -> new HashMap<>());

        // Double chests arrive as one CompoundContainer. Mapping it to a single position
        // would leave the second half of the inventory unrestored, so capture both halves.
        if (container instanceof CompoundContainer compound) {
            snapshotCompoundForPlayer(level, player, compound, baselines);
            return;
        }
        if (container instanceof BaseContainerBlockEntity be) {
            // Other block-entity containers shown through a ChestMenu get no baseline.
            if (be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity) {
                ContainerKey key = new ContainerKey(level.dimension(), be.getBlockPos().immutable());
                captureFreshBaseline(level, key, be, baselines);
            }
        }
    }

    /** Snapshots the halves of a double chest found near the player. */
    private static void snapshotCompoundForPlayer(ServerLevel level, ServerPlayer player,
            CompoundContainer compound, Map<ContainerKey, ContainerBaseline> baselines) {
        BlockPos center = player.blockPosition();
        // Scans 13 x 7 x 13 = 1183 positions around the player; a chest half outside that box gets
        // no baseline.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-6, -3, -6), center.offset(6, 3, 6))) {
            BlockEntity be = level.getBlockEntity(pos);
            if (!(be instanceof ChestBlockEntity) && !(be instanceof BarrelBlockEntity)) {
                continue;
            }
            if (be instanceof Container c && compound.contains(c)) {
                // betweenClosed hands out one reused mutable position, so the key must hold an
                // immutable copy or it would shift as iteration continues.
                ContainerKey key = new ContainerKey(level.dimension(), pos.immutable());
                captureFreshBaseline(level, key, c, baselines);
            }
        }
    }

    private static void captureFreshBaseline(ServerLevel level, ContainerKey key,
            Container container, Map<ContainerKey, ContainerBaseline> baselines) {
        ContainerBaseline existing = baselines.get(key);
        // The first capture in the window wins, so a rewind restores the contents from the first
        // open. Opened at 1000: a reopen at 1150 keeps it, a reopen at 1201 (201 > 200) replaces
        // it.
        if (existing == null || level.getGameTime() - existing.gameTime() > BUFFER_TICKS) {
            baselines.put(key, new ContainerBaseline(level.getGameTime(), copyContainer(container)));
        }
    }

    private static List<ItemStack> copyContainer(Container container) {
        List<ItemStack> items = new ArrayList<>(container.getContainerSize());
        for (int i = 0; i < container.getContainerSize(); i++) {
            items.add(container.getItem(i).copy());
        }
        return items;
    }

    /**
     * Extra stored stacks beyond the container's size are dropped, and slots with no stored stack
     * are emptied.
     */
    private static void restoreContainer(Container container, List<ItemStack> items) {
        int n = Math.min(container.getContainerSize(), items.size());
        for (int i = 0; i < n; i++) {
            container.setItem(i, items.get(i).copy());
        }
        for (int i = n; i < container.getContainerSize(); i++) {
            container.setItem(i, ItemStack.EMPTY);
        }
        container.setChanged();
    }

    /** Rewinds up to {@value #BUFFER_TICKS} ticks. Returns whether a rewind actually happened. */
    public static boolean tryRewind(ServerPlayer player) {
        if (player.isDeadOrDying()) {
            return false;
        }
        long day = Compat.dayNumber(player.level());
        // Long.MIN_VALUE as the default means a player who never used it can't match the current
        // day.
        long last = player.getPersistentData().getLongOr(LAST_USE_DAY_TAG, Long.MIN_VALUE);
        // The lock is one use per value of Compat.dayNumber, stored in persistent data, so it also
        // holds across logouts.
        if (last == day) {
            return false; // already used today
        }
        Deque<PlayerFrame> buf = BUFFERS.get(player.getUUID());
        if (buf == null || buf.isEmpty()) {
            return false;
        }

        // The oldest frame, up to BUFFER_TICKS ticks back.
        PlayerFrame frame = buf.peekFirst();
        apply(player, frame);
        // The lock is written only after a frame was applied, so a failed attempt above doesn't
        // use up the day.
        player.getPersistentData().putLong(LAST_USE_DAY_TAG, day);
        // Clearing the buffer and tracking means a second rewind can't reach back before this one
        // or take the same drops again.
        buf.clear();
        clearTracking(player.getUUID());
        return true;
    }

    private static void apply(ServerPlayer player, PlayerFrame frame) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        // items the player tossed after the rewind point get taken back; older ones stay put
        Map<UUID, Long> tossed = TOSSED_ITEMS.getOrDefault(player.getUUID(), Map.of());
        for (Map.Entry<UUID, Long> tossedEntry : tossed.entrySet()) {
            // Cutoff is inclusive: at time 1000, an item tossed at 800 (200) is removed, one
            // tossed at 799 (201) stays.
            if (level.getGameTime() - tossedEntry.getValue() > BUFFER_TICKS) {
                continue;
            }
            UUID id = tossedEntry.getKey();
            Entity e = level.getEntity(id);
            // The UUID may now resolve to something that isn't an item; only item entities are
            // discarded.
            if (e instanceof ItemEntity) {
                e.discard();
            }
        }

        // recently tossed items still lying near the player
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
                player.getBoundingBox().inflate(64.0))) {
            // Only items recorded as this player's tosses are removed; other drops in the box
            // stay.
            Long tossedAt = tossed.get(item.getUUID());
            if (tossedAt != null && level.getGameTime() - tossedAt <= BUFFER_TICKS) {
                item.discard();
            }
        }

        // containers the player opened since the rewind point put their items back
        Map<ContainerKey, ContainerBaseline> baselines =
                CONTAINER_BASELINES.getOrDefault(player.getUUID(), Map.of());
        for (Map.Entry<ContainerKey, ContainerBaseline> e : baselines.entrySet()) {
            ContainerKey key = e.getKey();
            // a baseline this old says nothing about contents in the current window; the
            // chest is simply left alone rather than replaced with data from long ago
            if (level.getGameTime() - e.getValue().gameTime() > BUFFER_TICKS) {
                continue;
            }
            ServerLevel targetLevel = level.getServer().getLevel(key.dimension());
            if (targetLevel == null) {
                continue;
            }
            BlockEntity be = targetLevel.getBlockEntity(key.pos());
            // A chest broken or replaced since the baseline is skipped.
            if (!(be instanceof Container container)) {
                continue;
            }
            if (be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity) {
                // the snapshot is from at most BUFFER_TICKS ago; restoring it puts
                // everything taken since then back
                restoreContainer(container, e.getValue().items());
            }
        }
        // a container held open since before the rewind point goes back to what it held then
        if (frame.openContainer != null) {
            // This runs after the baselines, so for a chest covered by both, the contents from the
            // frame win.
            restoreContainer(frame.openContainer, frame.openItems);
        }

        // The empty relative set makes all coordinates and angles absolute.
        player.teleportTo(level, frame.pos.x, frame.pos.y, frame.pos.z, Set.of(),
                frame.yRot, frame.xRot, false);
        player.setHealth(frame.health);
        player.getFoodData().setFoodLevel(frame.food);
        player.getFoodData().setSaturation(frame.saturation);
        player.setDeltaMovement(frame.velocity);
        // hurtMarked makes the server send the new velocity to the client.
        player.hurtMarked = true;
        // Falling before the rewind must not turn into fall damage after the teleport.
        player.fallDistance = 0f;
        player.setRemainingFireTicks(frame.fireTicks);

        // Clearing first drops every effect gained after the rewind point.
        player.removeAllEffects();
        for (MobEffectInstance e : frame.effects) {
            player.addEffect(new MobEffectInstance(e));
        }

        // The frame's size matches the inventory it came from; unlike the ender chest, no slots
        // past it are cleared.
        for (int i = 0; i < frame.inventory.size() && i < player.getInventory().getContainerSize(); i++) {
            player.getInventory().setItem(i, frame.inventory.get(i).copy());
        }
        PlayerEnderChestContainer enderChestInventory = player.getEnderChestInventory();
        for (int i = 0; i < frame.enderChest.size() && i < enderChestInventory.getContainerSize(); i++) {
            enderChestInventory.setItem(i, frame.enderChest.get(i).copy());
        }
        // ender chest slots beyond the captured frame are cleared
        for (int i = frame.enderChest.size(); i < enderChestInventory.getContainerSize(); i++) {
            enderChestInventory.setItem(i, ItemStack.EMPTY);
        }
        enderChestInventory.setChanged();

        player.hurtMarked = true;
    }

    private static void clearTracking(UUID playerId) {
        TOSSED_ITEMS.remove(playerId);
        CONTAINER_BASELINES.remove(playerId);
    }
}
