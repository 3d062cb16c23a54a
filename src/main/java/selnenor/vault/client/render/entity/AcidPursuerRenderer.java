/*
 * Draws AcidPursuerEntity through GeckoLib using an AcidPursuerModel. The two Entity-typed
 * overloads cast their argument to AcidPursuerEntity and forward to the typed texture and render
 * methods, so passing any other entity type raises ClassCastException.
 */
package selnenor.vault.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.AcidPursuerEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib3.renderers.geo.GeoEntityRenderer;

public class AcidPursuerRenderer extends GeoEntityRenderer<AcidPursuerEntity> 
{
    public AcidPursuerRenderer(EntityRendererProvider.Context renderManager) 
    {
        super(renderManager, new AcidPursuerModel());
        // Sets the inherited f_114477_ to 0.5. This must follow the super call, because that call
        // initialises the base renderer.
        this.f_114477_ = 0.5f;
    }

    @Override
    public ResourceLocation getTextureLocation(AcidPursuerEntity animatable) 
    {
        // Same path as AcidPursuerModel.getTextureLocation. Change both together so the renderer
        // and the model stay in step.
        ResourceLocation location = VaultMod.id("textures/entity/greed/acid_pursuer.png");
        return location;
    }

    @Override
    public void render(AcidPursuerEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) 
    {
        // Passes straight through to GeoEntityRenderer.render and adds no drawing of its own.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public ResourceLocation m_5478_(Entity entity) 
    {
        return getTextureLocation((AcidPursuerEntity) entity);
    }

    @Override
    public void m_7392_(Entity entity, float entityYaw, float partialTick, PoseStack stack, MultiBufferSource source, int packedLight) 
    {
        render((AcidPursuerEntity) entity, entityYaw, partialTick, stack, source, packedLight);
    }
}
