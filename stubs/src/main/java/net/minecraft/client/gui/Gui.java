// Stand-in for Minecraft's Gui: the open screen, the vanilla HUD switch and the HUD layers added by mods.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    private final Minecraft minecraft;
    private final LayeredDraw layers = new LayeredDraw();
    private Screen screen;
    public final Hud hud = new Hud();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        Screen previous = screen;
        screen = next;
        if (next == null) {
            if (previous != null) {
                host.Console.out("screen", "close");
            }
            return;
        }
        next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        host.Console.out("screen", "open " + next.getClass().getSimpleName() + " " + next.getTitle().getString());
    }

    // ---- Host extras (stand-in only) ----

    /** Host: the layers mods add through AddGuiOverlayLayersEvent. */
    public LayeredDraw layers() {
        return layers;
    }

    /** Host: mod HUD layers, then the open screen (background first). Vanilla HUD elements are not drawn. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        layers.render(graphics, deltaTracker);
        if (screen != null) {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            screen.extractBackground(graphics, -1, -1, partialTick);
            screen.extractRenderState(graphics, -1, -1, partialTick);
        }
    }

    /** Stand-in for the HUD visibility switch (F1). */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
