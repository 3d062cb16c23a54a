/*
 * Supplies the GeckoLib geometry, texture and animation resource paths for AcidPursuerEntity. Each
 * getter ignores its argument and returns a fixed location, so every instance shares one model,
 * one skin and one animation set.
 */
package selnenor.vault.client.render.entity;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.AcidPursuerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class AcidPursuerModel extends AnimatedGeoModel<AcidPursuerEntity> 
{
    @Override
    public ResourceLocation getModelLocation(AcidPursuerEntity object) 
    {
        return new ResourceLocation("the_vault", "geo/acid_pursuer.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(AcidPursuerEntity object) 
    {
        return VaultMod.id("textures/entity/greed/acid_pursuer.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(AcidPursuerEntity animatable) 
    {
        return VaultMod.id("animations/acid_pursuer.animation.json");
    }
}
