/*
 * Picks the globe's geometry and texture from its VaultGlobeType, placing the type's m_7912_
 * string into per-type folder paths, while every type shares one animation file.
 */
package selnenor.vault.block.model;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultGlobeBlock;
import selnenor.vault.block.entity.VaultGlobeBlockEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class VaultGlobeModel extends AnimatedGeoModel<VaultGlobeBlockEntity> {

    @Override
    public ResourceLocation getModelLocation(VaultGlobeBlockEntity object) {
        VaultGlobeBlock.VaultGlobeType type = object.getBlockType();
        return VaultMod.id("geo/vault_globe/" + type.m_7912_() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(VaultGlobeBlockEntity object) {
        VaultGlobeBlock.VaultGlobeType type = object.getBlockType();
        return VaultMod.id("textures/block/vault_globe/" + type.m_7912_() + ".png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(VaultGlobeBlockEntity animatable) {
        // Unlike geometry and texture, this location does not depend on the globe type, so all
        // globes name the same animation file.
        return VaultMod.id("animations/vault_globe.animation.json");
    }
}
