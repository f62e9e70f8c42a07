/*
 * Shows a yes/no confirm screen for the ending choice. Accepting sends the reclaimed-history
 * choose command, declining sends the new-beginning one, and the screen closes either way.
 */
package com.briribex.echoes.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

public final class EndingScreenOpener {
    private EndingScreenOpener() {}

    public static void openLocal() {
        Minecraft mc = Minecraft.getInstance();
        // mc.execute queues the screen change on the client thread. No command is sent when there
        // is no local player.
        mc.execute(() -> mc.gui.setScreen(new ConfirmScreen(accepted -> {
            if (mc.player != null) {
                if (accepted) {
                    mc.player.connection.sendCommand("rewritten choose history_reclaimed");
                } else {
                    mc.player.connection.sendCommand("rewritten choose a_new_beginning");
                }
            }
            mc.gui.setScreen(null);
        }, Component.translatable("screen.rewritten.ending.title"),
                Component.translatable("screen.rewritten.ending.subtitle"),
                Component.translatable("screen.rewritten.ending.reclaimed"),
                Component.translatable("screen.rewritten.ending.new_beginning"))));
    }
}
