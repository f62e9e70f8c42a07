/*
 * Shows full-screen credits on black, scrolling a fixed list of lines upward by 0.9 pixels per
 * tick. The screen closes after 420 ticks or when Enter, keypad Enter, Escape or Space is pressed,
 * and it does not pause the game. tick advances age and scroll, and extractRenderState lays out
 * every line from scroll on each frame. Every way out goes through closeCredits, which the closed
 * flag makes run once: it clears the screen if this one is still current, then runs the onClosed
 * callback.
 */
package com.briribex.echoes.client;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.joml.Matrix3x2fStack;

/** Scrolling credits; closes after a fixed time or on a key press. */
public final class EndingCreditsScreen extends Screen {
    private static final Style BOLD = Style.EMPTY.withBold(true);

    /**
     * scale sets both text size and line spacing; hero lines get double base spacing.
     */
    private record CreditLine(String text, float scale, boolean hero) {}

    /**
     * Entries with empty text are spacers, and their scale sets the gap height.
     */
    private static final List<CreditLine> LINES = List.of(
            new CreditLine("Ideas:", 1.2f, false),
            new CreditLine("QuietLantern", 1.45f, false),
            new CreditLine("Chat GPT", 1.45f, false),
            new CreditLine("", 1.0f, false),
            new CreditLine("Coding:", 1.2f, false),
            new CreditLine("Cursor", 1.45f, false),
            new CreditLine("", 1.0f, false),
            new CreditLine("Playtesting:", 1.2f, false),
            new CreditLine("QuietLantern", 1.45f, false),
            new CreditLine("", 1.8f, false),
            new CreditLine("THANKS FOR PLAYING!", 3.0f, true),
            new CreditLine("&", 2.4f, true),
            new CreditLine("HAPPY MODJAM", 3.0f, true),
            new CreditLine("", 1.8f, false),
            new CreditLine("Please leave a comment on the mod page", 1.15f, false),
            new CreditLine("if you want to see anything different about the mod!", 1.15f, false));

    private float scroll;
    /**
     * Counts ticks since the screen opened; init also uses it to tell a first open from a resize.
     */
    private int age;
    private final Runnable onClosed;
    /**
     * Makes closeCredits one-shot and stops tick from advancing once the credits are closed.
     */
    private boolean closed;

    /**
     * onClosed may be null; otherwise it runs once, whichever path closes the credits.
     */
    public EndingCreditsScreen(Runnable onClosed) {
        super(Component.literal("Credits"));
        this.onClosed = onClosed;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    protected void init() {
        if (age > 0) {
            return; // a resize runs init again: the credits keep rolling
        }
        scroll = 0.0F;
        age = 0;
        closed = false;
    }

    @Override
    public void tick() {
        if (closed) {
            return;
        }
        age++;
        scroll += 0.9F;
        // The screen closes on tick 421, the first tick where age exceeds 420.
        if (age > 420) {
            closeCredits();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER
                || key == InputConstants.KEY_ESCAPE || key == InputConstants.KEY_SPACE) {
            closeCredits();
            return true;
        }
        // Other keys fall through to the default Screen handling.
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Routed through closeCredits so the callback still fires when default handling closes the
        // screen.
        closeCredits();
    }

    private void closeCredits() {
        if (closed) {
            return;
        }
        closed = true;
        Minecraft mc = Minecraft.getInstance();
        // Clears only if this screen is still shown, and does so before the callback, so a screen
        // the callback opens is left in place.
        if (mc.gui.screen() == this) {
            mc.gui.setScreen(null);
        }
        if (onClosed != null) {
            onClosed.run();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xFF000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Font font = this.font;
        // Lines start 40 pixels below the bottom edge and move up with scroll: at scroll 90 on a
        // screen 240 high, the first line sits at 190.
        float y = this.height + 40 - scroll;
        for (CreditLine line : LINES) {
            if (line.text().isEmpty()) {
                y += 20.0F * line.scale();
                continue;
            }
            int drawY = Math.round(y);
            // Lines more than 80 pixels off screen are not drawn, but their height still advances
            // y, so spacing does not change.
            if (drawY > -80 && drawY < this.height + 80) {
                Component text = Component.literal(line.text()).withStyle(BOLD);
                drawBoldCentered(g, font, text, this.width / 2, drawY, line.scale());
            }
            // The step grows with scale above 1: a 1.45 name line steps 18 × 1.225 ≈ 22 pixels,
            // and a 3.0 hero line steps 36 × 2.0 = 72.
            y += (line.hero() ? 36 : 18) * Math.max(1.0f, line.scale() * 0.5f + 0.5f);
        }

        Component hint = Component.translatable("cutscene.rewritten.skip_hint");
        g.centeredText(font, hint, this.width / 2, this.height - 14, 0xFFAAAAAA);
    }

    /**
     * Draws the text three times, offset one pixel right and one pixel down, to thicken it. A
     * fourth diagonal pass is added from scale 2.2 up, which among the listed lines only the hero
     * lines reach.
     */
    private static void drawBoldCentered(GuiGraphicsExtractor g, Font font, Component text, int cx, int y, float scale) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translating before scaling keeps cx and y in screen units, while the offsets drawn
        // afterwards are scaled with the text.
        pose.translate(cx, y);
        pose.scale(scale, scale);
        int tw = font.width(text);
        g.text(font, text, -tw / 2, 0, 0xFFFFFFFF, false);
        g.text(font, text, -tw / 2 + 1, 0, 0xFFFFFFFF, false);
        g.text(font, text, -tw / 2, 1, 0xFFFFFFFF, false);
        if (scale >= 2.2F) {
            g.text(font, text, -tw / 2 + 1, 1, 0xFFFFFFFF, false);
        }
        pose.popMatrix();
    }
}
