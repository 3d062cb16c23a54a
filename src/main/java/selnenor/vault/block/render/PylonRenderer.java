package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.PylonTileEntity;
import selnenor.vault.block.model.PylonCrystalModel;
import selnenor.vault.client.render.pylon.PylonModernLook;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.client.util.color.ShaderPackLook;
import selnenor.vault.core.vault.pylon.PylonBuff;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class PylonRenderer implements BlockEntityRenderer<PylonTileEntity> {

    /** Classic crystal pivot height. */
    private static final double CRYSTAL_PIVOT_HEIGHT = 0.5;
    /** Model origin offset above the crystal pivot. */
    private static final double MODEL_ORIGIN_ABOVE_PIVOT = 1.0;
    /** Hover-text lift above the block origin. */
    private static final double HOVER_TEXT_HEIGHT_ABOVE_BLOCK = 1.45;
    /** Unconfigured crystal tint. */
    private static final int UNCONFIGURED_RGB = 0xFFFFFF;
    /** Hint-line grey. */
    private static final int HINT_RGB = 0xBDBDBD;

    /** White, full tint. */
    private static final int WHITE = 0xFFFFFF;
    /** Opaque alpha (255). */
    private static final int OPAQUE = 0xFF;
    /** White-opaque ARGB — the unconfigured crystal. */
    private static final int UNCONFIGURED_ARGB = 0xFFFFFFFF;
    /** Classic consumed-crystal alpha: a faint ghost silhouette. */
    private static final int CLASSIC_USED_ALPHA = 32;

    private static final ResourceLocation GLOW_TEXTURE = VaultMod.id("textures/block/pylon_glow.png");
    private static final ResourceLocation SWIRL_TEXTURE = VaultMod.id("textures/block/pylon_swirl.png");
    private static final ResourceLocation BEAM_TEXTURE = VaultMod.id("textures/block/pylon_beam.png");

    /** One model pixel in blocks. */
    private static final float PIXEL = 1.0F / 16.0F;
    /** Swirl overlay outward scale. */
    private static final float SWIRL_SCALE_GROWTH = 1.02F;
    /** Swirl texture size in pixels. */
    private static final float SWIRL_TEXTURE_PIXELS = 32.0F;
    /** UV scale of the second swirl layer. */
    private static final float SWIRL_SECOND_LAYER_SCALE = 2.0F;
    /** Strength of the second swirl layer relative to the first. */
    private static final float SWIRL_SECOND_LAYER_STRENGTH = 0.6F;
    /** Beam stripe period in texels. */
    private static final float BEAM_STRIPE_PERIOD_PIXELS = 12.0F;
    /** Share of the beam height over which the beam fades in. */
    private static final float BEAM_FADE_IN_SHARE = 0.03F;
    /** Vertical segments of the beam. */
    private static final int BEAM_SEGMENTS = 10;
    /** Glow sprite offset toward the viewer, in blocks. */
    private static final double GLOW_TOWARD_VIEWER_BLOCKS = 0.45;
    /** Ground-pool height above the block floor. */
    private static final float POOL_HEIGHT_ABOVE_FLOOR = 0.02F;

    private static final float SHARD_UV_START = 0.05F;
    /**
     * This equals 0.0005 UV per model pixel.
     */
    private static final float SHARD_UV_SPREAD = 0.005F / 10.0F;
    /**
     * At full charge, the shell offsets shrink by 60% of their rest value.
     */
    private static final float CHARGE_SHELL_SHRINK = 0.6F;
    /**
     * At full charge, the core scale drops by 15%.
     */
    private static final float CHARGE_CORE_SHRINK = 0.15F;
    /**
     * At full charge, the camera-facing glow grows by 60%.
     */
    private static final float CHARGE_GLOW_GROWTH = 0.6F;
    /**
     * At full charge, the shard orbit radius is halved.
     */
    private static final float CHARGE_SHARD_PULL = 0.5F;
    /** Detonation flash start size, in blocks. */
    private static final float FLASH_START_SIZE_BLOCKS = 0.4F;
    /** Detonation flash brightness. */
    private static final float FLASH_BRIGHTNESS = 1.4F;

    /** Crystal silhouette boxes for the swirl overlay, {half width, half height} in model pixels. */
    private static final float[][] CRYSTAL_BOXES_PIXELS = {{3.5F, 9.0F}, {4.5F, 6.0F}};
    /** Corner indices (bit 0 = +x, bit 1 = +y, bit 2 = +z) of the six box faces, four per face. */
    private static final int[] BOX_FACE_CORNERS = {2, 6, 7, 3, 0, 1, 5, 4, 1, 0, 2, 3, 4, 5, 7, 6, 0, 4, 6, 2, 5, 1, 3,
            7};
    protected final PylonCrystalModel crystalModel;

    public PylonRenderer(BlockEntityRendererProvider.Context context) {
        this.crystalModel = new PylonCrystalModel(context.m_173582_(PylonCrystalModel.MODEL_LOCATION));
    }

    @Override
    public void m_6922_(@Nonnull PylonTileEntity tileEntity, float partialTick, @Nonnull PoseStack poseStack, @Nonnull MultiBufferSource bufferSource, int packetLight, int packetOverlay) {
        PylonBuff.Config<?> config = tileEntity.config;

        int rgb = config == null ? UNCONFIGURED_RGB : config.getRgb();

        if (PylonModernLook.isOn()) {
            this.renderModern(tileEntity, config, rgb, partialTick, poseStack, bufferSource, packetOverlay);
        } else {
            this.renderClassic(tileEntity, config, partialTick, poseStack, bufferSource, packetLight, packetOverlay);
        }
    }

    /**
     * The classic crystal in the config tint. An unconfigured pylon draws white; a consumed one
     * fades to a faint ghost silhouette without hover text.
     */
    private void renderClassic(PylonTileEntity tileEntity, @Nullable PylonBuff.Config<?> config, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packetLight, int packetOverlay) {
        int argb = config == null ? UNCONFIGURED_ARGB : config.getColor();
        // The unsigned shift takes the config colour's own alpha byte. An unconfigured pylon gets
        // 255, and a consumed one is forced to 32 whatever the config says.
        int alpha = tileEntity.isConsumed() ? CLASSIC_USED_ALPHA : ((argb >>> 24) & 0xFF);

        this.crystalModel.setupAnimations();
        VertexConsumer vertexConsumer = PylonCrystalModel.MATERIAL.m_119194_(bufferSource, RenderType::m_110473_);
        // The alpha byte is masked off here because it travels separately as a 0..1 float.
        this.drawCrystalAt(poseStack, vertexConsumer, packetLight, packetOverlay,
                argb & WHITE, (alpha / 255.0F), 1.0F, CRYSTAL_PIVOT_HEIGHT, 0.0F);

        if (!tileEntity.isConsumed()) {
            this.drawHoverText(tileEntity, config, argb & WHITE, partialTick, poseStack, bufferSource);
        }
    }

    /**
     * The modern crystal: ground pool, inner glow core, body, swirl overlay, glow shells, orbiting
     * shards, beam and a camera-facing glow. An unused or charging pylon draws all of it; a used one
     * only draws the fading remains after the shatter.
     */
    private void renderModern(PylonTileEntity tile, @Nullable PylonBuff.Config<?> config, int rgb, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packetOverlay) {
        // Modern animation runs on wall-clock milliseconds and does not use partialTick.
        long now = System.currentTimeMillis();
        boolean shaders = ShaderPackLook.isActive();
        long useElapsed = tile.getModernUseElapsedMs(now);
        boolean charging = PylonModernLook.isCharging(useElapsed);
        float pulse = PylonModernLook.pulse(now);

        // Live states are an unused pylon with no use time yet (useElapsed below zero) and any
        // charging pylon. Everything else goes to the spent path, including a consumed pylon that
        // has no use time, which then draws nothing.
        if (!(!tile.isConsumed() && useElapsed < 0 || charging)) {
            this.renderModernSpent(tile, useElapsed, rgb, pulse, now, poseStack, buffers, packetOverlay, shaders);
            return;
        }

        // Live states: idle (charge 0) and charging
        float chargeShare = charging ? PylonModernLook.chargeShare(useElapsed) : 0.0F;
        double y = PylonModernLook.crystalCentreY(now, chargeShare);
        float yaw = PylonModernLook.crystalYawDegrees(now, useElapsed);
        double storyTime = PylonModernLook.seconds(now);
        // Detail layers are only drawn within 24 blocks of the viewer.
        double distanceSq = viewerDistanceSq(tile.m_58899_(), y);
        // Squared distances are compared, so 24 blocks is 576. The pool, body, beam, glow and
        // hover text still draw beyond that distance.
        boolean near = distanceSq <= 24.0 * 24.0;

        // Both light channels are at their maximum, so the crystal ignores world light.
        int light = 0xF000F0; // full bright
        // 1) Ground pool
        this.crystalModel.setupStill();
        this.drawPool(poseStack, buffers, packetOverlay,
                rgb, 0.24F * (1.0F - ((1.0F - pulse) * 0.3F)) * (1.0F + chargeShare), shaders);
        if (near) {
            // 2) Inner glow core at half scale, counter-rotating
            float glowAlpha = 0.85F * (0.75F + ((1.0F - pulse) * 0.25F)) * (1.0F + (chargeShare * 0.8F * 1.5F));
            int coreRgb = blendWithWhite(rgb, 0.35F);
            this.drawCrystalAt(poseStack, crystalGlowBuffer(buffers, shaders), light, packetOverlay,
                    glowRgb(coreRgb, glowAlpha, shaders), glowAlpha(glowAlpha, shaders) / 255.0F,
                    0.5F * (1.0F - (CHARGE_CORE_SHRINK * chargeShare)), y, yaw * -2.0F);
        }
        // The body: lightly whitened config colour, dimmed with the pulse and brightened by the charge.
        VertexConsumer bodyBuffer = PylonCrystalModel.MATERIAL.m_119194_(buffers, RenderType::m_110473_);
        // The brightness factor runs from 0.75 (pulse 0, no charge) to 1.8 (pulse 1, full charge).
        int bodyTint = ColorUtil.scaleRgb(blendWithWhite(rgb, 0.12F), (1.0F - 0.25F * (1.0F - pulse)) * (1.0F + (chargeShare * 0.8F)));
        float bodyAlpha = shaders ? ShaderPackLook.shadeAlpha(0.72F) : 0.72F;
        this.drawCrystalAt(poseStack, bodyBuffer, light, packetOverlay, bodyTint, bodyAlpha, 1.0F, y, yaw);
        if (near) {
            // 3) Swirl overlay
            this.drawSwirl(poseStack, buffers, packetOverlay, rgb, storyTime, y, yaw, 1.0F + chargeShare, shaders);
            // 4) Breathing glow shells around the body, shrinking while charging
            VertexConsumer shellBuffer = crystalGlowBuffer(buffers, shaders);
            for (int index = 0; index < 2; index++) {
                float shellBreath = 0.04F
                        * (float) Math.sin(storyTime * 1000.0 / 2000.0 * 6.2831854820251465 + index * 1.7);
                // At rest the shells sit at 1.14 and 1.28. At full charge they pull in to 1.056
                // and 1.112.
                float shellScale = 1.0F + ((index + 1) * 0.14F * (1.0F - (CHARGE_SHELL_SHRINK * chargeShare))) + shellBreath;
                // Shell 0 runs from 0.12 to 0.2 with the pulse; shell 1 is half that.
                float shellStrength = 0.20F / (index + 1) * (0.6F + (pulse * 0.4F));
                int shellTint = blendWithWhite(rgb, 0.35F);
                this.drawCrystalAt(poseStack, shellBuffer, light, packetOverlay,
                        glowRgb(shellTint, shellStrength, shaders), glowAlpha(shellStrength, shaders) / 255.0F, shellScale, y, yaw);
            }
            // 5) Two orbiting shards
            this.drawShards(poseStack, buffers, packetOverlay, rgb, storyTime, y, chargeShare);
        }
        // 6) Beam, fading toward the top
        this.drawBeam(poseStack, buffers, packetOverlay, rgb, storyTime, y, 0.3F * (1.0F + chargeShare), shaders);
        // 7) Camera-facing glow, pulsing and growing with the charge
        float glowSize = 1.7F * (1.0F + (0.15F * (pulse - 0.5F) * 2.0F)) * (1.0F + (chargeShare * CHARGE_GLOW_GROWTH));
        this.drawGlow(tile.m_58899_(), poseStack, buffers, packetOverlay,
                y, glowSize, rgb, 0.24F * (1.0F + chargeShare), shaders);
        // The label is hidden while charging; idle pylons still show it.
        if (!charging) {
            this.drawHoverText(tile, config, rgb, partialTick, poseStack, buffers);
        }
    }

    /**
     * Remains of a used pylon: for 700 ms after the shatter the pool and beam fade out, and for the
     * first 220 ms a flash grows from 0.4 blocks while fading, tinted from white toward the crystal
     * colour.
     */
    private void renderModernSpent(PylonTileEntity tile, long useElapsed, int rgb, float pulse, long now, PoseStack poseStack, MultiBufferSource buffers, int packetOverlay, boolean shaders) {
        // A consumed pylon with no recorded use time has no remains to draw.
        if (useElapsed < 0) {
            return; // no use time yet — nothing to draw
        }
        long sinceShatter = PylonModernLook.msSinceShatter(useElapsed);
        // Neutral centre height, no charge.
        double y = PylonModernLook.crystalCentreY(now, 0.0F);
        if (sinceShatter < 700) {
            // The fade runs linearly from 1 at the shatter to 0 at 700 ms. For example, at 350 ms
            // the pool and beam are at half strength.
            float fade = 1.0F - (sinceShatter / 700.0F);
            this.drawPool(poseStack, buffers, packetOverlay,
                    rgb, 0.24F * (1.0F - ((1.0F - pulse) * 0.3F)) * fade, shaders);
            this.drawBeam(poseStack, buffers, packetOverlay, rgb, PylonModernLook.seconds(now), y, 0.3F * fade, shaders);
        }
        if (sinceShatter < 220) {
            float flash = sinceShatter / 220.0F;
            // The flash size is 0.4 blocks at the shatter and 2.4 blocks at 220 ms, when flash
            // reaches 1.
            float flashSize = FLASH_START_SIZE_BLOCKS + (2.0F * Mth.m_14116_(flash));
            // Tint from white toward the crystal color as it fades:
            int flashRgb = ColorUtil.blendColors(WHITE, rgb, (1.0F - flash)) & 0xFFFFFF;
            this.drawGlow(tile.m_58899_(), poseStack, buffers, packetOverlay,
                    y, flashSize, flashRgb, (1.0F - flash) * FLASH_BRIGHTNESS, shaders);
        }
    }

    private void drawHoverText(PylonTileEntity tileEntity, @Nullable PylonBuff.Config<?> config, int rgb, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        float eased = tileEntity.getHoverTextAlpha(partialTick);
        // Unconfigured or faded-out labels are skipped entirely.
        if (config == null || eased < 0.02F) {
            return;
        }

        Component title = new TextComponent(config.getName()).m_130938_(style -> style.m_178520_(rgb));
        Component hint = new TextComponent(config.getDescription()).m_130938_(style -> style.m_178520_(HINT_RGB));
        BlockHoverText.drawTitleAndHint(poseStack, bufferSource, HOVER_TEXT_HEIGHT_ABOVE_BLOCK, eased, title, hint);
    }

    /** Squared distance from the local viewer to a point above the pylon block. */
    private static double viewerDistanceSq(BlockPos pos, double yAboveBlock) {
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        return eye.m_82531_(pos.m_123341_() + 0.5, pos.m_123342_() + yAboveBlock, pos.m_123343_() + 0.5);
    }

    /** Mixes the color with white by the given white share. */
    private static int blendWithWhite(int rgb, float whiteShare) {
        // The trailing mask drops any alpha byte, so callers get a plain RGB value.
        return ColorUtil.blendColors(rgb, WHITE, (1.0F - whiteShare)) & 0xFFFFFF;
    }

    private static VertexConsumer glowBuffer(MultiBufferSource buffers, ResourceLocation texture, boolean shaders) {
        return buffers.m_6299_(shaders ? RenderType.m_110473_(texture) : RenderType.m_110488_(texture));
    }

    /** Crystal-material buffer for the glow passes; the render type depends on whether a shader pack is active. */
    private static VertexConsumer crystalGlowBuffer(MultiBufferSource buffers, boolean shaders) {
        return PylonCrystalModel.MATERIAL.m_119194_(buffers, shaders ? RenderType::m_110473_ : RenderType::m_110488_);
    }

    /** Without shaders the glow strength scales the color; with shaders it goes into the alpha instead. */
    private static int glowRgb(int rgb, float strength, boolean shaders) {
        return shaders ? rgb : ColorUtil.scaleRgb(rgb, strength);
    }

    private static int glowAlpha(float strength, boolean shaders) {
        // With shaders, strength becomes alpha at 2.5 x 255 and is clamped to 0..255. For example,
        // 0.24 gives 153, and anything from 0.4 up saturates at 255. Without shaders, alpha is
        // always opaque and glowRgb carries the strength instead.
        return shaders ? Mth.m_14045_(Math.round(strength * 2.5F * 0xFF), 0, 0xFF) : 0xFF;
    }

    /** Draws the crystal model centred at the given height, rotated about Y and scaled about its centre. */
    private void drawCrystalAt(PoseStack poseStack, VertexConsumer vertexConsumer, int light, int overlay, int rgb, float alpha, float scale, double centreY, float yawDegrees) {
        poseStack.m_85836_();
        // Order matters: move to the pivot, then yaw, then scale, and only then shift the model
        // origin. Because the origin shift happens after the scale, it shrinks with the model, so
        // glow cores and shells at any scale stay centred on centreY.
        poseStack.m_85837_(0.5, centreY, 0.5);
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(yawDegrees));
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_85837_(0.0, MODEL_ORIGIN_ABOVE_PIVOT, 0.0);
        // Half-turn flip of the model, applied last so it does not disturb the pivot placement
        // above.
        poseStack.m_85845_(Vector3f.f_122227_.m_122270_((float) Math.PI));
        this.crystalModel.m_7695_(poseStack, vertexConsumer, light, overlay, ((rgb >>> 16) & 0xFF) / 255.0F,
                ((rgb >>> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, alpha);
        poseStack.m_85849_();
    }

    /**
     * Two scrolling swirl layers over the crystal silhouette boxes, slightly larger than the body.
     */
    private void drawSwirl(PoseStack poseStack, MultiBufferSource buffers, int packetOverlay, int rgb, double seconds, double y, float yaw, float strengthScale, boolean shaders) {
        int tint = blendWithWhite(rgb, 0.70F);
        float strength = 0.5F * strengthScale;
        float secondStrength = strength * SWIRL_SECOND_LAYER_STRENGTH;
        VertexConsumer buffer = glowBuffer(buffers, SWIRL_TEXTURE, shaders);
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, y, 0.5);
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(yaw));
        // Box sizes are in model pixels.
        poseStack.m_85841_(PIXEL * SWIRL_SCALE_GROWTH, PIXEL * SWIRL_SCALE_GROWTH, PIXEL * SWIRL_SCALE_GROWTH);
        // The result stays in [0, 1) for non-negative time. At 0.4 texture heights per second, it
        // completes a full cycle every 2.5 s.
        float baseScroll = (float) ((seconds * 0.4F) % 1.0);
        // One texel per model pixel.
        float uvScalePerPixel = 1.0F / SWIRL_TEXTURE_PIXELS;
        for (float[] box : CRYSTAL_BOXES_PIXELS) {
            // The first layer has no U offset; only the second layer shifts sideways.
            this.emitBox(buffer, poseStack.m_85850_(), box[0], box[1], uvScalePerPixel, 0F, baseScroll,
                    glowRgb(tint, strength, shaders), glowAlpha(strength, shaders), packetOverlay);
            // Second layer: doubled UV scale, offset and slower vertical scroll.
            this.emitBox(buffer, poseStack.m_85850_(), box[0], box[1],
                    uvScalePerPixel * SWIRL_SECOND_LAYER_SCALE,
                    baseScroll * 0.5F, baseScroll * 0.8F,
                    glowRgb(tint, secondStrength, shaders), glowAlpha(secondStrength, shaders), packetOverlay);
        }
        poseStack.m_85849_();
    }

    /** Two small tumbling shards orbiting the crystal at 70 deg/s, pulled in while charging. */
    private void drawShards(PoseStack poseStack, MultiBufferSource buffers, int packetOverlay, int rgb, double seconds, double y, float chargeShare) {
        int grey = blendWithWhite(rgb, 0.7F);
        VertexConsumer buffer = PylonCrystalModel.MATERIAL.m_119194_(buffers, RenderType::m_110473_);
        float half = 1.0F;
        for (int i = 0; i < 2; i++) {
            // 70 degrees per second, with the second shard offset by 180 degrees so the two sit on
            // opposite sides.
            double angle = Math.toRadians((seconds * 70.0) + (i * (360.0 / 2)));
            // The radius is 0.62 blocks at rest and halves to 0.31 at full charge.
            double radius = 0.62F * (1.0 - (CHARGE_SHARD_PULL * chargeShare));
            // The bob amplitude is 0.09375 blocks, which is 1.5 model pixels.
            double bob = 0.09375 * Math.sin((seconds * 1.3) + (i * 2.1));
            poseStack.m_85836_();
            poseStack.m_85837_(0.5 + (Math.cos(angle) * radius), y + bob, 0.5 + (Math.sin(angle) * radius));
            poseStack.m_85845_(Vector3f.f_122223_.m_122270_((float) ((seconds * 1.1) % 6.2831854820251465 + i))); // tumble
            poseStack.m_85845_(Vector3f.f_122225_.m_122270_((float) ((seconds * 1.7) % 6.2831854820251465)));
            poseStack.m_85841_(PIXEL, PIXEL, PIXEL);
            // With a spread of 0.0005 and a half size of 1, U and V stay within about
            // 0.049..0.051. The shards therefore sample a tiny patch of the crystal texture near
            // 0.05.
            this.emitBox(buffer, poseStack.m_85850_(), half, half, SHARD_UV_SPREAD, SHARD_UV_START, SHARD_UV_START,
                    grey, OPAQUE, packetOverlay);
            poseStack.m_85849_();
        }
    }

    /**
     * One camera-facing glow sprite at the crystal centre, pushed slightly toward the viewer.
     */
    private void drawGlow(BlockPos pos, PoseStack poseStack, MultiBufferSource buffers, int packetOverlay, double y, float size, int rgb, float strength, boolean shaders) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        Vec3 camPos = camera.m_90583_();
        // Offset toward the viewer.
        double fromX = camPos.f_82479_ - (pos.m_123341_() + 0.5);
        double fromY = camPos.f_82480_ - (pos.m_123342_() + y);
        double fromZ = camPos.f_82481_ - (pos.m_123343_() + 0.5);
        double dist = Math.sqrt((fromX * fromX) + (fromY * fromY) + (fromZ * fromZ));
        // Dividing 0.45 by the distance makes the offset vector exactly 0.45 blocks long toward
        // the camera. For example, with the camera 9 blocks away, push is 0.05. The guard skips
        // the push when the camera sits on the centre, which would otherwise divide by nearly
        // zero.
        double push = dist < 1.0E-4 ? 0.0 : GLOW_TOWARD_VIEWER_BLOCKS / dist;

        int glowRgb = glowRgb(rgb, strength, shaders);
        int glowAlpha = glowAlpha(strength, shaders);

        float half = size / 2.0F;
        VertexConsumer buffer = glowBuffer(buffers, GLOW_TEXTURE, shaders);
        poseStack.m_85836_();
        poseStack.m_85837_(0.5 + (fromX * push), y + (fromY * push), 0.5 + (fromZ * push));
        poseStack.m_85845_(camera.m_90591_());
        // Double-sided quad facing the camera.
        this.emitQuadBothSides(buffer, poseStack.m_85850_(),
                -half, -half, 0F, half, -half, 0F, half, half, 0F, -half, half, 0F,
                0F, 1F, glowRgb, glowAlpha, glowRgb, glowAlpha, packetOverlay);
        poseStack.m_85849_();
    }

    /**
     * Ground glow pool: a faint double-sided card just above the block floor, centred on the block.
     */
    private void drawPool(PoseStack poseStack, MultiBufferSource buffers, int packetOverlay, int rgb, float strength, boolean shaders) {
        int poolRgb = glowRgb(rgb, strength, shaders);
        int poolAlpha = glowAlpha(strength, shaders);
        // The card spans -0.8..1.8, which is 2.6 blocks wide, centred on the block at 0.5.
        float low = -0.79999995F;
        float high = 1.8F;
        float y = POOL_HEIGHT_ABOVE_FLOOR;
        this.emitQuadBothSides(glowBuffer(buffers, GLOW_TEXTURE, shaders), poseStack.m_85850_(),
                low, y, low, high, y, low, high, y, high, low, y, high,
                0F, 1F, poolRgb, poolAlpha, poolRgb, poolAlpha, packetOverlay);
    }

    /**
     * Vertical beam above the crystal: two crossed double-sided quads in segments, V scrolling with
     * time, fading in at the base and out toward the top.
     */
    private void drawBeam(PoseStack poseStack, MultiBufferSource buffers, int packetOverlay, int rgb, double seconds, double centreY, float strength, boolean shaders) {
        int core = blendWithWhite(rgb, 0.8F);

        VertexConsumer buffer = glowBuffer(buffers, BEAM_TEXTURE, shaders);
        // That is 3.5 model pixels, giving a beam 7 pixels wide centred on the block.
        float halfWidth = 0.21875F;
        // The beam starts 9 px above the crystal centre.
        float beamBottom = (float) centreY + (9.0F * PIXEL);
        float beamHeight = 4.0F;
        // Texture scroll in texels, wrapping at the stripe period.
        float scroll = (float) (seconds * 1.2F * 16.0 % BEAM_STRIPE_PERIOD_PIXELS);
        float left = 0.5F - halfWidth;
        float right = 0.5F + halfWidth;
        // V and color are continuous across segments.
        for (int segment = 0; segment < BEAM_SEGMENTS; segment++) {
            // Adjacent segments share their edge share, so V, colour and alpha match at every
            // seam.
            float fromShare = segment / (float) BEAM_SEGMENTS;
            float toShare = (segment + 1) / (float) BEAM_SEGMENTS;
            float fromAlpha = beamIntensity(fromShare) * strength;
            float toAlpha = beamIntensity(toShare) * strength;
            int fromColor = glowRgb(core, fromAlpha, shaders);
            int toColor = glowRgb(core, toAlpha, shaders);
            int fromAlphaPacked = glowAlpha(fromAlpha, shaders);
            int toAlphaPacked = glowAlpha(toAlpha, shaders);
            // The beam spans 4 x 16 = 64 texels, which is about 5.3 stripe periods of 12 texels.
            float vFrom = ((scroll - (fromShare * (beamHeight * 16.0F))) / BEAM_STRIPE_PERIOD_PIXELS);
            float vTo = ((scroll - (toShare * (beamHeight * 16.0F))) / BEAM_STRIPE_PERIOD_PIXELS);
            float y0 = beamBottom + (fromShare * beamHeight);
            float y1 = beamBottom + (toShare * beamHeight);
            this.emitQuadBothSides(buffer, poseStack.m_85850_(),
                    left, y0, 0.5F, right, y0, 0.5F, right, y1, 0.5F, left, y1, 0.5F,
                    vFrom, vTo, fromColor, fromAlphaPacked, toColor, toAlphaPacked, packetOverlay);
            this.emitQuadBothSides(buffer, poseStack.m_85850_(),
                    0.5F, y0, left, 0.5F, y0, right, 0.5F, y1, right, 0.5F, y1, left,
                    vFrom, vTo, fromColor, fromAlphaPacked, toColor, toAlphaPacked, packetOverlay);
        }
    }

    /**
     * Beam strength along its height: a quick fade-in at the base, then (1 - h)^1.6.
     */
    private static float beamIntensity(float heightShare) {
        // The fade-in reaches 1 at 3% of the height, so the bottom edge (share 0) has zero
        // intensity. Worked values: h=0.1 gives about 0.845, h=0.5 about 0.33, and the top (h=1)
        // is 0.
        float fade = Mth.m_14036_(heightShare / BEAM_FADE_IN_SHARE, 0.0F, 1.0F);
        return (float) Math.pow(1.0F - heightShare, 1.6F) * fade;
    }

    /**
     * One quad plus its reverse (opposite winding), so it is visible from both sides.
     */
    private static void emitQuadBothSides(VertexConsumer buffer, PoseStack.Pose pose,
                                          float x0, float y0, float z0, float x1, float y1, float z1,
                                          float x2, float y2, float z2, float x3, float y3, float z3,
                                          float v0, float v1, int rgb0, int a0, int rgb1, int a1, int overlay) {
        // U is fixed at 0..1 across the width. V and colour change only from the first edge to the
        // opposite edge, which gives a one-directional gradient.
        putVertex(buffer, pose, x0, y0, z0, 0F, v0, rgb0, a0, overlay);
        putVertex(buffer, pose, x1, y1, z1, 1F, v0, rgb0, a0, overlay);
        putVertex(buffer, pose, x2, y2, z2, 1F, v1, rgb1, a1, overlay);
        putVertex(buffer, pose, x3, y3, z3, 0F, v1, rgb1, a1, overlay);
        // The same four corners are repeated in reverse order, so the back face has the opposite
        // winding.
        putVertex(buffer, pose, x3, y3, z3, 0F, v1, rgb1, a1, overlay);
        putVertex(buffer, pose, x2, y2, z2, 1F, v1, rgb1, a1, overlay);
        putVertex(buffer, pose, x1, y1, z1, 1F, v0, rgb0, a0, overlay);
        putVertex(buffer, pose, x0, y0, z0, 0F, v0, rgb0, a0, overlay);
    }

    /**
     * Emits the six faces of a box centred on the origin, with UVs derived from each corner's position.
     */
    private static void emitBox(VertexConsumer buffer, PoseStack.Pose pose,
                                float halfWidth, float halfHeight,
                                float uvScalePerPixel, float uOffset, float vOffset,
                                int rgb, int alpha, int overlay) {
        // There are 24 entries: six faces of four corners each. The table must stay a multiple of
        // four, because each group of four becomes one quad.
        for (int vertex = 0; vertex < BOX_FACE_CORNERS.length; vertex++) {
            int corner = BOX_FACE_CORNERS[vertex];
            float x = (corner & 1) == 0 ? -halfWidth : halfWidth;
            float y = (corner & 2) == 0 ? -halfHeight : halfHeight;
            // Z uses halfWidth too, so each box is square in plan.
            float z = (corner & 4) == 0 ? -halfWidth : halfWidth;
            // U follows x + z, so the texture runs continuously around adjacent side faces.
            float u = ((x + z) * uvScalePerPixel) + uOffset;
            float v = (-y * uvScalePerPixel) + vOffset;
            putVertex(buffer, pose, x, y, z, u, v, rgb, alpha, overlay);
        }
    }

    private static void putVertex(VertexConsumer buffer, PoseStack.Pose pose,
                                  float x, float y, float z, float u, float v, int rgb, int alpha, int overlay) {
        // Light is always packed full bright here (0x00F000F0), whatever light the caller was
        // given, and the normal is fixed straight up. These overlays therefore ignore world
        // lighting.
        buffer.m_85982_(pose.m_85861_(), x, y, z)
                .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(0x00F000F0)
                .m_85977_(pose.m_85864_(), 0F, 1F, 0F)
                .m_5752_();
    }
}
