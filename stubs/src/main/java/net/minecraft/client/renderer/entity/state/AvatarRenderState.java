// Stand-in for Minecraft's AvatarRenderState: render state of players and mannequins.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends EntityRenderState {
}
