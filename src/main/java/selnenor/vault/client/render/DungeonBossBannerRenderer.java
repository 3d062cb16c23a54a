/*
 * Draws a fixed-size textured banner floating above living entities tagged "dungeon_boss". render
 * raises it above the entity's height, a per-type config offset and an extra lift when a healthbar
 * shows. It then bobs the banner over time, turns it with the body's visual yaw and scales it down
 * before emitting one quad through drawQuad. The push in render is matched by a pop, so the
 * caller's pose stack is left as it was.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.render.healthbar.HealthbarRenderer;
import selnenor.vault.config.EntityHitboxOffsets;
import selnenor.vault.init.ModConfigs;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DungeonBossBannerRenderer {
	private static final ResourceLocation BANNER_TEXTURE = VaultMod.id("textures/entity/dungeon_boss_banner.png");

	public static void render(Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, Quaternion cameraOrientation, float partialTicks) {
		if (!(entity instanceof LivingEntity livingEntity) || !entity.m_19880_().contains("dungeon_boss")) {
			return;
		}

		// Types with no config entry fall back to an empty offset, and that offset's Y is used as
		// it is.
		double entityOffset = ModConfigs.ENTITY_HITBOX_OFFSETS.getOffset(entity.m_6095_().getRegistryName()).orElse(EntityHitboxOffsets.EntityHitboxOffset.empty()).getY();

		// Raise the banner further when the boss is showing a healthbar
		boolean hasActiveBars = HealthbarRenderer.isShowingHealthbar(livingEntity);
		double barOffset = hasActiveBars ? 0.35 : 0.0;

		// A 2-block-tall entity with a healthbar showing and a zero config offset gets 2 + 1.2 + 0
		// + 0.35 = 3.55 blocks.
		double heightAbove = entity.m_20206_() + 1.2f + entityOffset + barOffset;
		// The tick count plus partial tick keeps the bob smooth; sin(time × 0.1) × 0.05 swings
		// ±0.05 blocks over about 63 ticks.
		float time = livingEntity.f_19797_ + partialTicks;

		poseStack.m_85836_();

		// Float animation: gentle bobbing motion
		poseStack.m_85837_(0, heightAbove + Mth.m_14031_(time * 0.1f) * 0.05f, 0);

		// Rotate with the entity's visual body rotation
		poseStack.m_85845_(Vector3f.f_122225_.m_122240_(-livingEntity.m_6080_() + 180));

		// Scale
		float bannerScale = 0.045f;
		// Negative x and y scales mirror the quad on both axes; at 0.045 its 16 by 19 units come
		// to about 0.72 by 0.86 blocks.
		poseStack.m_85841_(-bannerScale, -bannerScale, bannerScale);

		// Draw banner
		float quadWidth = 8;
		float quadHeight = 8;
		VertexConsumer bannerConsumer = bufferSource.m_6299_(RenderType.m_110473_(BANNER_TEXTURE));
		// The bottom edge lies 3 units further out than the top, spanning -11 to 8, while the full
		// texture is stretched across it.
		drawQuad(
				bannerConsumer,
				poseStack.m_85850_().m_85861_(),
				poseStack.m_85850_().m_85864_(),
				-quadWidth,
				quadWidth,
				-quadHeight - 3,
				quadHeight,
				0,
				1,
				0,
				1
		);

		poseStack.m_85849_();
	}

	private static void drawQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, float x1, float x2, float y1, float y2, float u1, float u2, float v1, float v2) {
		// Every vertex is white, opaque, without overlay, at full brightness (packed light
		// 15728880), at z 0.02 and with a normal facing -z.
		consumer.m_85982_(pose, x1, y1, 0.02f).m_85950_(1f, 1f, 1f, 1f).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_85977_(normal, 0f, 0f, -1f).m_5752_();
		consumer.m_85982_(pose, x1, y2, 0.02f).m_85950_(1f, 1f, 1f, 1f).m_7421_(u1, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_85977_(normal, 0f, 0f, -1f).m_5752_();
		consumer.m_85982_(pose, x2, y2, 0.02f).m_85950_(1f, 1f, 1f, 1f).m_7421_(u2, v2).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_85977_(normal, 0f, 0f, -1f).m_5752_();
		consumer.m_85982_(pose, x2, y1, 0.02f).m_85950_(1f, 1f, 1f, 1f).m_7421_(u2, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_85977_(normal, 0f, 0f, -1f).m_5752_();
	}
}
