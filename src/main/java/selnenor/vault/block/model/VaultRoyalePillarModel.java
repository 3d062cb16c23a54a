/*
 * Gives every royale pillar the same geometry and texture, both resolved once into static fields,
 * and never reads the entity argument.
 */
package selnenor.vault.block.model;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.VaultRoyalePillarTileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class VaultRoyalePillarModel extends AnimatedGeoModel<VaultRoyalePillarTileEntity> {

    /**
     * These resource file names differ from the class name, so renaming the resources means
     * editing these paths.
     */
    private static final ResourceLocation MODEL = VaultMod.id("geo/skeleton_gladiator_throne.geo.json");
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/block/skeleton_gladiator_skullpile.png");

    @Override
    public ResourceLocation getModelLocation(VaultRoyalePillarTileEntity object) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureLocation(VaultRoyalePillarTileEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationFileLocation(VaultRoyalePillarTileEntity animatable) {
        // No animation location is supplied; null is returned for every pillar.
        return null;
    }
}
