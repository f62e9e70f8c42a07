// Stand-in for the layered HUD drawing list: named layers drawn in the order they were added.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.resources.Identifier;

public final class LayeredDraw {
    private final Map<Identifier, Layer> layers = new LinkedHashMap<>();

    public LayeredDraw add(Identifier id, Layer layer) {
        layers.put(id, layer);
        return this;
    }

    // ---- Host extras (stand-in only) ----

    public void clear() {
        layers.clear();
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layer layer : layers.values()) {
            layer.render(graphics, deltaTracker);
        }
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
    }
}
