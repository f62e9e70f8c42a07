/*
 * Runs the client side of the ending cutscene. Cues passed to handleCue start the sequence and set
 * countdown timers and flags. onClientTick counts those timers down and advances the fade and the
 * credits scroll, and render draws the overlay layer from that shared static state. While the
 * cutscene is active, movement input is zeroed and the camera shakes according to the shake timer.
 * The CREDITS cue opens EndingCreditsScreen, whose callback asks the server to skip and calls end;
 * end resets the state, restores the HUD and closes that screen. register must run once to hook
 * the movement, camera and tick listeners.
 */
package com.briribex.echoes.client;

import com.briribex.echoes.cutscene.EndingCue;
import com.briribex.echoes.network.ModNetworking;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix3x2fStack;

public final class EndingCutsceneClient {
    /**
     * Key under which render is added as a GUI overlay layer in onAddLayers.
     */
    private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("rewritten", "ending_cutscene");
    private static final Style BOLD = Style.EMPTY.withBold(true);

    /**
     * Gates every listener and the render layer; set by start, which the first cue also triggers,
     * and cleared by end.
     */
    private static boolean active;
    private static boolean letterbox;
    /**
     * Ticks since start; it is the phase input for the camera shake and the fragment pulse.
     */
    private static int age;
    /**
     * Remaining shake ticks; onCamera scales the shake by this value divided by 20, so the shake
     * fades out linearly.
     */
    private static int shakeTicks;
    private static int shakeIntensity;
    /**
     * Counts down from 22 after each flash; render derives the flash alpha from it.
     */
    private static int flashTicks;
    private static Component flashText = Component.empty();
    /**
     * Countdown timers set by cues: narrator 100 ticks, gift 90, branch 70.
     */
    private static int narratorTicks;
    private static int giftTicks;
    private static int branchTicks;
    private static boolean branchReclaimed;
    private static boolean showFragment;
    /**
     * Opacity of the full-screen black overlay, from 0 to 1; it rises while fading is set and
     * otherwise falls back toward 0.
     */
    private static float fade;
    private static boolean fading;
    private static boolean credits;
    /**
     * Pixels the credits have scrolled up; grows by 0.85 per tick while credits run.
     */
    private static float creditsScroll;
    /**
     * Stops the layer listener from being added a second time by register once the static block
     * has added it.
     */
    private static boolean layerHooked;
    /**
     * hidGui records whether hideHud has hidden the HUD; prevHideGui holds the HUD's hidden state
     * from before that.
     */
    private static boolean hidGui;
    private static boolean prevHideGui;

    /**
     * Drawn top to bottom by renderCredits. Entries with empty text draw nothing and only add 18
     * times their scale of vertical space. Hero lines use a 34-pixel spacing base instead of 18.
     */
    private static final List<CreditLine> CREDITS = List.of(
            new CreditLine("Ideas:", 1.15F, false),
            new CreditLine("QuietLantern", 1.35F, false),
            new CreditLine("Chat GPT", 1.35F, false),
            new CreditLine("", 1.0F, false),
            new CreditLine("Coding:", 1.15F, false),
            new CreditLine("Cursor", 1.35F, false),
            new CreditLine("", 1.0F, false),
            new CreditLine("Playtesting:", 1.15F, false),
            new CreditLine("QuietLantern", 1.35F, false),
            new CreditLine("", 1.6F, false),
            new CreditLine("THANKS FOR PLAYING!", 2.8F, true),
            new CreditLine("&", 2.2F, true),
            new CreditLine("HAPPY MODJAM", 2.8F, true),
            new CreditLine("", 1.6F, false),
            new CreditLine("Please leave a comment on the mod page", 1.1F, false),
            new CreditLine("if you want to see anything different about the mod!", 1.1F, false)
    );

    private EndingCutsceneClient() {}

    private record CreditLine(String text, float scale, boolean hero) {}

    static {
        // Hooking the layer at class load sets layerHooked, so register does not add it again.
        AddGuiOverlayLayersEvent.BUS.addListener(EndingCutsceneClient::onAddLayers);
        layerHooked = true;
    }

    /**
     * Adds the movement, camera and tick listeners with no guard, so calling this twice would
     * register them twice.
     */
    public static void register() {
        if (!layerHooked) {
            AddGuiOverlayLayersEvent.BUS.addListener(EndingCutsceneClient::onAddLayers);
            layerHooked = true;
        }
        MovementInputUpdateEvent.BUS.addListener(EndingCutsceneClient::onMovement);
        ViewportEvent.ComputeCameraAngles.BUS.addListener(EndingCutsceneClient::onCamera);
        TickEvent.ClientTickEvent.Post.BUS.addListener(EndingCutsceneClient::onClientTick);
    }

