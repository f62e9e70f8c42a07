/*
 * Changes how entities that MemorySpawner flags as memories are drawn. Before an avatar renders,
 * the entity behind the render state is looked up in the client level by its id. If it is a
 * memory, it is marked invisible yet kept visible to the player and given an outline colour.
 * register adds the same handler through a wrapper listener.
 */
package com.briribex.echoes.client;

import com.briribex.echoes.echo.MemorySpawner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderAvatarEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "rewritten", value = Dist.CLIENT)
public final class MemoryClientEvents {
    private MemoryClientEvents() {
    }

    public static void register() {
        RenderAvatarEvent.Pre.BUS.addListener(MemoryClientEvents::onRenderMemoryCancel);
    }
    
    @SubscribeEvent
    public static void onRenderMemory(RenderAvatarEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        AvatarRenderState state = event.getState();
        Entity entity = mc.level.getEntity(state.id);
        if (!MemorySpawner.isMemoryEntity(entity)) {
            return;
        }

        state.isInvisible = true;
        state.isInvisibleToPlayer = false;
        if (MemorySpawner.isStolenMemory(entity)) {
            // Stolen memories always take this outline. Other memories get the second colour only
            // when no outline colour (0) is set yet.
            state.outlineColor = 0xFF5555;
        } else if (state.outlineColor == 0) {
            state.outlineColor = 0x55FFFF;
        }
    }

    /**
     * Wraps onRenderMemory for the boolean listener form and always returns false, so it never
     * asks to cancel the render.
     */
    public static boolean onRenderMemoryCancel(RenderAvatarEvent.Pre event) {
        onRenderMemory(event);
        return false;
    }
}
