/*
 * Runs the client side of the opening cutscene from server cues. handleCue turns each OpeningCue
 * into timers and flags held in static fields. onClientTick counts those timers down after each
 * client tick while the cutscene is active. The overlay layer, camera-angle hook and movement hook
 * read the same state every frame. start resets the state and hides the HUD, and end clears it and
 * puts the HUD back as it was found. The overlay listener is attached when the class initializes,
 * while the other three listeners are attached only when register runs.
 */
package com.briribex.echoes.client;

import com.briribex.echoes.cutscene.OpeningCue;
import com.briribex.echoes.entity.ArchivistEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector3fc;

/**
 * Client-side presentation for the opening cutscene: camera shake, letterbox,
 * fades, event text, Chronicle hand movement, and movement lockout.
 */
public final class OpeningCutsceneClient {

    private static final Identifier LAYER_ID =
            Identifier.fromNamespaceAndPath("rewritten", "opening_cutscene");
    private static final Identifier CHRONICLE_HELD =
            Identifier.fromNamespaceAndPath("rewritten", "textures/gui/cutscene/chronicle_held.png");

    private static boolean active;
    private static boolean letterbox;
    private static int age;
    /**
     * Remaining shake ticks; the shake strength in onCamera shrinks in step with this as it counts
     * down.
     */
    private static int shakeTicks;
    private static int shakeIntensity;
    private static int flashTicks;
    private static Component flashText = Component.empty();
    private static int dialogueTicks;
    private static boolean showHeldChronicle;
    /**
     * Black-overlay opacity from 0 to 1. Once fading is set it climbs 0.025 per tick, so it is
     * fully black after 40 ticks.
     */
    private static float fade;
    private static boolean fading;
    /**
     * Set by the static initializer, so by the time register can run its own overlay registration
     * branch is skipped.
     */
    private static boolean layerHooked;

    /**
     * hidGui records that this class toggled the HUD, and prevHideGui holds the hidden state found
     * before that toggle.
     */
    private static boolean hidGui;
    private static boolean prevHideGui;

    static {
        AddGuiOverlayLayersEvent.BUS.addListener(OpeningCutsceneClient::onAddLayers);
        layerHooked = true;
    }

    private OpeningCutsceneClient() {}

    public static void register() {
        if (!layerHooked) {
            AddGuiOverlayLayersEvent.BUS.addListener(OpeningCutsceneClient::onAddLayers);
            layerHooked = true;
        }
        MovementInputUpdateEvent.BUS.addListener(OpeningCutsceneClient::onMovement);
        ViewportEvent.ComputeCameraAngles.BUS.addListener(OpeningCutsceneClient::onCamera);
        TickEvent.ClientTickEvent.Post.BUS.addListener(OpeningCutsceneClient::onClientTick);
    }

    /**
     * shakeIntensity is not reset here, but onCamera reads it only while shakeTicks is positive,
     * and shakeTicks is reset.
     */
    public static void start() {
        active = true;
        letterbox = true;
        age = 0;
        shakeTicks = 0;
        flashTicks = 0;
        dialogueTicks = 0;
        showHeldChronicle = false;
        fade = 0f;
        fading = false;
        flashText = Component.empty();
        hideHud(true);
    }

    public static void end() {
        active = false;
        letterbox = false;
        fade = 0f;
        fading = false;
        flashTicks = 0;
        dialogueTicks = 0;
        shakeTicks = 0;
        showHeldChronicle = false;
        hideHud(false);
    }

