/*
 * Shows a two-choice confirmation screen after a dungeon death and turns the player's choice into
 * a chat command sent to the server. Accepting sends the "portal" respawn variant, and declining
 * sends the "world" variant. The screen is closed in either case.
 */
package com.briribex.echoes.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

/** Opens the dungeon death screen locally. */
public final class DungeonDeathScreenOpener {
    private DungeonDeathScreenOpener() {}

    public static void openLocal() {
        Minecraft mc = Minecraft.getInstance();
        // The screen is opened through execute, so openLocal may be called off the render thread;
        // the screen is then built and shown on the client's main thread.
        mc.execute(() ->
                mc.gui.setScreen(new ConfirmScreen(
                        accepted -> {
                            // With no local player there is no connection, so no command is sent,
                            // but the screen still closes.
                            if (mc.player != null) {
                                if (accepted) {
                                    mc.player.connection.sendCommand("rewritten dungeon_respawn portal");
                                } else {
                                    mc.player.connection.sendCommand("rewritten dungeon_respawn world");
                                }
                            }
                            // Clearing the screen returns to gameplay whichever button was
                            // pressed.
                            mc.gui.setScreen(null);
                        },
                        Component.translatable("screen.rewritten.dungeon_death.title"),
                        Component.translatable("screen.rewritten.dungeon_death.subtitle"),
                        Component.translatable("screen.rewritten.dungeon_death.portal"),
                        Component.translatable("screen.rewritten.dungeon_death.world"))));
    }
}
