/*
 * Summons an Echo ally for the holder through MemorySpawner, allowing one live ally per player.
 * Gear comes from EchoSavedData history records the player has freed, read from the overworld's
 * data so every dimension sees the same set. If no such record exists, the player's own current
 * gear is captured instead. The 900-tick cooldown is set only after a spawn goes through, so an
 * early refusal costs nothing.
 */
package com.briribex.echoes.item;

import com.briribex.echoes.Compat;
import com.briribex.echoes.echo.EchoGear;
import com.briribex.echoes.echo.EchoSavedData;
import com.briribex.echoes.echo.MemorySpawner;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Summon an Echo ally imprinted with the gear of a released Echo,
 * or with the player's own gear if none is available.
 */
public class MemoryLanternItem extends Item {

    /** 45 seconds cooldown. */
    private static final int COOLDOWN_TICKS = 45 * 20;

    public MemoryLanternItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        // Needs a ServerLevel both to reach the server for the overworld lookup and to spawn the
        // ally into.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.PASS;

        ItemStack stack = player.getItemInHand(hand);
        if (player.getCooldowns().isOnCooldown(stack)) {
            Compat.tell(serverPlayer,
                    Component.translatable("message.rewritten.memory_lantern_cooldown"), true);
            return InteractionResult.FAIL;
        }
        // Only one ally per player at a time.
        if (MemorySpawner.hasActiveAlly(serverPlayer.getUUID())) {
            Compat.tell(serverPlayer,
                    Component.translatable("message.rewritten.memory_lantern_busy"), true);
            return InteractionResult.FAIL;
        }

        ServerLevel overworld = serverLevel.getServer().getLevel(Level.OVERWORLD);
        // If the overworld lookup returns null, the current level's saved data is used instead.
        if (overworld == null) overworld = serverLevel;
        EchoSavedData data = EchoSavedData.get(overworld);

        // Prefer to imprint with a freed Echo's gear so the ally feels thematic.
        EchoGear gear = pickFreedGear(data, serverPlayer);
        if (gear == null) {
            gear = EchoGear.capture(serverPlayer);
        }

        MemorySpawner.spawnAlly(serverLevel, serverPlayer, gear);
        // 45 * 20 = 900 ticks, which is 45 seconds at 20 ticks per second.
        player.getCooldowns().addCooldown(stack, COOLDOWN_TICKS);
        Compat.tell(serverPlayer,
                Component.translatable("message.rewritten.memory_lantern_summon"), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Keeps records whose advancementId the player has freed and whose gear is neither null nor
     * the EMPTY instance, then picks one uniformly with the player's random source. With three
     * matching records, nextInt(3) yields 0, 1 or 2. Returns null when nothing matches, which the
     * caller treats as the cue to capture the player's gear.
     */
    private static EchoGear pickFreedGear(EchoSavedData data, ServerPlayer player) {
        List<EchoSavedData.EchoRecord> freed = new ArrayList<>();
        for (EchoSavedData.EchoRecord r : data.getHistoryRecords()) {
            // EMPTY is compared by reference, so only that exact instance is skipped, not a
            // different gear object that happens to be empty.
            if (data.hasFreed(player.getUUID(), r.advancementId()) && r.gear() != null && r.gear() != EchoGear.EMPTY) {
                freed.add(r);
            }
        }
        if (freed.isEmpty()) return null;
        return freed.get(player.getRandom().nextInt(freed.size())).gear();
    }
}
