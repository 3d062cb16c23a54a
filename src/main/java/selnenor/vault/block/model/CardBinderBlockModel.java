/*
 * Supplies fixed GeckoLib geometry and texture locations for the card binder, ignoring which
 * entity is passed.
 */
package selnenor.vault.block.model;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.CardBinderTileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class CardBinderBlockModel extends AnimatedGeoModel<CardBinderTileEntity> {
    @Override
    public ResourceLocation getModelLocation(CardBinderTileEntity object) {
        return VaultMod.id("geo/card_binder.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(CardBinderTileEntity object) {
        return VaultMod.id("textures/block/card_binder.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(CardBinderTileEntity animatable) {
        // No animation file location is given; null is returned for every card binder.
        return null;
    }
}
