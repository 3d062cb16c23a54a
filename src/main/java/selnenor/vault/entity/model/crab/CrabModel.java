/*
 * Supplies the crab's GeckoLib model on the client. Three getters return fixed paths for the
 * crab's geometry, texture and animation files. setLivingAnimations runs the library's animation
 * step, then aims the head bone at the entity's look angles and hides the shell bone when the crab
 * has no shell.
 */
package selnenor.vault.entity.model.crab;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.CrabEntity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib3.core.event.predicate.AnimationEvent;
import software.bernie.geckolib3.core.processor.IBone;
import software.bernie.geckolib3.model.AnimatedGeoModel;
import software.bernie.geckolib3.model.provider.data.EntityModelData;

@OnlyIn(Dist.CLIENT)
public class CrabModel extends AnimatedGeoModel<CrabEntity> {
    @Override
    public ResourceLocation getModelLocation(CrabEntity crabEntity) {
        return VaultMod.id("geo/crab.geo.json");
    }

    @Override
    public ResourceLocation getTextureLocation(CrabEntity crabEntity) {
        return VaultMod.id("textures/entity/crab.png");
    }

    @Override
    public ResourceLocation getAnimationFileLocation(CrabEntity crabEntity) {
        return VaultMod.id("animations/crab.animation.json");
    }

    @Override
    public void setLivingAnimations(CrabEntity animatable, Integer instanceId, AnimationEvent animationEvent) {
        // super runs before the null check, so it receives every event, including null; only the
        // head and shell changes are skipped when the event is null.
        super.setLivingAnimations(animatable, instanceId, animationEvent);

        if (animationEvent == null) return;

        // The event must carry at least one EntityModelData, because get(0) is read without a size
        // check. Its angles are in degrees and are scaled by pi/180 below.
        List<EntityModelData> extraDataOfType = animationEvent.getExtraDataOfType(EntityModelData.class);

        IBone head = this.getAnimationProcessor().getBone("head");
        head.setRotationX(extraDataOfType.get(0).headPitch * 0.017453292F);
        head.setRotationY(extraDataOfType.get(0).netHeadYaw * 0.017453292F);

        IBone shell = this.getAnimationProcessor().getBone("shell");
        shell.setHidden(!animatable.hasShell());
    }
}