    /**
     * Repeat calls do nothing while hidGui already matches the request. If the GUI or HUD is
     * missing, hidGui is left unchanged, so a later restore will not toggle.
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
            // Toggles only if the current state differs from the saved one, so a HUD the player
            // had already hidden stays hidden.
            if (mc.gui.hud.isHidden() != prevHideGui) {
                mc.gui.hud.toggle();
            }
            hidGui = false;
        }
    }

    public static void handleCue(OpeningCue cue, int data) {
        // Any cue except LETTERBOX starts an inactive cutscene before the cue is applied. A
        // LETTERBOX cue alone only sets the flag, which render ignores until the cutscene is
        // active.
        if (!active && cue != OpeningCue.LETTERBOX) {
            start();
        }
        switch (cue) {
            case LETTERBOX -> letterbox = true;
            case SHAKE -> {
                // For example, data 2 gives 40 ticks at intensity 2, and data 0 gives 20 ticks at
                // intensity 1.
                shakeTicks = 20 + data * 10;
                shakeIntensity = Math.max(1, data);
            }
            case FLASH_VILLAGE -> flash(Component.translatable("cutscene.rewritten.opening.flash.village"));
            case FLASH_HOUSE -> flash(Component.translatable("cutscene.rewritten.opening.flash.house"));
            case FLASH_FOREST -> flash(Component.translatable("cutscene.rewritten.opening.flash.forest"));
            case FLASH_MINE -> flash(Component.translatable("cutscene.rewritten.opening.flash.mine"));
            case FLASH_CROPS -> flash(Component.translatable("cutscene.rewritten.opening.flash.crops"));
            case DIALOGUE -> dialogueTicks = 100;
            case HOLD_CHRONICLE -> showHeldChronicle = true;
            case FADE -> fading = true;
        }
    }

    private static void flash(Component text) {
        flashText = text;
        // render fades the flash over these 12 ticks, so this constant must match the divisor
        // there.
        flashTicks = 12;
    }

    public static boolean isActive() {
        return active;
    }

    private static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        if (!active) {
            return;
        }
        // age drives the shake oscillation phases in onCamera.
        age++;
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (dialogueTicks > 0) {
            dialogueTicks--;
        }
        if (fading) {
            fade = Math.min(1f, fade + 0.025f);
        }
    }

    private static void onMovement(MovementInputUpdateEvent event) {
        if (!active) {
            return;
        }
        // Clears the movement vector and key presses on every input update, so the player stays in
        // place for the whole cutscene.
        event.getInput().moveVector = Vec2.ZERO;
        event.getInput().keyPresses = Input.EMPTY;
    }

    private static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        if (!active || shakeTicks <= 0) {
            return;
        }
        // Strength decays linearly: with data 2, shakeTicks starts at 40, giving 2*40/20 = 4, and
        // falls to 0.1 on the last tick. Yaw, pitch and roll use different rates so they do not
        // move in step.
        float intensity = shakeIntensity * (shakeTicks / 20f);
        float yawJitter = (float) (Math.sin(age * 1.7) * intensity * 0.8);
        float pitchJitter = (float) (Math.cos(age * 2.1) * intensity * 0.5);
        event.setYaw(event.getYaw() + yawJitter);
        event.setPitch(event.getPitch() + pitchJitter);
        // Roll is replaced rather than added to, unlike yaw and pitch.
        event.setRoll((float) (Math.sin(age * 2.4) * intensity * 0.35));
    }

    private static void onAddLayers(AddGuiOverlayLayersEvent event) {
        event.getLayeredDraw().add(LAYER_ID, OpeningCutsceneClient::render);
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker dt) {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        int w = g.guiWidth();
        int h = g.guiHeight();
        Font font = mc.font;
        g.nextStratum();

        if (letterbox) {
            // Each bar is an eighth of the screen height but at least 18 px; for example, h = 240
            // gives 30.
            int bar = Math.max(18, h / 8);
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, h - bar, w, h, 0xFF000000);
        }

        if (flashTicks > 0) {
            float a = flashTicks / 12f;
            // Opacity scales with the remaining flash ticks: 12 ticks gives 210 and 6 ticks gives
            // 105. The tint colour fills the low 24 bits.
            int alpha = Mth.clamp((int) (a * 210), 0, 210);
            g.fill(0, 0, w, h, (alpha << 24) | 0x00E8F0FF);
            if (!flashText.getString().isEmpty()) {
                g.centeredText(font, flashText, w / 2, h / 2 - 4, 0xFFFFFFFF);
            }
        }

        // The Chronicle and dialogue drop out before the fade reaches full black, at 0.90 and 0.85
        // respectively.
        if (showHeldChronicle && fade < 0.90f) {
            drawHeldChronicle(g, mc, w, h, dt);
        }

        if (dialogueTicks > 0 && fade < 0.85f) {
            Component line = Component.translatable("cutscene.rewritten.opening.line");
            int textY = h / 2 + 12;
            int tw = font.width(line);
            int pad = 6;
            // The backing box spans the text width plus 6 px on each side and runs from 4 px above
            // the text to 12 px below it.
            g.fill(w / 2 - tw / 2 - pad, textY - 4, w / 2 + tw / 2 + pad, textY + 12, 0xAA000000);
            g.centeredText(font, line, w / 2, textY, 0xFFFFFFFF);
        }

        if (fade > 0.001f) {
            // For example, fade 0.5 gives alpha 127 over black.
            int alpha = Mth.clamp((int) (fade * 255), 0, 255);
            g.fill(0, 0, w, h, alpha << 24);
        }

        // The skip hint is placed against the letterbox bar height, or 24 px when there is no
        // letterbox.
        int bar = letterbox ? Math.max(18, h / 8) : 24;
        CutsceneSkipClient.renderHint(g, w, h, bar);
    }

    private static void drawHeldChronicle(GuiGraphicsExtractor g, Minecraft mc, int w, int h, DeltaTracker dt) {
        if (mc.level == null) {
            return;
        }
        // Uses the first living ArchivistEntity in the render list. If there is none, nothing is
        // drawn.
        ArchivistEntity archivist = null;
        for (var e : mc.level.entitiesForRendering()) {
            if (e instanceof ArchivistEntity a && a.isAlive()) {
                archivist = a;
                break;
            }
        }
        if (archivist == null) {
            return;
        }

        // Interpolating between the previous and current positions with the partial tick keeps the
        // texture from stepping once per tick.
        float pt = dt.getGameTimeDeltaPartialTick(false);
        Camera cam = mc.gameRenderer.mainCamera();
        double ax = Mth.lerp(pt, archivist.xo, archivist.getX());
        double ay = Mth.lerp(pt, archivist.yo, archivist.getY());
        double az = Mth.lerp(pt, archivist.zo, archivist.getZ());
        // While the entity is casting, the hold point is raised and pulled farther toward the
        // camera.
        double holdY = archivist.isCastingSpell() ? 1.45 : 1.05;
        Vec3 chest = new Vec3(ax, ay + holdY, az);
        Vec3 camPos = cam.position();
        Vec3 towardCam = camPos.subtract(chest);
        double len = towardCam.length();
        if (len < 0.001) {
            return;
        }
        double toward = archivist.isCastingSpell() ? 0.72 : 0.55;
        // Dividing by len normalizes the direction, so the point moves a fixed 0.55 or 0.72 blocks
        // toward the camera whatever the distance.
        Vec3 hold = chest.add(towardCam.scale(toward / len));
        int[] screen = worldToScreen(hold, cam, w, h);
        if (screen == null) {
            return;
        }

        // For example, h = 240 gives 34, clamped up to 40. The whole 64x64 texture is scaled into
        // the square.
        int size = Mth.clamp(h / 7, 40, 72);
        int x = screen[0] - size / 2;
        int y = screen[1] - size / 2 + 4;
        g.blit(RenderPipelines.GUI_TEXTURED, CHRONICLE_HELD, x, y, 0f, 0f, size, size, 64, 64);
    }

    /**
     * Projects a world point by taking dot products with the camera's forward, left and up axes,
     * using a fixed focal length of 0.85 × GUI height rather than the game's field of view.
     * Returns null for points behind or very near the camera, and for points more than one screen
     * width or height past the edges.
     */
    private static int[] worldToScreen(Vec3 world, Camera cam, int guiW, int guiH) {
        Vec3 rel = world.subtract(cam.position());
        Vector3fc forward = cam.forwardVector();
        Vector3fc up = cam.upVector();
        Vector3fc left = cam.leftVector();

        double depth = rel.x * forward.x() + rel.y * forward.y() + rel.z * forward.z();
        if (depth < 0.2) {
            return null;
        }
        double x = rel.x * left.x() + rel.y * left.y() + rel.z * left.z();
        double y = rel.x * up.x() + rel.y * up.y() + rel.z * up.z();
        double focal = guiH * 0.85;
        // Subtracting the left-axis offset places points on the camera's left at smaller x, and
        // the up offset is subtracted because screen y grows downward.
        int sx = (int) (guiW * 0.5 - (x / depth) * focal);
        int sy = (int) (guiH * 0.5 - (y / depth) * focal);
        if (sx < -guiW || sx > guiW * 2 || sy < -guiH || sy > guiH * 2) {
            return null;
        }
        return new int[]{sx, sy};
    }
}
