// Stand-in for Minecraft's ConfirmScreen: a title, a message and yes/no buttons answering a callback.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;

    private final Consumer<Boolean> callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton,
            Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    /** Escape answers "no". */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == InputConstants.KEY_ESCAPE) {
            press(false);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        graphics.centeredText(font, message, width / 2, 90, 0xFFFFFFFF);
        int y = height / 6 + 96;
        drawButton(graphics, yesButton, width / 2 - BUTTON_WIDTH - 5, y);
        drawButton(graphics, noButton, width / 2 + 5, y);
    }

    /**
     * Buttons are only painted rectangles with no mouse handling, so only Escape or press answers
     * the screen; Minecraft's ConfirmScreen adds clickable Button widgets.
     */
    private void drawButton(GuiGraphicsExtractor graphics, Component label, int x, int y) {
        graphics.fill(x, y, x + BUTTON_WIDTH, y + BUTTON_HEIGHT, 0xFF555555);
        graphics.centeredText(font, label, x + BUTTON_WIDTH / 2, y + (BUTTON_HEIGHT - 8) / 2, 0xFFFFFFFF);
    }

    // ---- Host extra (stand-in only) ----

    /** Host: clicks the yes (true) or no (false) button. */
    public void press(boolean yes) {
        callback.accept(yes);
    }
}
