/*
 * Supplies GeckoLib with the geometry, texture and animation for horde entities. All instances
 * share one geometry file and one animation file. The texture is picked from the entity's exact
 * runtime class, so each of the six tier classes gets its own image.
 */
package selnenor.vault.entity.model.plastic;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.plastic.PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier0PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier1PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier2PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier3PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier4PlasticHordeEntity;
import selnenor.vault.entity.entity.plastic.Tier5PlasticHordeEntity;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib3.model.AnimatedGeoModel;

public class PlasticHordeModel
    extends AnimatedGeoModel<PlasticHordeEntity> {
    private static final ResourceLocation GEO = VaultMod.id("geo/plastic_horde.geo.json");
    private static final ResourceLocation ANIMATION = VaultMod.id("animations/plastic_horde.animation.json");
    /**
     * Map.of builds an immutable map and rejects duplicate keys when the class loads. Lookups
     * compare exact classes, so a subclass of a tier class does not inherit that tier's texture.
     */
    private static final Map<Class<? extends PlasticHordeEntity>, ResourceLocation> TEXTURES = Map.of(Tier0PlasticHordeEntity.class, VaultMod.id("textures/entity/plastic/horde/horde_t0.png"), Tier1PlasticHordeEntity.class, VaultMod.id("textures/entity/plastic/horde/horde_t1.png"), Tier2PlasticHordeEntity.class, VaultMod.id("textures/entity/plastic/horde/horde_t2.png"), Tier3PlasticHordeEntity.class, VaultMod.id("textures/entity/plastic/horde/horde_t3.png"), Tier4PlasticHordeEntity.class, VaultMod.id("textures/entity/plastic/horde/horde_t4.png"), Tier5PlasticHordeEntity.class, VaultMod.id("textures/entity/plastic/horde/horde_t5.png"));
    private static final ResourceLocation FALLBACK_TEXTURE = VaultMod.id("textures/entity/plastic/horde/horde_t0.png");

    public ResourceLocation getModelLocation(PlasticHordeEntity object) {
        return GEO;
    }

    public ResourceLocation getTextureLocation(PlasticHordeEntity object) {
        // Any class absent from the map, such as PlasticHordeEntity itself, falls back to the tier
        // 0 image.
        return TEXTURES.getOrDefault(object.getClass(), FALLBACK_TEXTURE);
    }

    public ResourceLocation getAnimationFileLocation(PlasticHordeEntity animatable) {
        return ANIMATION;
    }
}
