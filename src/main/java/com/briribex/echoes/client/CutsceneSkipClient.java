/*
 * Draws a centered skip hint over the opening and ending cutscenes, and turns a fresh press of
 * Enter or keypad Enter into a skip request sent through ModNetworking. anyCutsceneActive also
 * counts the credits screen and is what the music muter polls. The hint and the key watch both
 * stand down while the credits screen is open, since that screen handles its own keys. The tick
 * handler keeps a grace counter and an enterHeld latch as shared static state, and resets both
 * whenever no cutscene runs.
 */
package com.briribex.echoes.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.briribex.echoes.network.ModNetworking;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.event.TickEvent;

/** Enter skip hint for opening/epilogue cutscenes. */
public final class CutsceneSkipClient {
    private static final Identifier LAYER_ID =
            Identifier.fromNamespaceAndPath("rewritten", "cutscene_skip_hint");

    /** Ignore Enter for the first ticks after a cutscene opens. */
    private static final int GRACE_TICKS = 45;

    /**
     * Starts true, so a key already down when a cutscene starts must be released before it counts
     * as a press.
     */
    private static boolean enterHeld = true;
    private static int graceTicks;
    private static boolean layerHooked;

    // The overlay layer is hooked as soon as the class loads.
    static {
        AddGuiOverlayLayersEvent.BUS.addListener(CutsceneSkipClient::onAddLayers);
        layerHooked = true;
    }

    private CutsceneSkipClient() {}

    /**
     * layerHooked keeps the overlay listener from being added twice; the tick listener is added on
     * each call.
     */
    public static void register() {
        if (!layerHooked) {
            AddGuiOverlayLayersEvent.BUS.addListener(CutsceneSkipClient::onAddLayers);
            layerHooked = true;
        }
        TickEvent.ClientTickEvent.Post.BUS.addListener(CutsceneSkipClient::onTick);
    }

    public static boolean anyCutsceneActive() {
        return OpeningCutsceneClient.isActive()
                || EndingCutsceneClient.isActive()
                || Minecraft.getInstance().gui.screen() instanceof EndingCreditsScreen;
    }

    private static void onAddLayers(AddGuiOverlayLayersEvent event) {
        event.getLayeredDraw().add(LAYER_ID, CutsceneSkipClient::renderOverlay);
    }

    private static void renderOverlay(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        if (!OpeningCutsceneClient.isActive() && !EndingCutsceneClient.isActive()) {
            return;
        }
        if (Minecraft.getInstance().gui.screen() instanceof EndingCreditsScreen) {
            return;
        }
        // The bar is an eighth of the GUI height but at least 36: a GUI 240 high gives 36, and one
        // 480 high gives 60.
        int bar = Math.max(36, g.guiHeight() / 8);
        renderHint(g, g.guiWidth(), g.guiHeight(), bar);
    }

    public static void renderHint(GuiGraphicsExtractor g, int width, int height, int letterboxBar) {
        Font font = Minecraft.getInstance().font;
        Component hint = Component.translatable("cutscene.rewritten.skip_hint");
        // Falls back to literal text when the translation is empty or comes back as its raw key,
        // which is what happens when no language entry matches.
        if (hint.getString().isEmpty() || hint.getString().startsWith("cutscene.")) {
            hint = Component.literal("Click Enter to Skip");
        }
        int bar = Math.max(letterboxBar, 36);
        // Places the text near the middle of the top bar: a bar of 60 gives y 26, so the backdrop
        // spans 20 to 40.
        int y = Math.max(6, bar / 2 - 4);
        int tw = font.width(hint);
        int pad = 10;
        g.nextStratum();
        g.fill(
                width / 2 - tw / 2 - pad,
                y - 6,
                width / 2 + tw / 2 + pad,
                y + 14,
                0xEE000000);
        // A black copy one pixel down and to the right acts as a drop shadow under the yellow
        // text.
        g.centeredText(font, hint, width / 2 + 1, y + 1, 0xFF000000);
        g.centeredText(font, hint, width / 2, y, 0xFFFFFF55);
    }

    private static void onTick(TickEvent.ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Resetting here means the next cutscene starts with a fresh grace period and with Enter
        // latched.
        if (mc.player == null || mc.getWindow() == null) {
            enterHeld = true;
            graceTicks = 0;
            return;
        }
        if (mc.gui.screen() instanceof EndingCreditsScreen) {
            enterHeld = true;
            graceTicks = 0;
            return;
        }
        if (!OpeningCutsceneClient.isActive() && !EndingCutsceneClient.isActive()) {
            enterHeld = true;
            graceTicks = 0;
            return;
        }
        // For the first 45 active ticks Enter is ignored and kept latched, so a press made during
        // that window must be released and made again afterwards.
        if (graceTicks < GRACE_TICKS) {
            graceTicks++;
            enterHeld = true;
            return;
        }

        boolean down = InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_RETURN)
                || InputConstants.isKeyDown(mc.getWindow(), InputConstants.KEY_NUMPADENTER);
        // Only the tick where Enter goes from up to down sends a request, so holding the key sends
        // just one.
        if (down && !enterHeld) {
            ModNetworking.requestSkipCutscene();
        }
        enterHeld = down;
    }
}
