package com.briribex.echoes.item;

import com.briribex.echoes.Compat;
import com.briribex.echoes.echo.EchoSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Eye of Echo points toward an Echo that the player hasn't freed yet.
 */
public class EyeOfEchoItem extends Item {

    /** Cooldown between uses (20 ticks = 1 second). */
    private static final int COOLDOWN_TICKS = 20 * 20;

    /** Particle trail length in blocks (drift along the player→Echo vector). */
    private static final double DRIFT_BLOCKS = 5.0D;

    /** Persistent counter on the player used to round-robin between live Echoes. */
    private static final String INDEX_TAG = "RewrittenEyeEchoIndex";

    private static final DustParticleOptions FAINT_BLUE = new DustParticleOptions(0x4FC3F7, 0.85f);
    private static final DustParticleOptions SOFT_CYAN  = new DustParticleOptions(0x81D4FA, 0.7f);

    public EyeOfEchoItem(Properties properties) {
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
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.PASS;

        ItemStack stack = player.getItemInHand(hand);

        if (player.getCooldowns().isOnCooldown(stack)) {
            Compat.tell(serverPlayer,
                    Component.translatable("message.rewritten.eye_of_echo_cooldown"), true);
            return InteractionResult.FAIL;
        }

        // Echo data is read from the Overworld, falling back to the current level.
        ServerLevel overworld = serverLevel.getServer().getLevel(Level.OVERWORLD);
        // getLevel can return null, so the current level serves instead.
        if (overworld == null) overworld = serverLevel;

        EchoSavedData data = EchoSavedData.get(overworld);
        List<EchoSavedData.EchoRecord> history = new ArrayList<>(data.getHistoryRecords());

        // Filter to records the player hasn't converted yet — those are still out there in the wild.
        history.removeIf(rec -> data.hasFreed(serverPlayer.getUUID(), rec.advancementId()));
        // Sorting by gameTime keeps the cycle order stable between uses while the set of live
        // records is unchanged.
        history.sort(Comparator.comparingLong(EchoSavedData.EchoRecord::gameTime));

        // Must stay ahead of the index step: Math.floorMod by a size of zero throws
        // ArithmeticException.
        if (history.isEmpty()) {
            Compat.tell(serverPlayer,
                    Component.translatable("message.rewritten.eye_of_echo_all_found"), true);
            return InteractionResult.FAIL;
        }

        // Round-robin: the player cycles through all live Echoes instead of always
        // pointing at the oldest.
        int idx = Math.floorMod(serverPlayer.getPersistentData().getIntOr(INDEX_TAG, 0), history.size());
        EchoSavedData.EchoRecord target = history.get(idx);
        // Stores the wrapped index plus one, not the raw counter, so the tag stays small; the next
        // use wraps it again. With 3 Echoes, idx 2 stores 3, which reads back as 0. Because freed
        // records drop out first, a shrinking list simply wraps to a new position.
        serverPlayer.getPersistentData().putInt(INDEX_TAG, idx + 1);

        emitDrift(serverLevel, serverPlayer, target);
        // The cooldown starts only after a successful point; the cooldown and all-found paths
        // leave it untouched.
        player.getCooldowns().addCooldown(stack, COOLDOWN_TICKS);
        serverLevel.playSound(null, serverPlayer.blockPosition(), SoundEvents.ENDER_EYE_LAUNCH,
                SoundSource.PLAYERS, 0.35f, 1.35f);

        // Award the "Seeker of Echoes" advancement.
        Compat.award(serverPlayer, "seeker_of_echoes");

        // Friendly nudge for dimension mismatches.
        String targetAdv = shortAdvancementName(target.advancementId());
        if (!target.dimension().equals(serverLevel.dimension().identifier())) {
            Compat.tell(serverPlayer,
                    Component.translatable("message.rewritten.eye_of_echo_other_dim", targetAdv), true);
        } else {
            Compat.tell(serverPlayer,
                    Component.translatable("message.rewritten.eye_of_echo_point", targetAdv), true);
        }

        return InteractionResult.CONSUME;
    }

    private static void emitDrift(ServerLevel level, ServerPlayer player, EchoSavedData.EchoRecord target) {
        Vec3 eye = player.getEyePosition();
        Vec3 dir;
        if (target.dimension().equals(level.dimension().identifier())) {
            BlockPos pos = target.pos();
            Vec3 targetVec = new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
            dir = targetVec.subtract(eye);
        } else {
            // Across dimensions: just shoot a thin ribbon in the player's look direction
            // — the actual cue is on the chat line.
            dir = player.getLookAngle();
        }
        double dist = dir.length();
        // Guards against a near-zero vector when the eye sits at the block centre, which would
        // divide by zero below; the look angle is used instead.
        if (dist < 1.0E-4D) {
            dir = player.getLookAngle();
            dist = dir.length();
        }
        // Normalised so the trail length depends only on DRIFT_BLOCKS, not on distance to the
        // Echo.
        dir = dir.scale(1.0D / dist);

        int steps = 18;
        for (int i = 1; i <= steps; i++) {
            // Starts at i = 1, so no particle spawns inside the eye. Points run from 5/18 ≈ 0.28
            // up to 5 blocks out.
            double t = (double) i / steps * DRIFT_BLOCKS;
            Vec3 p = eye.add(dir.scale(t));
            // Alternate dust colours along a slight wobble, with an end rod every third step.
            double wobble = Math.sin(i * 0.7) * 0.08;
            var dust = (i % 2 == 0) ? FAINT_BLUE : SOFT_CYAN;
            level.sendParticles(dust, p.x + wobble, p.y + wobble * 0.5, p.z - wobble,
                    1, 0.02, 0.02, 0.02, 0.0);
            // Six end rods over 18 steps, at steps 3, 6, … 18.
            if (i % 3 == 0) {
                level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }
    }

    /** Trims a persistent advancement id to something readable in chat ("rewritten:we_freed_the_schools" → "We freed the schools"). */
    private static String shortAdvancementName(String id) {
        if (id == null || id.isEmpty()) return "Memory";
        int slash = id.lastIndexOf('/');
        int colon = id.lastIndexOf(':');
        // With no ':' or '/', max is -1 and the whole id is kept.
        String tail = id.substring(Math.max(slash, colon) + 1);
        tail = tail.replace('_', ' ');
        // An id ending in a separator leaves nothing to show, so the raw id is returned.
        if (tail.isEmpty()) return id;
        return Character.toUpperCase(tail.charAt(0)) + tail.substring(1);
    }
}
