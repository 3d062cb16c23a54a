// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.entity.GoatRenderer (only what the mod uses).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.GoatModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.goat.Goat;

public class GoatRenderer extends MobRenderer<Goat, GoatModel<Goat>> {
    private static final ResourceLocation GOAT_LOCATION = new ResourceLocation("textures/entity/goat/goat.png");

    public GoatRenderer(EntityRendererProvider.Context context) {
        super(context, new GoatModel<>(context.m_174023_(ModelLayers.f_171183_)), 0.7F);
    }

    @Override
    public ResourceLocation m_5478_(Goat entity) {
        return GOAT_LOCATION;
    }
}
