/*
 * Renders a challenge pillar as a full-bright tinted core model, a spinning loot-style beam above
 * it and, when ChallengePillarCard.has allows, a hover card. Each frame, shineOf turns the
 * pillar's state and the ticks since that state was seen into a Shine, which holds everything the
 * two draw helpers need. readyLook and activeLook supply the idle and active ends, and the
 * GENERATING and DESTROYED cases blend between them over fixed tick spans. registerModels must run
 * during model registration so renderCore can fetch the core model.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;
import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.render.BakedModelQuads;
import selnenor.vault.client.render.lootbeam.LootBeamLook;
import selnenor.vault.client.render.lootbeam.LootBeamRenderer;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.util.AnimationTicks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.ForgeModelBakery;

@OnlyIn(Dist.CLIENT)
public class ChallengePillarRenderer implements BlockEntityRenderer<ChallengeControllerBlockEntity<?>> {

    private static final ResourceLocation CORE_MODEL = VaultMod.id("block/challenge_pillar_core");

    private static final int READY_RGB = 0xFFFFFF;
    private static final int SPENT_RGB = 0x34343C;
    private static final float READY_BREATH_TICKS = 60F;
    private static final float READY_DIMMEST = 0.72F;
    private static final float SPENT_FADE_TICKS = 20F;
    private static final float ACTIVATION_FLASH_TICKS = 12F;
    private static final float ACTIVATION_FLASH_WHITE = 0.7F;
    private static final float ACTIVATION_POP = 0.15F;

    private static final double CORE_CENTRE_HEIGHT = 31.0 / 32.0;
    private static final double BEAM_BASE_BLOCKS = 25.0 / 16.0;
    private static final float BEAM_WIDTH = 2F;
    private static final float BEAM_FALL_TICKS = 12F;

    private static final float READY_BEAM_ALPHA = 0.45F;
    private static final float KICK_BEAM_ALPHA = 0.20F;
    private static final float KICK_BEAM_WIDTH = 0.5F;
    protected static final float ACTIVE_BEAM_ALPHA = 0.75F;

    private static final LootBeamLook BEAM_LOOK =
        new LootBeamLook(0.9F, -0.1F, ACTIVE_BEAM_ALPHA, 0F, false, false);

    /**
     * Per-state input to steadyShine; kick runs from 0 to 1, widening the beam by up to half and
     * adding up to 0.20 beam alpha.
     */
    protected record Look(int rgb, float beamAlpha, float kick) {
    }

    /**
     * One frame's output: core tint and scale, beam colour, alpha, height fraction and horizontal
     * width factor; a beamHeight of 0 skips the beam.
     */
    public record Shine(int coreRgb, float coreScale, int beamRgb, float beamAlpha, float beamHeight,
                        float beamWidth) {
    }

    public ChallengePillarRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static void registerModels() {
        ForgeModelBakery.addSpecialModel(CORE_MODEL);
    }

    /**
     * Breathes between 72% and full brightness on a 60-tick sine: at animation tick 15 the sine is
     * 1 and breath is 1, at tick 45 it is -1 and breath is 0.72, so the beam alpha swings between
     * 0.324 and 0.45.
     */
    protected Look readyLook(ChallengeControllerBlockEntity<?> pillar, long gameTime, float partialTick) {
        float breath = Mth.m_14179_(
            0.5F + 0.5F * Mth.m_14031_(AnimationTicks.of(gameTime, partialTick) * (float) Math.PI * 2F / READY_BREATH_TICKS),
            READY_DIMMEST, 1F
        );
        return new Look(ColorUtil.blendColors(READY_RGB, 0x000000, breath), READY_BEAM_ALPHA * breath, 0F);
    }

    protected Look activeLook(ChallengeControllerBlockEntity<?> pillar, long gameTime, float partialTick) {
        return new Look(pillar.getRenderer().getCoreColor(), ACTIVE_BEAM_ALPHA, 0F);
    }

    @Override
    public void m_6922_(ChallengeControllerBlockEntity<?> pillar, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int combinedLight, int combinedOverlay) {
        Level level = pillar.m_58904_();
        if (level == null) return;

        long gameTime = level.m_46467_();
        Shine shine = shineOf(pillar, gameTime, partialTick);

        renderCore(poseStack, buffers, shine.coreRgb(), shine.coreScale());
        // A DESTROYED pillar's beam height reaches 0 after BEAM_FALL_TICKS, and from then on the
        // beam is not submitted.
        if (shine.beamHeight() > 0F) renderBeam(poseStack, buffers, shine, gameTime, partialTick);
        if (ChallengePillarCard.has(pillar)) {
            BlockHoverText.drawCard(poseStack, buffers, pillar.getHoverText(), HoverTextProfiles.CHALLENGE_PILLAR,
                pillar.m_58899_(), 1.58125, partialTick, ChallengePillarCard.lines(pillar));
        }
    }

    private Shine shineOf(ChallengeControllerBlockEntity<?> pillar, long gameTime, float partialTick) {
        // Includes partialTick, so every blend below advances smoothly between ticks.
        float sinceStateSeen = pillar.ticksSinceStateSeen(gameTime, partialTick);
        return switch (pillar.getState()) {
            case IDLE -> steadyShine(readyLook(pillar, gameTime, partialTick));
            // Colour and beam strength ease from the ready to the active look over 50 ticks while
            // a 12-tick flash fades out. At 0 ticks flash is 1, so the core is blended 70% toward
            // white and scaled to 1.15, and kick is 1, making the beam 3 wide with 0.20 extra
            // alpha; from tick 12 only the colour blend continues.
            case GENERATING -> {
                float awake = Easing.EASE_IN_OUT_SINE.calc(share(sinceStateSeen, 50F));
                float flash = 1F - Easing.EASE_OUT_CUBIC.calc(share(sinceStateSeen, ACTIVATION_FLASH_TICKS));
                Look ready = readyLook(pillar, gameTime, partialTick);
                Look active = activeLook(pillar, gameTime, partialTick);

                int rgb = ColorUtil.blendColors(active.rgb(), ready.rgb(), awake);
                Shine blended = steadyShine(new Look(rgb, Mth.m_14179_(awake, ready.beamAlpha(), active.beamAlpha()),
                    Math.max(flash, Mth.m_14179_(awake, ready.kick(), active.kick()))));
                // Only the core colour and scale take the flash; the beam fields come straight
                // from the blended steady shine.
                yield new Shine(ColorUtil.blendColors(READY_RGB, rgb, flash * ACTIVATION_FLASH_WHITE),
                    1F + ACTIVATION_POP * flash, blended.beamRgb(), blended.beamAlpha(), blended.beamHeight(),
                    blended.beamWidth());
            }
            case ACTIVE -> steadyShine(activeLook(pillar, gameTime, partialTick));
            // The core fades from the last active colour to SPENT_RGB over 20 ticks, while the
            // beam keeps the active colour and alpha but shrinks to zero height over 12.
            case DESTROYED -> {
                Look last = activeLook(pillar, gameTime, partialTick);
                int rgb = ColorUtil.blendColors(SPENT_RGB, last.rgb(),
                    Easing.EASE_OUT_CUBIC.calc(share(sinceStateSeen, SPENT_FADE_TICKS)));
                float beamLeft = 1F - Easing.EASE_OUT_CUBIC.calc(share(sinceStateSeen, BEAM_FALL_TICKS));
                yield new Shine(rgb, 1F, last.rgb(), last.beamAlpha(), beamLeft, BEAM_WIDTH);
            }
        };
    }

    /**
     * Full-height beam whose alpha and width grow with kick: kick 0 gives width 2 and the look's
     * own alpha, kick 1 gives width 3 and 0.20 more alpha.
     */
    private static Shine steadyShine(Look look) {
        return new Shine(look.rgb(), 1F, look.rgb(), look.beamAlpha() + KICK_BEAM_ALPHA * look.kick(),
            1F, BEAM_WIDTH * (1F + KICK_BEAM_WIDTH * look.kick()));
    }

    /**
     * Fraction of a span elapsed, clamped to 0..1: 6 of 12 ticks gives 0.5, a negative count gives
     * 0 and anything past the span stays 1.
     */
    private static float share(float ticks, float ofTicks) {
        return Mth.m_14036_(ticks / ofTicks, 0F, 1F);
    }

    private static void renderCore(PoseStack poseStack, MultiBufferSource buffers, int rgb, float scale) {
        BakedModel core = Minecraft.m_91087_().m_91304_().getModel(CORE_MODEL);
        VertexConsumer consumer = buffers.m_6299_(Sheets.m_110790_());
        poseStack.m_85836_();
        // Translating to the core centre, scaling and translating back makes the activation pop
        // grow around the core instead of the block corner.
        poseStack.m_85837_(0.5, CORE_CENTRE_HEIGHT, 0.5);
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_85837_(-0.5, -CORE_CENTRE_HEIGHT, -0.5);
        PoseStack.Pose pose = poseStack.m_85850_();
        // Unpacks the 24-bit colour into 0..1 channels; SPENT_RGB gives red 0x34/255, about 0.20.
        float red = ((rgb >> 16) & 0xFF) / 255F;
        float green = ((rgb >> 8) & 0xFF) / 255F;
        float blue = (rgb & 0xFF) / 255F;
        // Light 0xF000F0 is full brightness, so the core glows regardless of combinedLight, with
        // no overlay.
        BakedModelQuads.forEach(core, quad -> consumer.m_85987_(pose, quad, red, green, blue, 0xF000F0,
            OverlayTexture.f_118083_));
        poseStack.m_85849_();
    }

    private static void renderBeam(PoseStack poseStack, MultiBufferSource buffers, Shine shine, long gameTime,
                                   float partialTick) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, BEAM_BASE_BLOCKS, 0.5);
        // Scaling only X and Z changes the beam's width without touching the height fraction
        // passed below.
        poseStack.m_85841_(shine.beamWidth(), 1F, shine.beamWidth());
        // Alpha is capped at 1 because steadyShine adds kick alpha on top of the look's own alpha.
        LootBeamRenderer.renderBeam(poseStack, buffers, shine.beamRgb(), Math.min(1F, shine.beamAlpha()),
            shine.beamHeight(), LootBeamRenderer.spinTicks(gameTime, partialTick), BEAM_LOOK);
        poseStack.m_85849_();
    }
}
