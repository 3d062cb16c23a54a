/*
 * Chooses the GeckoLib geometry, texture and animation files for each goblin from the GoblinType
 * it reports. Whenever that type is null, FRUIT's files are used instead. Each of the three
 * lookups reads the type on its own.
 */
package selnenor.vault.entity.model;

import selnenor.vault.entity.entity.DragonTreasureGoblinEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class DragonTreasureGoblinModel extends AnimatedGeoModel<DragonTreasureGoblinEntity> {

    @Override
    public ResourceLocation getModelLocation(DragonTreasureGoblinEntity object) {
        DragonTreasureGoblinEntity.GoblinType type = object.getGoblinType();
        // When the type is null, this falls back to FRUIT so that a file location is still
        // returned.
        if (type == null) {
            return DragonTreasureGoblinEntity.GoblinType.FRUIT.getModelLocation();
        }
        return type.getModelLocation();
    }

    @Override
    public ResourceLocation getTextureLocation(DragonTreasureGoblinEntity object) {
        DragonTreasureGoblinEntity.GoblinType type = object.getGoblinType();
        // Uses the same null fallback as the geometry lookup.
        if (type == null) {
            return DragonTreasureGoblinEntity.GoblinType.FRUIT.getTextureLocation();
        }
        return type.getTextureLocation();
    }

    @Override
    public ResourceLocation getAnimationFileLocation(DragonTreasureGoblinEntity animatable) {
        DragonTreasureGoblinEntity.GoblinType type = animatable.getGoblinType();
        // The same null fallback applies here, so all three files come from FRUIT together.
        if (type == null) {
            return DragonTreasureGoblinEntity.GoblinType.FRUIT.getAnimationLocation();
        }
        return type.getAnimationLocation();
    }
}
