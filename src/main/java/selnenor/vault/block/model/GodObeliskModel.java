/*
 * Resolves an obelisk's geometry, texture and animation from its god type, placing the string from
 * the VaultGod's m_7912_ into each path, so one folder holds a set of three files per god.
 */
package selnenor.vault.block.model;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.GodObeliskBlockEntity;
import selnenor.vault.core.vault.influence.VaultGod;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class GodObeliskModel extends AnimatedGeoModel<GodObeliskBlockEntity> {

    @Override
    public ResourceLocation getModelLocation(GodObeliskBlockEntity object) {
        VaultGod god = object.getGodType();
        // If m_7912_ returned "x", this would load geo/god_obelisk/x.geo.json; the god type is
        // read again on every call, with no caching.
        return VaultMod.id("geo/god_obelisk/" + god.m_7912_() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(GodObeliskBlockEntity object) {
        VaultGod god = object.getGodType();
        return VaultMod.id("textures/block/god_obelisk/" + god.m_7912_() + ".png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(GodObeliskBlockEntity animatable) {
        VaultGod god = animatable.getGodType();
        return VaultMod.id("animations/god_obelisk/" + god.m_7912_() + ".animation.json");
    }
}
