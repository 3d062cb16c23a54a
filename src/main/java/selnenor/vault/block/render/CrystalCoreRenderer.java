/*
 * Draws a crystal core block's stage as a thick coloured outline just outside the block, taking
 * colour and bar thickness from the tile's Look and from the colour-blind option. A look change
 * briefly makes the outline thicker and whiter, the RED stage pulses its alpha, and the READY
 * stage adds a spinning, breathing pair of wire boxes inside the block. All geometry goes into one
 * HUNTER_MARKER buffer in block-local coordinates.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.block.entity.CrystalCoreTileEntity;
import selnenor.vault.client.render.BlockEdgeLines;
import selnenor.vault.client.render.ColorBlindMode;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModRenderTypes;
import selnenor.vault.util.AnimationTicks;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CrystalCoreRenderer implements BlockEntityRenderer<CrystalCoreTileEntity> {

    /**
     * The outline box overhangs the unit block by this much on every side, so the bars sit just
     * outside its faces.
     */
    private static final double OUTLINE_MARGIN = 0.004;
    private static final VoxelShape OUTLINE = Shapes.m_83048_(
        -OUTLINE_MARGIN, -OUTLINE_MARGIN, -OUTLINE_MARGIN,
        1.0 + OUTLINE_MARGIN, 1.0 + OUTLINE_MARGIN, 1.0 + OUTLINE_MARGIN
    );

    private static final int WHITE_RGB = 0xFFFFFF;
    private static final int GREEN_RGB = 0x3FD34F;
    private static final int YELLOW_RGB = 0xFFD93D;
    private static final int ORANGE_RGB = 0xFF8A1F;
    private static final int RED_RGB = 0xF0402E;
    private static final float OUTLINE_ALPHA = 0.9F;
    private static final float RED_PULSE_LOWEST_ALPHA = 0.45F;
    private static final float RED_PULSE_TICKS = 6F;
    private static final double READY_BAR_THICKNESS = 0.03;
    private static final double GREEN_BAR_THICKNESS = 0.04;
    private static final double YELLOW_BAR_THICKNESS = 0.06;
    private static final double ORANGE_BAR_THICKNESS = 0.085;
    private static final double RED_BAR_THICKNESS = 0.11;
    private static final float STAGE_POP_TICKS = 6F;
    private static final double STAGE_POP_EXTRA_THICKNESS = 0.06;
    private static final float STAGE_POP_FLASH = 0.8F;

    private static final int CORE_RGB = 0xFFF0C8;
    private static final float CORE_HALF_SIZE = 0.25F;
    private static final float CORE_ALPHA = 0.85F;
    private static final float CORE_SHELL_HALF_SIZE = 0.32F;
    private static final float CORE_SHELL_ALPHA = 0.25F;
    private static final float CORE_SHELL_BREATH = 0.04F;
    private static final float CORE_BREATH_TICKS = 40F;
    private static final float CORE_TICKS_PER_TURN = 100F;
    private static final float CORE_TILT_X_DEGREES = 35.26F;
    private static final float CORE_TILT_Z_DEGREES = 45F;

    public CrystalCoreRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(CrystalCoreTileEntity core, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int combinedLight, int combinedOverlay) {
        Level level = core.m_58904_();
        if (level == null) return;

        float now = AnimationTicks.of(level.m_46467_(), partialTick);
        CrystalCoreTileEntity.Look look = core.getLook();
        // A look that is not outlined draws nothing at all, including the READY core.
        if (!look.isOutlined()) return;

        VertexConsumer quads = buffers.m_6299_(ModRenderTypes.HUNTER_MARKER);
        if (look == CrystalCoreTileEntity.Look.READY) drawCore(now, poseStack, quads);

        float pop = stagePop(core, level.m_46467_(), partialTick);
        int color = outlineColor(look, now, pop);
        // During a pop the bars thicken by up to 0.06, so a RED outline peaks at 0.17 right after
        // a change.
        BlockEdgeLines.drawBars(poseStack.m_85850_(), quads, OUTLINE, barThickness(look) + pop * STAGE_POP_EXTRA_THICKNESS, color);
    }

    private static float stagePop(CrystalCoreTileEntity core, long gameTime, float partialTick) {
        // Long.MIN_VALUE marks a look that has never changed; returning early also keeps the
        // subtraction below from overflowing.
        long changedAt = core.getLookChangedAtGameTime();
        if (changedAt == Long.MIN_VALUE) return 0F;
        float sinceChange = gameTime - changedAt + partialTick;
        // A negative gap, when the stored time is ahead of the client clock, or one of 6 ticks or
        // more gives no pop.
        if (sinceChange < 0F || sinceChange >= STAGE_POP_TICKS) return 0F;
        // Quadratic fall-off: 0 ticks gives 1, 3 ticks gives 0.25, 6 ticks gives 0.
        float left = 1F - sinceChange / STAGE_POP_TICKS;
        return left * left;
    }

    /**
     * Later stages get thicker bars; READY and any other look share the thinnest.
     */
    private static double barThickness(CrystalCoreTileEntity.Look look) {
        return switch (look) {
            case GREEN -> GREEN_BAR_THICKNESS;
            case YELLOW -> YELLOW_BAR_THICKNESS;
            case ORANGE -> ORANGE_BAR_THICKNESS;
            case RED -> RED_BAR_THICKNESS;
            default -> READY_BAR_THICKNESS;
        };
    }

    private static int outlineColor(CrystalCoreTileEntity.Look look, float now, float pop) {
        int stageRgb = stageRgb(look, ModOptions.COLOR_BLIND_MODE.getValue());
        // The pop mixes the stage colour with white by up to 0.8.
        int rgb = ColorUtil.mixRgb(stageRgb, WHITE_RGB, pop * STAGE_POP_FLASH);
        float alpha = OUTLINE_ALPHA;
        if (look == CrystalCoreTileEntity.Look.RED) {
            // Cosine with a 6-tick period: at 0 ticks pulse is 1 and alpha 0.9, at 3 ticks pulse
            // is 0 and alpha 0.45. Taking the max with pop holds the alpha high while a pop plays.
            float pulse = 0.5F + 0.5F * Mth.m_14089_(now * (float) Math.PI * 2F / RED_PULSE_TICKS);
            alpha = Mth.m_14179_(Math.max(pulse, pop), RED_PULSE_LOWEST_ALPHA, OUTLINE_ALPHA);
        }
        return argb(alpha, rgb);
    }

    /**
     * Each colour-blind mode has its own four stage colours; every mode returns white for READY
     * and any other unlisted look.
     */
    private static int stageRgb(CrystalCoreTileEntity.Look look, ColorBlindMode mode) {
        return switch (mode) {
            case PROTANOPIA, DEUTERANOPIA -> switch (look) {
                case GREEN -> 0x56B4E9;
                case YELLOW -> 0xF0E442;
                case ORANGE -> 0xE69F00;
                case RED -> 0xCC79A7;
                default -> WHITE_RGB;
            };
            case TRITANOPIA -> switch (look) {
                case GREEN -> 0x009E73;
                case YELLOW -> 0xF0E442;
                case ORANGE -> 0xD55E00;
                case RED -> 0xCC79A7;
                default -> WHITE_RGB;
            };
            case NONE -> switch (look) {
                case GREEN -> GREEN_RGB;
                case YELLOW -> YELLOW_RGB;
                case ORANGE -> ORANGE_RGB;
                case RED -> RED_RGB;
                default -> WHITE_RGB;
            };
        };
    }

    private static void drawCore(float now, PoseStack poseStack, VertexConsumer quads) {
        // Breath runs 0..1 on a 40-tick sine and drives only the outer shell.
        float breath = 0.5F + 0.5F * Mth.m_14031_(now * (float) Math.PI * 2F / CORE_BREATH_TICKS);
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, 0.5, 0.5);
        // Spins about Y at 3.6 degrees per tick, one turn every 100 ticks, then applies the fixed
        // X and Z tilts, all around the block centre.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(now * 360F / CORE_TICKS_PER_TURN));
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(CORE_TILT_X_DEGREES));
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(CORE_TILT_Z_DEGREES));
        BlockEdgeLines.drawBox(poseStack.m_85850_(), quads, -CORE_HALF_SIZE, -CORE_HALF_SIZE, -CORE_HALF_SIZE,
            CORE_HALF_SIZE, CORE_HALF_SIZE, CORE_HALF_SIZE, argb(CORE_ALPHA, CORE_RGB));
        // The shell's half size swings between 0.32 and 0.36 and its alpha between 0.15 and 0.25
        // with the breath.
        float shell = CORE_SHELL_HALF_SIZE + CORE_SHELL_BREATH * breath;
        BlockEdgeLines.drawBox(poseStack.m_85850_(), quads, -shell, -shell, -shell, shell, shell, shell,
            argb(CORE_SHELL_ALPHA * (0.6F + 0.4F * breath), CORE_RGB));
        poseStack.m_85849_();
    }

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped and truncated, so 0.9 becomes 229, then ORed over the 24-bit colour;
        // every colour passed here has no alpha bits.
        return ((int) (Mth.m_14036_(alpha, 0F, 1F) * 255F)) << 24 | rgb;
    }

    @Override
    public boolean m_5932_(CrystalCoreTileEntity core) {
        return true;
    }
}