    /**
     * Resets every timer and flag for a fresh run and hides the HUD. shakeIntensity and
     * branchReclaimed are left as they are because they are read only while their timers, reset
     * here, are positive.
     */
    public static void start() {
        active = true;
        letterbox = true;
        age = 0;
        shakeTicks = 0;
        flashTicks = 0;
        narratorTicks = 0;
        giftTicks = 0;
        branchTicks = 0;
        showFragment = false;
        fade = 0.0F;
        fading = false;
        credits = false;
        creditsScroll = 0.0F;
        flashText = Component.empty();
        hideHud(true);
    }

    /**
     * On hide, the HUD's prior hidden state is remembered only on the first call, so repeated
     * hides keep the value from before the cutscene. On restore, the HUD is toggled only if its
     * state differs from that value, so a HUD the player had already hidden stays hidden. If gui
     * or hud is null, nothing is recorded.
     */
    private static void hideHud(boolean hide) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui == null || mc.gui.hud == null) {
            return;
        }
        if (hide) {
            if (!hidGui) {
                prevHideGui = mc.gui.hud.isHidden();
                if (!mc.gui.hud.isHidden()) {
                    mc.gui.hud.toggle();
                }
                hidGui = true;
            }
        } else if (hidGui) {
            if (mc.gui.hud.isHidden() != prevHideGui) {
                mc.gui.hud.toggle();
            }
            hidGui = false;
        }
    }

    /**
     * Once active is false, onClientTick, onMovement, onCamera and render all stop at once; start
     * resets the remaining counters on the next run. The credits screen is closed only if it is
     * the current screen.
     */
    public static void end() {
        active = false;
        letterbox = false;
        fade = 0.0F;
        fading = false;
        credits = false;
        flashTicks = 0;
        narratorTicks = 0;
        giftTicks = 0;
        shakeTicks = 0;
        showFragment = false;
        hideHud(false);
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof EndingCreditsScreen) {
            mc.gui.setScreen(null);
        }
    }

    /**
     * A cue arriving while the cutscene is inactive starts it first, so a run can begin with any
     * cue. Only SHAKE reads data.
     */
    public static void handleCue(EndingCue cue, int data) {
        if (!active) {
            start();
        }
        switch (cue) {
            case LETTERBOX -> letterbox = true;
            case SHAKE -> {
                // For example, data 2 gives 32 ticks at intensity 2, and data 0 gives 16 ticks
                // with the intensity raised to 1.
                shakeTicks = 16 + data * 8;
                shakeIntensity = Math.max(1, data);
            }
            case SILENCE -> {
                flashTicks = 0;
                // Darkens to at least 0.4 but leaves fading off, so onClientTick eases it back
                // down at 0.03 per tick.
                fade = Math.max(fade, 0.4F);
                fading = false;
            }
            case FLASH_HOUSE -> flash(bold(Component.translatable("cutscene.rewritten.ending.flash.house")));
            case FLASH_FARM -> flash(bold(Component.translatable("cutscene.rewritten.ending.flash.farm")));
            case FLASH_MINE -> flash(bold(Component.translatable("cutscene.rewritten.ending.flash.mine")));
            case FLASH_VILLAGE -> flash(bold(Component.translatable("cutscene.rewritten.ending.flash.village")));
            case FLASH_EXPLORE -> flash(bold(Component.translatable("cutscene.rewritten.ending.flash.explore")));
            case NARRATOR -> narratorTicks = 100;
            case BRANCH_RECLAIMED -> {
                branchReclaimed = true;
                branchTicks = 70;
                fading = false;
                // Both branch cues stop any fade and cap the overlay at 0.25 so the branch tint
                // and label stay visible.
                fade = Math.min(fade, 0.25F);
            }
            case BRANCH_NEW -> {
                branchReclaimed = false;
                branchTicks = 70;
                fading = false;
                fade = Math.min(fade, 0.25F);
            }
            case GIFT -> giftTicks = 90;
            case HOLD_FRAGMENT -> showFragment = true;
            case FADE -> {
                fading = true;
                letterbox = true;
            }
            case CREDITS -> {
                // Clears every other timer and overlay so render draws only the credits. The
                // screen is set through mc.execute, and its callback both requests the skip from
                // the server and ends the cutscene locally.
                credits = true;
                fade = 0.0F;
                fading = false;
                letterbox = false;
                showFragment = false;
                narratorTicks = 0;
                giftTicks = 0;
                branchTicks = 0;
                flashTicks = 0;
                creditsScroll = 0.0F;
                Minecraft mc = Minecraft.getInstance();
                mc.execute(() -> mc.gui.setScreen(
                        new EndingCreditsScreen(() -> {
                            ModNetworking.requestSkipCutscene();
                            end();
                        })));
            }
            case CLEAR -> end();
            default -> {
            }
        }
    }

    public static boolean isActive() {
        return active;
    }

    private static Component bold(Component base) {
        // The component is copied before styling, so the translatable passed in is not itself
        // restyled.
        return base.copy().withStyle(BOLD);
    }

    private static void flash(Component text) {
        // A new flash replaces any current text and restarts the full 22-tick timer.
        flashText = text;
        flashTicks = 22;
    }

    private static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        if (!active) {
            return;
        }
        age++;
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (narratorTicks > 0) {
            narratorTicks--;
        }
        if (giftTicks > 0) {
            giftTicks--;
        }
        if (branchTicks > 0) {
            branchTicks--;
        }
        // While credits run, the method returns here, so the fade value stays frozen.
        if (credits) {
            creditsScroll += 0.85F;
            return;
        }
        if (fading) {
            // From 0 the fade reaches 1 in 29 ticks (29 × 0.035 ≈ 1.015, capped at 1). Falling at
            // 0.03 per tick, it takes about 34 ticks to clear, and it stops updating once within
            // 0.001 of zero.
            fade = Math.min(1.0F, fade + 0.035F);
        } else if (fade > 0.001F) {
            fade = Math.max(0.0F, fade - 0.03F);
        }
    }

    private static void onMovement(MovementInputUpdateEvent event) {
        if (!active) {
            return;
        }
        // Zeroing both the move vector and the key presses stops walking, jumping and sneaking
        // input each frame while active.
        event.getInput().moveVector = Vec2.ZERO;
        event.getInput().keyPresses = Input.EMPTY;
    }

    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (!active || shakeTicks <= 0 || credits) {
            return;
        }
        // Example: intensity 2 with 32 ticks left gives 3.2, so the yaw offset peaks at about 2.72
        // degrees, pitch at 1.76 and roll at 1.12. Different frequencies per axis keep the motion
        // from looking regular. Roll is set rather than added.
        float intensity = shakeIntensity * (shakeTicks / 20.0F);
        event.setYaw(event.getYaw() + (float) (Math.sin(age * 1.7) * intensity * 0.85));
        event.setPitch(event.getPitch() + (float) (Math.cos(age * 2.1) * intensity * 0.55));
        event.setRoll((float) (Math.sin(age * 2.4) * intensity * 0.35));
    }

    private static void onAddLayers(AddGuiOverlayLayersEvent event) {
        event.getLayeredDraw().add(LAYER_ID, EndingCutsceneClient::render);
    }

    /**
     * Each draw step covers the ones before it: letterbox bars, flash, branch tint, narrator and
     * gift boxes, fragment square, then the black fade over all of them, with the skip hint drawn
     * last on top.
     */
    private static void render(GuiGraphicsExtractor g, DeltaTracker dt) {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        int w = g.guiWidth();
        int h = g.guiHeight();
        Font font = mc.font;

        g.nextStratum();

        if (credits) {
            renderCredits(g, font, w, h);
            return;
        }

        if (letterbox) {
            // Bar height is one eighth of the screen, at least 18; for a 240-high GUI that is 30.
            int bar = Math.max(18, h / 8);
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, h - bar, w, h, 0xFF000000);
        }

        if (flashTicks > 0) {
            // Alpha runs from 200 at 22 ticks down to 100 at 11 ticks and 0 at the end; it goes
            // into the top byte of the colour.
            float a = flashTicks / 22.0F;
            int alpha = Mth.clamp((int) (a * 200), 0, 200);
            g.fill(0, 0, w, h, (alpha << 24) | 0x00E8F0FF);
            if (!flashText.getString().isEmpty()) {
                drawBoldCentered(g, font, flashText, w / 2, h / 2 - 6, 1.35F);
            }
        }

        if (branchTicks > 0) {
            // Alpha stays at 150 while more than 35 ticks remain, then falls linearly; at 20 ticks
            // it is about 85.
            float a = Math.min(1.0F, branchTicks / 35.0F);
            int alpha = Mth.clamp((int) (a * 150), 0, 150);
            int rgb = branchReclaimed ? 0x00A8D8FF : 0x00FFC978;
            g.fill(0, 0, w, h, (alpha << 24) | rgb);
            Component label = bold(Component.translatable(branchReclaimed
                    ? "cutscene.rewritten.ending.branch.reclaimed"
                    : "cutscene.rewritten.ending.branch.new"));
            drawBoldCentered(g, font, label, w / 2, h / 2 - 6, 1.5F);
        }

        // Narrator and gift text are hidden once the fade reaches 0.7.
        if (narratorTicks > 0 && fade < 0.7F) {
            Component line1 = bold(Component.translatable("cutscene.rewritten.ending.narrator.1"));
            Component line2 = bold(Component.translatable("cutscene.rewritten.ending.narrator.2"));
            int y = h / 2 + 20;
            drawBoldBox(g, font, line1, w / 2, y, 1.25F);
            drawBoldBox(g, font, line2, w / 2, y + 18, 1.25F);
        }

        if (giftTicks > 0 && fade < 0.7F) {
            Component gift = bold(Component.translatable("cutscene.rewritten.ending.gift"));
            drawBoldBox(g, font, gift, w / 2, h / 2 + 34, 1.3F);
        }

        if (showFragment && fade < 0.55F && flashTicks <= 0) {
            // The pulse swings between 0.2 and 0.5, so alpha varies from 18 to 45. The square is a
            // fifth of the shorter screen side, sits 10 pixels above centre, and is hidden during
            // a flash.
            float pulse = 0.35F + 0.15F * Mth.sin(age * 0.15F);
            int alpha = Mth.clamp((int) (pulse * 90), 0, 90);
            int size = Math.min(w, h) / 5;
            g.fill(w / 2 - size / 2, h / 2 - size / 2 - 10,
                    w / 2 + size / 2, h / 2 + size / 2 - 10,
                    (alpha << 24) | 0x004FC3F7);
        }

        if (fade > 0.001F) {
            int alpha = Mth.clamp((int) (fade * 255), 0, 255);
            // The colour bits are zero, so this is pure black at the fade's opacity.
            g.fill(0, 0, w, h, alpha << 24);
        }

        // The skip hint receives the bar height so it can sit clear of the bars; 24 is used when
        // there is no letterbox.
        int bar = letterbox ? Math.max(18, h / 8) : 24;
        CutsceneSkipClient.renderHint(g, w, h, bar);
    }

    private static void renderCredits(GuiGraphicsExtractor g, Font font, int w, int h) {
        g.fill(0, 0, w, h, 0xFF000000);
        // Lines start 28 pixels below the screen and move up with creditsScroll. Only lines within
        // 60 pixels of the visible area are drawn.
        float y = h + 28 - creditsScroll;
        for (CreditLine line : CREDITS) {
            if (line.text.isEmpty()) {
                y += 18.0F * line.scale;
                continue;
            }
            int drawY = Math.round(y);
            if (drawY > -60 && drawY < h + 60) {
                Component text = Component.literal(line.text).withStyle(BOLD);
                drawBoldCentered(g, font, text, w / 2, drawY, line.scale);
            }
            // The step grows with scale but never drops below its base. A 1.35 line steps 18 ×
            // 1.1925 ≈ 21.5 pixels, and a 2.8 hero line steps 34 × 1.99 ≈ 67.7 pixels.
            y += (line.hero ? 34 : 18) * Math.max(1.0F, line.scale * 0.55F + 0.45F);
        }
    }

    /**
     * Bold is faked by drawing the text again one unit right and one unit down, plus a diagonal
     * copy at scale 2 and above. Offsets are in scaled units because translate and scale are
     * applied first. The push/pop pair keeps that transform from leaking to later draws.
     */
    private static void drawBoldCentered(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, float scale) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, y);
        pose.scale(scale, scale);
        int tw = font.width(text);
        g.text(font, text, -tw / 2, 0, 0xFFFFFFFF, false);
        g.text(font, text, -tw / 2 + 1, 0, 0xFFFFFFFF, false);
        g.text(font, text, -tw / 2, 1, 0xFFFFFFFF, false);
        if (scale >= 2.0F) {
            g.text(font, text, -tw / 2 + 1, 1, 0xFFFFFFFF, false);
        }
        pose.popMatrix();
    }

    private static void drawBoldBox(GuiGraphicsExtractor g, Font font, Component line, int cx, int y, float scale) {
        // The box spans the scaled text width plus 10 pixels on each side, from 5 pixels above y
        // to 12 times the scale below it.
        int tw = Math.round(font.width(line) * scale);
        int th = Math.round(12.0F * scale);
        int pad = 10;
        g.fill(cx - tw / 2 - pad, y - 5, cx + tw / 2 + pad, y + th, 0xCC000000);
        drawBoldCentered(g, font, line, cx, y, scale);
    }
}
