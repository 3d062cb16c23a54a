package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Quaternion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the mod's marks over a living entity right after its model: champion badges, dungeon-boss banners, the
 * glacial shatter column, stuck iskallium crystals and a greed keyholder's key. Each mark checks its own entity.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class MobOverlays {

    private MobOverlays() {
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Post<?, ?> event) {
        LivingEntity entity = event.getEntity();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        float partialTicks = event.getPartialTick();
        Quaternion camera = Minecraft.m_91087_().m_91290_().m_114470_();
        ChampionRenderer.render(entity, poseStack, buffers, camera, partialTicks);
        DungeonBossBannerRenderer.render(entity, poseStack, buffers, camera, partialTicks);
        GlacialShatterIndicatorRenderer.render(entity, poseStack, buffers, camera);
        IskalliumCrystalRenderer.render(entity, poseStack, buffers, event.getPackedLight(), partialTicks);
        GreedKeyholderRenderer.render(entity, poseStack, buffers, partialTicks);
    }
}
