// Stand-in for Minecraft's EvokerRenderState: render state of evokers.
package net.minecraft.client.renderer.entity.state;

public class EvokerRenderState extends EntityRenderState {
}
