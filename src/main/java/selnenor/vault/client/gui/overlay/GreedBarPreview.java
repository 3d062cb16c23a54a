/*
 * Draws previews over the party progress bar. render builds a Bar from the fill rectangle and the
 * objective's shared progress, then draws markers for running gambles. It then shows either the
 * cost of a hovered seal or, when no seal is hovered, the requirement that a looked-at wager
 * pillar would add. A hovered seal always ends the pass, even when its own preview is skipped.
 * Every layer reads the same wall-clock time, so the drain, the striped shortfall and the edge
 * marker pulse together. Each colour is an alpha shifted into the top byte of an RGB constant.
 */
package selnenor.vault.client.gui.overlay;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.entity.GreedWagerTileEntity;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.core.vault.ClientVaults;
import selnenor.vault.core.vault.objective.GreedRushObjective;
import selnenor.vault.core.vault.objective.greed.GreedClusterPlan;
import selnenor.vault.core.vault.objective.greed.GreedSeal;
import selnenor.vault.core.vault.objective.greed.GreedTrialKind;
import selnenor.vault.core.vault.objective.greed.GreedWager;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Previews on the party bar what a hovered seal or a looked-at wager pillar would cost, and marks the
 * targets of running gambles.
 */
@OnlyIn(Dist.CLIENT)
public final class GreedBarPreview {
    /**
     * Period handed to GuiMotion.pulse; every layer uses it, so they all pulse in phase.
     */
    private static final long PULSE_MS = 900L;
    /**
     * The stripes move one step every 90 ms, and the pattern repeats every STRIPE_WIDTH * 2 = 4
     * pixels.
     */
    private static final long STRIPE_STEP_MS = 90L;
    private static final int STRIPE_WIDTH = 2;
    /**
     * Each layer's MIN and PEAK alphas are the range pulsedAlpha moves between.
     */
    private static final int DRAIN_RGB = 0x140A00;
    private static final int DRAIN_MIN_ALPHA = 96;
    private static final int DRAIN_PEAK_ALPHA = 176;
    private static final int SHORT_RGB = 0xFF6B5A;
    private static final int SHORT_MIN_ALPHA = 64;
    private static final int SHORT_PEAK_ALPHA = 144;
    private static final int EDGE_RGB = 0xFFF3D6;
    private static final int EDGE_PEAK_ALPHA = 224;
    /** The bar requirement before any wager, in percent. */
    private static final int FULL_PERCENT = 100;

    private GreedBarPreview() {}

    /** Screen bounds of the party bar fill, with its current progress and target. */
    public record Bar(int startX, int topY, int endX, int bottomY, int current, int target) {
        /**
         * Width of the fill area in pixels; xAt scales every share by it.
         */
        int width() {
            return this.endX - this.startX;
        }

        /**
         * Converts a share of the bar to a screen x, truncating to an int; for example, startX 10,
         * width 100 and share 0.255 give 10 + 25 = 35.
         */
        int xAt(float share) {
            return this.startX + (int) (this.width() * Mth.m_14036_(share, 0.0f, 1.0f));
        }

        /**
         * Treats a progress value as a fraction of target; for example, value 30 of target 120 is
         * share 0.25. render returns before building a Bar when target is not positive, so this
         * division never sees a zero target.
         */
        int xAtValue(int value) {
            return this.xAt((float) value / this.target);
        }
    }

