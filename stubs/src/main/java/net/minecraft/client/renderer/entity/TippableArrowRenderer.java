// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.TippableArrowRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.Arrow;

public class TippableArrowRenderer extends ArrowRenderer<Arrow> {
    public static final ResourceLocation f_116133_ = new ResourceLocation("textures/entity/projectiles/arrow.png");

    public TippableArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(Arrow arrow) {
        // Vanilla returns the tipped texture when the arrow has a color.
        return f_116133_;
    }
}
