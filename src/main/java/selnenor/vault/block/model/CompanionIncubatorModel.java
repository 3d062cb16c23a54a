/*
 * Maps a companion incubator block entity to GeckoLib resources: the geometry depends on whether
 * it holds an egg, while texture and animation are always the same precomputed locations.
 */
package selnenor.vault.block.model;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.CompanionIncubatorTileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class CompanionIncubatorModel extends AnimatedGeoModel<CompanionIncubatorTileEntity> {

    /**
     * Built once at class load and shared by every incubator, whereas the empty geometry location
     * is built anew on each call.
     */
    private static final ResourceLocation modelResource = VaultMod.id("geo/companion_incubator.geo.json");
    private static final ResourceLocation textureResource = VaultMod.id("textures/block/companion_incubator.png");
    private static final ResourceLocation animationResource = VaultMod.id("animations/companion_incubator.animation.json");


    @Override
    public ResourceLocation getModelLocation(CompanionIncubatorTileEntity object) {
        // Without an egg the empty geometry is chosen, but it is paired with the same texture and
        // animation file as the full one.
        if(!object.hasEgg()) {
            return VaultMod.id("geo/companion_incubator_empty.geo.json");
        }

        return modelResource;
    }

    @Override
    public ResourceLocation getTextureLocation(CompanionIncubatorTileEntity object) {
        return textureResource;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(CompanionIncubatorTileEntity animatable) {
        return animationResource;
    }
}
