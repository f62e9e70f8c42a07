// Stand-in for Minecraft's EvokerRenderer: only the members this mod calls or overrides.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EvokerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.illager.SpellcasterIllager;

public class EvokerRenderer<T extends SpellcasterIllager> extends EntityRenderer<T, EvokerRenderState> {
    private static final Identifier EVOKER_TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/illager/evoker.png");

    /**
     * Builds no illager model or held-item layer, unlike Minecraft's.
     */
    public EvokerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public Identifier getTextureLocation(EvokerRenderState state) {
        return EVOKER_TEXTURE;
    }
}
