// Stand-in for Minecraft's EntityRenderState: what is known about an entity when it is drawn.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public int id;
    public boolean isInvisible;
    public boolean isInvisibleToPlayer;
    public int outlineColor;
}
