// Stand-in for Minecraft's GuiGraphicsExtractor: records drawn text, fills and textures as lines instead of drawing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public final class GuiGraphicsExtractor {
    private static final int LINE_HEIGHT = 9;
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> lines = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Later draws go above earlier ones; recording keeps draw order, so nothing else to do. */
    public void nextStratum() {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        if (!onScreen(a.x, a.y, b.x, b.y)) {
            return;
        }
        lines.add(String.format("fill %d,%d to %d,%d #%08X", Math.round(a.x), Math.round(a.y),
                Math.round(b.x), Math.round(b.y), color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        float scale = pose.m00();
        if (!onScreen(at.x, at.y, at.x + font.width(text) * scale, at.y + LINE_HEIGHT * scale)) {
            return;
        }
        lines.add(String.format("text \"%s\" at %d,%d #%08X%s", text.getString(), Math.round(at.x), Math.round(at.y),
                color, scale == 1.0F ? "" : String.format(" scale %.2f", scale)));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int textureWidth, int textureHeight) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        if (!onScreen(at.x, at.y, at.x + w, at.y + h)) {
            return;
        }
        lines.add(String.format("blit %s at %d,%d size %dx%d", texture, Math.round(at.x), Math.round(at.y), w, h));
    }

    /** Whatever lies wholly outside the screen is not seen, so it is not recorded. */
    private boolean onScreen(float x1, float y1, float x2, float y2) {
        return Math.max(x1, x2) > 0 && Math.min(x1, x2) < width && Math.max(y1, y2) > 0 && Math.min(y1, y2) < height;
    }

    // ---- Host extras (stand-in only) ----

    /** Host: records a line for something drawn outside the GUI (e.g. an avatar in the world). */
    public void record(String line) {
        lines.add(line);
    }

    /** Host: everything drawn so far, in draw order. */
    public List<String> lines() {
        return lines;
    }
}
