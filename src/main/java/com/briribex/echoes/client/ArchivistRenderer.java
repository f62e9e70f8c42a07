/*
 * Draws the archivist using the rendering inherited from EvokerRenderer and replaces only the
 * texture lookup with one fixed image; the class loads only on the client.
 */
package com.briribex.echoes.client;

import com.briribex.echoes.entity.ArchivistEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EvokerRenderer;
import net.minecraft.client.renderer.entity.state.EvokerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ArchivistRenderer extends EvokerRenderer<ArchivistEntity> {
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("rewritten", "textures/entity/archivist.png");

    public ArchivistRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The render state is ignored, so every archivist and pose uses the same texture.
     */
    @Override
    public Identifier getTextureLocation(EvokerRenderState state) {
        return TEXTURE;
    }
}
