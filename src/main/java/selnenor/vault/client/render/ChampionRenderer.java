/*
 * Draws champion visuals above living entities, facing the camera. A champion gets a badge, plus a
 * smaller marker to its side when its aura also buffs itself and is shown. A mob buffed by a
 * champion gets that champion's marker, bobbing above its head. Both positions start from
 * headroomAbove, which makes room for the health bar and per-entity hitbox offsets. Sizes are
 * given in texture pixels and turned into blocks by PIXEL_SCALE.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;
import com.mojang.math.Quaternion;

import selnenor.vault.client.particles.ChampionAuraLook;
import selnenor.vault.client.render.champion.ChampionBadgeTextures;
import selnenor.vault.client.render.champion.ClientChampionAuras;
import selnenor.vault.client.render.healthbar.HealthbarRenderer;
import selnenor.vault.config.EntityHitboxOffsets;
import selnenor.vault.entity.champion.ChampionAura;
import selnenor.vault.entity.champion.ChampionLogic;
import selnenor.vault.init.ModConfigs;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class ChampionRenderer {

    /**
     * Ten pixels at 0.025 blocks per pixel makes a badge 0.5 blocks wide.
     */
    private static final float BADGE_HALF_SIZE = 10.0F;
    private static final float PIXEL_SCALE = 0.025F;
    private static final double BADGE_HEIGHT_ABOVE_HEAD = 0.5D;
    private static final double HEALTHBAR_ROOM = 0.3D;

    private static final double MARKER_HEIGHT_ABOVE_HEAD = 0.55D;
    private static final float MARKER_BOB_SPEED = 0.15F;

    private static final float SELF_MARKER_SCALE = 0.8F;
    private static final float SELF_MARKER_SHARE_OF_BADGE_TO_THE_SIDE = 0.62F;
    private static final float SELF_MARKER_RISE = 6.0F;

    /**
     * A fixed depth for every quad, so each one lies in one plane once it faces the camera.
     */
    private static final float BADGE_DEPTH = 0.01F;

    /**
     * One entity can get both a badge and a buffed marker in the same pass.
     */
    public static void render(Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, Quaternion cameraOrientation, float partialTicks) {
        if (!(entity instanceof LivingEntity livingEntity)) return;

        if (ChampionLogic.isChampion(livingEntity))
            renderBadge(livingEntity, poseStack, bufferSource, cameraOrientation);

        ClientChampionAuras.ChampionState buffingChampion = ClientChampionAuras.buffingChampionOf(livingEntity);
        if (buffingChampion != null && buffingChampion.getAura() != null)
            renderBuffedMarker(livingEntity, buffingChampion, poseStack, bufferSource, cameraOrientation, partialTicks);
    }

    public static double headroomAbove(LivingEntity entity) {
        double customHitboxY = ModConfigs.ENTITY_HITBOX_OFFSETS.getOffset(entity.m_6095_().getRegistryName())
                .orElse(EntityHitboxOffsets.EntityHitboxOffset.empty())
                .getY();

        // Example: a 1.8-tall mob that shows a health bar and has an offset Y of 0 gives 1.8 + 0.3
        // = 2.1 blocks.
        return entity.m_20206_() + (HealthbarRenderer.isShowingHealthbar(entity) ? HEALTHBAR_ROOM : 0.0D) + customHitboxY;
    }

    private static void renderBadge(LivingEntity champion, PoseStack poseStack, MultiBufferSource bufferSource, Quaternion cameraOrientation) {
        ClientChampionAuras.ChampionState state = ClientChampionAuras.stateOf(champion);
        // A champion with no client state gets the plain badge. A state whose texture is empty
        // draws nothing.
        Optional<ChampionBadgeTextures.ChampionTexture> badge = state == null
                ? ChampionBadgeTextures.plainBadge()
                : state.badgeTexture();

        if (badge.isEmpty()) return;

        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, headroomAbove(champion) + BADGE_HEIGHT_ABOVE_HEAD, 0.0D);
        poseStack.m_85845_(cameraOrientation);
        // Negative X and Y flip the camera-facing plane so pixel coordinates grow right and down,
        // as on screen. This is why a negative Y moves things up.
        poseStack.m_85841_(-PIXEL_SCALE, -PIXEL_SCALE, PIXEL_SCALE);
        drawQuad(poseStack, bufferSource.m_6299_(badge.get().renderType()), 0.0F, 0.0F, BADGE_HALF_SIZE, BADGE_HALF_SIZE);

        ChampionAura aura = state == null ? null : state.getAura();
        if (aura != null && aura.buffsItself() && state.isShown()) {
            // Self-buff marker sits beside the badge, raised and shrunk
            state.markerTexture().ifPresent(marker -> drawSized(poseStack, bufferSource, marker,
                    12.4F,
                    -SELF_MARKER_RISE, markerHalfSize(aura) * SELF_MARKER_SCALE));
        }

        poseStack.m_85849_();
    }

    private static void renderBuffedMarker(LivingEntity mob, ClientChampionAuras.ChampionState buffingChampion,
                                           PoseStack poseStack, MultiBufferSource bufferSource, Quaternion cameraOrientation, float partialTicks) {
        ChampionAura aura = buffingChampion.getAura();

        buffingChampion.markerTexture().ifPresent(marker -> {
            float bobTicks = mob.f_19797_ + partialTicks;
            // Adding the entity id shifts each mob's sine phase, so nearby buffed mobs do not bob
            // in step. The amplitude is given in blocks by the buff look.
            double bob = Mth.m_14031_(bobTicks * MARKER_BOB_SPEED + mob.m_142049_()) * ChampionAuraLook.BUFF.markerBobBlocks();

            poseStack.m_85836_();
            // The bob is added in blocks, before the pixel scale is applied.
            poseStack.m_85837_(0.0D, headroomAbove(mob) + MARKER_HEIGHT_ABOVE_HEAD + bob, 0.0D);
            poseStack.m_85845_(cameraOrientation);
            poseStack.m_85841_(-PIXEL_SCALE, -PIXEL_SCALE, PIXEL_SCALE);
            drawSized(poseStack, bufferSource, marker, 0.0F, 0.0F, markerHalfSize(aura));
            poseStack.m_85849_();
        });
    }

    private static float markerHalfSize(ChampionAura aura) {
        // The marker's pixel size from the selected look is mapped onto the badge's 10-pixel half
        // size over a 30-pixel base. For example, 24 pixels gives a half size of 8.
        return BADGE_HALF_SIZE * ChampionAuraLook.of(!aura.isBuff()).markerSizePixels() / 30.0F;
    }

    public static void drawSized(PoseStack poseStack, MultiBufferSource bufferSource, ChampionBadgeTextures.ChampionTexture texture,
                                 float centerX, float centerY, float halfSize) {
        // Fits the texture's longer side to halfSize and keeps its aspect ratio. A 32x16 texture
        // at halfSize 10 gives a half width of 10 and a half height of 5.
        int longestSide = Math.max(texture.width(), texture.height());
        float halfWidth = halfSize * texture.width() / longestSide;
        float halfHeight = halfSize * texture.height() / longestSide;
        drawQuad(poseStack, bufferSource.m_6299_(texture.renderType()), centerX, centerY, halfWidth, halfHeight);
    }

    private static void drawQuad(PoseStack poseStack, VertexConsumer buffer,
                                 float centerX, float centerY, float halfWidth, float halfHeight) {
        Matrix4f matrix = poseStack.m_85850_().m_85861_();
        // Four corners in order with opaque white tint, corner UVs from 0 to 1, and the packed
        // full-bright light value, so the quad ignores world lighting.
        buffer.m_85982_(matrix, centerX - halfWidth, centerY - halfHeight, BADGE_DEPTH).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(0.0F, 0.0F).m_85969_(15728880).m_5752_();
        buffer.m_85982_(matrix, centerX - halfWidth, centerY + halfHeight, BADGE_DEPTH).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(0.0F, 1.0F).m_85969_(15728880).m_5752_();
        buffer.m_85982_(matrix, centerX + halfWidth, centerY + halfHeight, BADGE_DEPTH).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(1.0F, 1.0F).m_85969_(15728880).m_5752_();
        buffer.m_85982_(matrix, centerX + halfWidth, centerY - halfHeight, BADGE_DEPTH).m_85950_(1.0F, 1.0F, 1.0F, 1.0F).m_7421_(1.0F, 0.0F).m_85969_(15728880).m_5752_();
    }

}