    /**
     * wageredBarPercent is the percent already added to the requirement; drawAddedRequirement
     * needs it to size the extra share.
     */
    public static void render(PoseStack pose, GreedRushObjective objective, int wageredBarPercent,
            float partialTicks, int fillStartX, int fillTopY, int fillEndX, int fillBottomY) {
        Minecraft mc = Minecraft.m_91087_();
        int target = objective.getPartyBarTarget();
        // Draws nothing without a local player, because the seal cost reads it. Also draws nothing
        // for a target of zero or less, which xAtValue could not divide by.
        if (mc.f_91074_ == null || target <= 0) {
            return;
        }

        Bar bar = new Bar(fillStartX, fillTopY, fillEndX, fillBottomY, objective.getSharedBarProgress(), target);
        // One timestamp per frame keeps all the pulses and the stripe scroll in step.
        long now = System.currentTimeMillis();
        // Gamble markers come first, so the seal or wager preview is drawn after them. With no
        // active vault, the bar count falls back to 0.
        drawGambleMarkers(pose, objective, bar,
                ClientVaults.getActive().map(GreedRushObjective::getCompletedBars).orElse(0), now);

        Optional<GreedSeal> seal = objective.getClusterPlan()
                .flatMap(plan -> GreedSealCard.findHoveredSeal(mc, plan, partialTicks));
        // A hovered seal takes priority, and the pillar preview is never shown in the same frame.
        if (seal.isPresent()) {
            // No cost preview while the seal key is held.
            if (!GreedSealCard.holdsSealKey(mc)) {
                // The seal's cost comes from the solo bar target and the local player, while the
                // bar itself uses the party target. This preview is drawn at full alpha.
                drawSealCost(pose, bar, seal.get().getCostAmount(objective.getSoloBarTarget(), mc.f_91074_), now, 1.0f);
            }
            return;
        }

        Optional<GreedWagerTileEntity> lookedAt = GreedBannerOverlay.findLookedAtPillar(mc);
        if (lookedAt.isEmpty()) {
            return;
        }

        // With no active vault this defaults to true, so only wagers marked mid-run pass the
        // filter below.
        boolean runStarted = ClientVaults.getActive()
                .map(GreedRushObjective::hasRunStarted)
                .orElse(true);
        // The preview borrows the pillar's hover-text alpha, so it fades in and out with that
        // text.
        float alpha = lookedAt.get().getHoverTextAlpha(partialTicks);
        // Only BAR wagers with a positive amount add to the bar requirement.
        GreedBannerOverlay.findUnplacedWager(lookedAt.get())
                .filter(wager -> wager.isMidRun() || !runStarted)
                .filter(wager -> wager.getCost() == GreedWager.Cost.BAR)
                .filter(wager -> wager.getCostAmount() > 0)
                .ifPresent(wager -> drawAddedRequirement(pose, bar, wageredBarPercent,
                        wager.getCostAmount(), now, alpha));
    }

    /** Shows the part of the fill a seal would consume, or how far the fill falls short of the cost. */
    private static void drawSealCost(PoseStack pose, Bar bar, int cost, long now, float alpha) {
        // A zero or negative cost leaves nothing to preview.
        if (cost <= 0) {
            return;
        }

        int fillX = bar.xAtValue(bar.current());
        // If the fill covers the cost, the consumed slice is shaded. For example, with target 100,
        // current 60 and cost 20, the drain runs from 40 to 60 and the edge sits at 40. Otherwise,
        // with current 10 and cost 30, the whole fill drains, stripes cover 10 to 30, and the edge
        // marks 30.
        if (bar.current() >= cost) {
            int endX = bar.xAtValue(bar.current() - cost);
            drawDrain(pose, bar, endX, fillX, now, alpha);
            drawEdge(pose, bar, endX, now, alpha);
        } else {
            drawDrain(pose, bar, bar.startX(), fillX, now, alpha);
            int neededX = bar.xAtValue(cost);
            drawShortStripes(pose, bar, fillX, neededX, now, alpha);
            drawEdge(pose, bar, neededX, now, alpha);
        }
    }

    /**
     * Shows how the bar would shrink when a wager adds `qty` percent to the requirement.
     */
    private static void drawAddedRequirement(PoseStack pose, Bar bar, int wagerPercent, int qty,
            long now, float alpha) {
        // A fully faded pillar text skips the preview entirely.
        if (alpha <= 0.0f) {
            return;
        }

        // The requirement before this wager occupies (100 + wagered) / (100 + wagered + added) of the bar.
        int requirementBefore = FULL_PERCENT + wagerPercent;
        // Example: with 20 percent already wagered and 30 added, requirementBefore is 120 and
        // baseRoot is 120 / 150 = 0.8.
        float baseRoot = (float) requirementBefore / (requirementBefore + qty);
        int fillX = bar.xAtValue(bar.current());
        // The existing fill shrinks by the same ratio, because the same progress now counts
        // against a larger requirement. A fill ending 100 pixels past startX ends at 80, and the
        // 80 to 100 part is drained.
        int baseEndX = bar.startX() + (int) ((fillX - bar.startX()) * baseRoot);
        drawDrain(pose, bar, baseEndX, fillX, now, alpha);
        // The stripes cover the share that the wager adds, from 0.8 of the width to the end of the
        // bar.
        int addedStartX = bar.xAt(baseRoot);
        drawShortStripes(pose, bar, addedStartX, bar.endX(), now, alpha);
        drawEdge(pose, bar, addedStartX, now, alpha);
    }

