/*
 * Gives GeckoLib fixed geometry and animation file locations for KnightEntity, and chooses one of
 * four textures from the entity's knight type.
 */
package selnenor.vault.entity.model;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.boss.KnightEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class KnightModel  extends AnimatedGeoModel<KnightEntity> {
    private static final ResourceLocation MODEL = VaultMod.id("geo/knight.geo.json");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/knight.animation.json");
    /**
     * Order matters: the knight type is used directly as an index, and index 0 also serves as the
     * fallback.
     */
    private static final ResourceLocation[] TEXTURES = {
            VaultMod.id("textures/entity/knight.png"),
            VaultMod.id("textures/entity/knight_tenos.png"),
            VaultMod.id("textures/entity/knight_velara.png"),
            VaultMod.id("textures/entity/knight_wendar.png")
    };

    @Override
    public ResourceLocation getModelLocation(KnightEntity object) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureLocation(KnightEntity object) {
        // Types below 0 or at 4 and above fall back to the first texture instead of throwing. For
        // example, type 2 selects knight_velara.png and type 7 selects knight.png.
        int type = object.getKnightType();
        if (type < 0 || type >= TEXTURES.length) {
            return TEXTURES[0];
        }
        return TEXTURES[type];
    }

    @Override
    public ResourceLocation getAnimationFileLocation(KnightEntity animatable) {
        return ANIMATION;
    }
}
