/*
 * Recolours the ready and active looks of a challenge pillar when it is a powered elite
 * controller, and leaves every other pillar as the parent draws it. The time since powering is
 * turned into a charge from 0 to 1 that eases in over CHARGE_TICKS. This charge blends the power
 * colour in, raises the beam alpha, and scales the arrival kick from PowerCable, which adds warm
 * white on top.
 */
package selnenor.vault.block.render;

import selnenor.vault.block.entity.challenge.ChallengeControllerBlockEntity;
import selnenor.vault.block.entity.challenge.EliteControllerBlockEntity;
import selnenor.vault.client.render.PowerCable;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.util.AnimationTicks;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;

/**
 * A lab pillar that is powered takes on its power colour, with a warm flash as the power arrives (see {@link
 * PowerCable#arrivalKick}).
 */
public class LabControllerRenderer extends ChallengePillarRenderer {
    /** How long the charge takes to reach the pillar. */
    private static final double CHARGE_TICKS = 30;

    /** How hot the dressing gets at its hottest: a share of warm white over the pillar's own colour. */
    private static final float KICK_HEAT_SHARE = 0.45F;

    /** The arrival flash: warm white. */
    private static final int HOT_RGB = 0xFFF2CC;

    public LabControllerRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected Look readyLook(ChallengeControllerBlockEntity<?> pillar, long gameTime, float partialTick) {
        // Both states pass through the same charging step, so a pillar that switches between ready
        // and active keeps its charge colour.
        return LabControllerRenderer.charged(pillar, super.readyLook(pillar, gameTime, partialTick), gameTime, partialTick);
    }

    @Override
    protected Look activeLook(ChallengeControllerBlockEntity<?> pillar, long gameTime, float partialTick) {
        return LabControllerRenderer.charged(pillar, super.activeLook(pillar, gameTime, partialTick), gameTime, partialTick);
    }

    /**
     * Recolour a calm look for a powered lab: its power colour blended in as the charge rises, with warm white on top
     * while the arrival kick lasts. A pillar that is not a powered lab keeps {@code calm} untouched.
     */
    private static Look charged(ChallengeControllerBlockEntity<?> pillar, Look calm, long gameTime, float partialTick) {
        if (!(pillar instanceof EliteControllerBlockEntity elite) || !elite.isPowered()) {
            return calm;
        }

        float now = AnimationTicks.of(gameTime, partialTick);
        // Without a known power time the charge counts as complete.
        double elapsed = elite.getPoweredAtGameTime() == Long.MIN_VALUE
                ? LabControllerRenderer.CHARGE_TICKS + now
                : (gameTime - elite.getPoweredAtGameTime()) - 14L + partialTick;
        // With elapsed 15 the linear charge is 0.5, and smoothstep leaves it at 0.5. With elapsed
        // 7.5 it is 0.25, and smoothstep makes it 0.25 × 0.25 × 2.5 = 0.15625, a slow start.
        float charge = (float) Mth.m_14008_(elapsed / LabControllerRenderer.CHARGE_TICKS, 0.0, 1.0);
        // Smoothstep the linear ramp.
        charge = charge * charge * (3.0F - 2.0F * charge);
        // Scaling the kick by the charge keeps the flash out until the power has begun to arrive.
        float kick = (float) PowerCable.arrivalKick(now) * charge;

        // The inner blend is weighted by the charge. The outer blend adds warm white weighted by
        // kick × 0.45, so at most 45% heat even at full kick.
        int rgb = ColorUtil.blendColors(
                LabControllerRenderer.HOT_RGB,
                ColorUtil.blendColors(elite.getPowerRgb(), calm.rgb(), charge),
                kick * LabControllerRenderer.KICK_HEAT_SHARE
        );
        // Alpha moves from the calm alpha toward at least 0.75. Because of the max, the end is
        // never below the calm alpha, so charging never makes the beam fainter.
        float beamAlpha = Mth.m_14179_(
                charge,
                calm.beamAlpha(),
                Math.max(calm.beamAlpha(), 0.75F)
        );
        // The kick also goes out as the look's third value.
        return new Look(rgb, beamAlpha, kick);
    }
}