    /**
     * Empty or reversed ranges are skipped, so callers need not order or test their bounds.
     */
    private static void drawDrain(PoseStack pose, Bar bar, int x0, int x1, long now, float alpha) {
        if (x1 <= x0) {
            return;
        }

        int a = pulsedAlpha(DRAIN_MIN_ALPHA, DRAIN_PEAK_ALPHA, now, alpha);
        GuiComponent.m_93172_(pose, x0, bar.topY(), x1, bar.bottomY(), a << 24 | DRAIN_RGB);
    }

    private static void drawShortStripes(PoseStack pose, Bar bar, int x0, int x1, long now, float alpha) {
        if (x1 <= x0) {
            return;
        }

        int a = pulsedAlpha(SHORT_MIN_ALPHA, SHORT_PEAK_ALPHA, now, alpha);
        // scroll cycles from 0 to 3 as time passes, which moves the stripe pattern.
        int scroll = (int) ((now / STRIPE_STEP_MS) % (STRIPE_WIDTH * 2L));
        for (int x = x0; x < x1; x++) {
            // floorMod keeps the phase tied to startX and non-negative. With scroll 1, columns
            // startX and startX+3 are drawn and startX+1 and startX+2 are not.
            if (Math.floorMod(x - bar.startX() + scroll, STRIPE_WIDTH * 2) < STRIPE_WIDTH) {
                GuiComponent.m_93172_(pose, x, bar.topY(), x + 1, bar.bottomY(), a << 24 | SHORT_RGB);
            }
        }
    }

    /**
     * completedBars is matched against each gamble's target bar count. A gamble with no target bar
     * maps to -1, which matches no non-negative count.
     */
    private static void drawGambleMarkers(PoseStack pose, GreedRushObjective objective, Bar bar,
            int completedBars, long now) {
        // Marks the target of every running, unwon gamble of a chosen seal that aims at the current bar.
        objective.getClusterPlan()
                .map(GreedClusterPlan::getSeals)
                .stream()
                .flatMap(Collection::stream)
                .filter(seal -> seal.getState() == GreedSeal.State.CHOSEN)
                .flatMap(seal -> seal.getEventGamble().stream())
                .filter(gamble -> gamble.isRunning()
                        && !gamble.isWon()
                        && gamble.getTargetBars().orElse(-1) == completedBars)
                .forEach(gamble -> drawEdge(pose, bar, bar.xAtValue(gamble.getTargetProgress()), now,
                        1.0f, GreedTrialKind.GAMBLE.getRgb()));
    }

    /**
     * The default edge uses the cream EDGE_RGB; gamble markers pass their own colour instead.
     */
    private static void drawEdge(PoseStack pose, Bar bar, int x, long now, float alpha) {
        drawEdge(pose, bar, x, now, alpha, EDGE_RGB);
    }

    private static void drawEdge(PoseStack pose, Bar bar, int x, long now, float alpha, int rgb) {
        x = Mth.m_14045_(x, bar.startX(), bar.endX() - 1);
        // The edge always pulses up from a fixed minimum alpha of 112.
        int a = pulsedAlpha(112, EDGE_PEAK_ALPHA, now, alpha);
        // The marker reaches one pixel above and below the fill, so it stands out from the shaded
        // layers.
        GuiComponent.m_93172_(pose, x, bar.topY() - 1, x + 1, bar.bottomY() + 1, a << 24 | rgb);
    }

    /**
     * Combines the shared pulse with the min and max pair through Mth.m_14179_, then weights the
     * result by the caller's alpha. One clock therefore drives every layer, and a fading hover
     * fades the preview too.
     */
    private static int pulsedAlpha(int minAlpha, int maxAlpha, long now, float alpha) {
        float pulse = GuiMotion.pulse(now, PULSE_MS);
        return Math.round(Mth.m_14179_(pulse, minAlpha, maxAlpha)
                * Mth.m_14036_(alpha, 0.0f, 1.0f));
    }
}
