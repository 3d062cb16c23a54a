/*
 * Draws the slim experience bars of the HUD row: a vault-level bar, a vanilla XP bar and a greed
 * reputation bar, shown either as two bars side by side or as one bar that switches content. Every
 * public draw call first runs trackChanges, which compares the player's current levels and tiers
 * with static last-seen values to stamp pop times, flag level sparkles and mark vanilla XP as
 * recently gained. A Swap records which content a bar wants and when that changed, and drawSwap
 * cross-fades the old and new content while sliding their labels. All motion and timing state is
 * static, so every bar drawn here reads and updates the same values.
 */
package selnenor.vault.client.render.hud.modern;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.data.ClientGreedData;
import selnenor.vault.client.data.ClientGreedTreeData;
import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.overlay.VaultBarOverlay;
import selnenor.vault.client.gui.screen.block.VaultEnchanterScreen;
import selnenor.vault.client.render.hud.module.VaultBarDecorations;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModConfigs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.EnchantmentScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ModernXpRow {

    /**
     * Vanilla XP stays relevant for this long after its level or progress last grew; see
     * vanillaIsRelevant.
     */
    private static final double VANILLA_RELEVANT_MS = 3000.0;
    private static final double SWAP_FADE_MS = 300.0;
    private static final float SWAP_SLIDE_PIXELS = 3.0F;
    private static final double LEVEL_POP_MS = 320.0;
    private static final double TIER_POP_MS = 420.0;
    private static final double VANILLA_POP_MS = 300.0;
    private static final float LABEL_POP_STRENGTH = 0.45F;
    private static final double TIER_BRACKET_DIM = 0.8;
    /**
     * Sentinel time far in the past, so the time elapsed since it far exceeds every pop and fade
     * duration here and nothing animates before a real change.
     */
    private static final double NO_POP_AT_MS = -1.0E9;
    private static final int LEVEL_SPARKLES = 14;
    private static final float GLINT_TAIL_ALPHA = 0.45F;
    private static final int REPUTATION_LABEL_GAP = 6;

    public enum Content {
        VAULT, VANILLA, REPUTATION
    }

    /**
     * Per-bar record of the content shown now, the content it replaced and when the switch
     * happened; previous only matters while the fade is running.
     */
    public static final class Swap {
        private Content current;
        private Content previous;
        private double changedAtMs = NO_POP_AT_MS;

        private Swap(Content first) {
            this.current = first;
            this.previous = first;
        }

        /**
         * Repeating the same wanted content every frame keeps changedAtMs unchanged, so a fade
         * runs once per switch. Flipping back mid-fade makes the half-faded content the new
         * previous and restarts the fade from zero.
         */
        private void want(Content wanted, double nowMs) {
            if (wanted != this.current) {
                this.previous = this.current;
                this.current = wanted;
                this.changedAtMs = nowMs;
            }
        }
    }

    /**
     * One motion per content, shared by any bar showing that content, so the vault bar and the
     * single bar animate the same VAULT fill.
     */
    private static final HudBarMotion VAULT = new HudBarMotion();
    private static final HudBarMotion VANILLA = new HudBarMotion();
    private static final HudBarMotion REPUTATION = new HudBarMotion();
    /**
     * Both swaps start with changedAtMs at the sentinel, so the first frame draws its content with
     * no fade.
     */
    private static final Swap RIGHT_BAR = new Swap(Content.VANILLA);
    private static final Swap ONE_BAR = new Swap(Content.VAULT);

    /**
     * A value of -1 means nothing has been seen yet, and trackChanges skips change detection until
     * a first value is stored.
     */
    private static int lastVaultLevel = -1;
    private static int lastPickedTier = -1;
    private static int lastHighestTier = -1;
    private static int lastVanillaLevel = -1;
    private static float lastVanillaProgress = -1.0F;
    private static double levelPopAtMs = NO_POP_AT_MS;
    private static double tierPopAtMs = NO_POP_AT_MS;
    private static double vanillaShownAtMs = NO_POP_AT_MS;
    /**
     * Set by trackChanges on a vault level-up and cleared by the first sparkleIfLevelled call that
     * follows.
     */
    private static boolean pendingLevelSparkles;

    private ModernXpRow() {
    }

    /**
     * The vault bar always uses a fixed width of 81 and never swaps content.
     */
    public static void drawVaultBar(PoseStack poseStack, Player player, int x, int top, double nowMs, float deltaSeconds, HudNumberSize numbers, boolean decorations) {
        trackChanges(player, nowMs);
        drawSlim(poseStack, Content.VAULT, x, top, 81, 1.0F, 0.0F, nowMs, deltaSeconds, numbers);
        sparkleIfLevelled(poseStack, x, top, 81);
        if (decorations) {
            VaultBarDecorations.renderAll(poseStack, x, top, 81, 5);
        }
    }

    public static void drawSecondBar(PoseStack poseStack, Player player, int x, int top, double nowMs, float deltaSeconds, HudNumberSize numbers, boolean reputation) {
        trackChanges(player, nowMs);
        // Reputation replaces vanilla XP only when it is enabled, the herald is completed and
        // vanilla XP is not currently relevant.
        RIGHT_BAR.want(reputation && hasGreed() && !vanillaIsRelevant(nowMs) ? Content.REPUTATION : Content.VANILLA, nowMs);
        drawSwap(poseStack, RIGHT_BAR, x, top, 81, nowMs, deltaSeconds, numbers);
    }

    public static void drawOneBar(PoseStack poseStack, Player player, int x, int top, int width, double nowMs, float deltaSeconds, HudNumberSize numbers, boolean decorations) {
        trackChanges(player, nowMs);
        // Priority order: recent or in-use vanilla XP first, then reputation once greed is
        // unlocked and the vault level is capped, otherwise the vault level.
        Content wanted = vanillaIsRelevant(nowMs)
                ? Content.VANILLA
                : hasGreed() && atLevelCap() ? Content.REPUTATION : Content.VAULT;
        ONE_BAR.want(wanted, nowMs);
        drawSwap(poseStack, ONE_BAR, x, top, width, nowMs, deltaSeconds, numbers);
        sparkleIfLevelled(poseStack, x, top, width);
        // Decorations follow the current content even mid-fade, so they appear at once when
        // switching to VAULT.
        if (decorations && ONE_BAR.current == Content.VAULT) {
            VaultBarDecorations.renderAll(poseStack, x, top, width, 5);
        }
    }

    /**
     * Whichever bar draws first after a level-up consumes the flag, so the shards spawn over that
     * bar only.
     */
    private static void sparkleIfLevelled(PoseStack poseStack, int x, int top, int width) {
        if (pendingLevelSparkles) {
            pendingLevelSparkles = false;
            HudPixelShards.spawn(poseStack, x, top, width, 5.0F, HudBarKind.VAULT.shardRgbs(), LEVEL_SPARKLES, true);
        }
    }

    private static void drawSwap(PoseStack poseStack, Swap swap, int x, int top, int width, double nowMs, float deltaSeconds, HudNumberSize numbers) {
        // With eased at 0.25 the old content draws at alpha 0.75 with its label 0.75 px up, and
        // the new one at alpha 0.25 with its label 2.25 px down.
        float t = GuiMotion.progress(nowMs - swap.changedAtMs, SWAP_FADE_MS);
        float eased = Easing.EASE_IN_OUT_CUBIC.calc(t);
        // Once the fade completes, or when the contents match, only the current content is drawn.
        if (eased < 1.0F && swap.previous != swap.current) {
            drawSlim(poseStack, swap.previous, x, top, width, 1.0F - eased, -SWAP_SLIDE_PIXELS * eased, nowMs, deltaSeconds, numbers);
            drawSlim(poseStack, swap.current, x, top, width, eased, SWAP_SLIDE_PIXELS * (1.0F - eased), nowMs, deltaSeconds, numbers);
        } else {
            drawSlim(poseStack, swap.current, x, top, width, 1.0F, 0.0F, nowMs, deltaSeconds, numbers);
        }
    }

    private static boolean atLevelCap() {
        // Returns false while the levels config is not loaded, so the single bar cannot pick
        // reputation for the cap reason.
        return ModConfigs.LEVELS_META != null && VaultBarOverlay.vaultLevel >= ModConfigs.LEVELS_META.getMaxLevel();
    }

    private static void trackChanges(Player player, double nowMs) {
        int vaultLevel = VaultBarOverlay.vaultLevel;
        // Only a rise of exactly one level pops and sparkles; first sightings, drops and
        // multi-level jumps do not. Jumping the motion to 0 makes the fill grow from empty instead
        // of sliding back from a nearly full bar.
        if (lastVaultLevel >= 0 && vaultLevel == lastVaultLevel + 1) {
            levelPopAtMs = nowMs;
            pendingLevelSparkles = true;
            VAULT.jumpTo(0.0F);
        }
        lastVaultLevel = vaultLevel;
        int pickedTier = pickedTier();
        int highestTier = ClientGreedTreeData.getGreedTier();
        // Any change of either tier, up or down, pops the tier label.
        if (lastPickedTier >= 0 && (pickedTier != lastPickedTier || highestTier != lastHighestTier)) {
            tierPopAtMs = nowMs;
        }
        lastPickedTier = pickedTier;
        lastHighestTier = highestTier;
        // Level drops and rises of more than one are ignored; at the same level, only a progress rise
        // above 1e-4 counts, so losing progress never marks vanilla XP as relevant.
        boolean levelStep = player.f_36078_ >= lastVanillaLevel && player.f_36078_ - lastVanillaLevel <= 1;
        if (lastVanillaLevel >= 0 && levelStep && (player.f_36078_ != lastVanillaLevel || player.f_36080_ > lastVanillaProgress + 1.0E-4F)) {
            vanillaShownAtMs = nowMs;
        }
        lastVanillaLevel = player.f_36078_;
        lastVanillaProgress = player.f_36080_;
    }

    /**
     * Draws nothing when there is no client player; alpha fades the whole bar, while labelOffset
     * moves only the label.
     */
    private static void drawSlim(PoseStack poseStack, Content content, int x, int top, int width, float alpha, float labelOffset, double nowMs, float deltaSeconds, HudNumberSize numbers) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        HudBarMotion motion = motionOf(content);
        float share = shareOf(content, player);
        motion.track(share, 1.0F, nowMs, deltaSeconds);
        int fillWidth = width - 2;
        // For width 81, fillWidth is 79: a share of 0.5 gives floor(0.5 × 80) = 40 pixels, and a
        // share of 1.0 gives 80, capped to 79. Multiplying by fillWidth + 1 lets only a full share
        // reach the last pixel.
        int pixels = Math.min(fillWidth, (int) Math.floor(motion.shown() * (float) (fillWidth + 1)));
        HudBarArt.drawXpEmptySpan(poseStack, x, top, width, alpha);
        HudBarArt.drawXpFillSpan(poseStack, kindOf(content), pixels, x, top, alpha);
        // While the shown fill is still catching up, a white column marks the leading edge with a
        // dimmer one behind it; fills of one pixel or less get no glint.
        if (motion.isMoving(share, 1.0F) && pixels > 1) {
            ModernHud.fill(poseStack, x + pixels, top + 1, 1.0F, 3.0F, 16777215, alpha);
            ModernHud.fill(poseStack, x + pixels - 1, top + 1, 1.0F, 3.0F, 16777215, alpha * GLINT_TAIL_ALPHA);
        }
        if (numbers.isShown()) {
            // Only a bar wider than 81 gets the long reputation label; the standard width falls
            // back to the tier label alone.
            ModernHud.drawCentred(poseStack, labelOf(content, player, width > 81), (float) x + (float) width / 2.0F, (float) (top - 1) + labelOffset, numbers.scale(), alpha, nowMs);
        }
    }

    private static HudBarMotion motionOf(Content content) {
        return switch (content) {
            case VAULT -> VAULT;
            case VANILLA -> VANILLA;
            case REPUTATION -> REPUTATION;
        };
    }

    private static HudBarKind kindOf(Content content) {
        return switch (content) {
            case VAULT -> HudBarKind.VAULT;
            case VANILLA -> HudBarKind.VANILLA;
            case REPUTATION -> HudBarKind.REPUTATION;
        };
    }

    private static float shareOf(Content content, Player player) {
        return switch (content) {
            case VAULT -> VaultBarOverlay.levelProgress();
            case VANILLA -> Math.max(0.0F, Math.min(1.0F, player.f_36080_));
            case REPUTATION -> reputationShare();
        };
    }

    /**
     * Returns 0 without config and 1 at or past the last trial tier or with a non-positive
     * threshold; otherwise reputation over threshold, clamped. For example, 50 reputation against
     * a threshold of 200 gives 0.25.
     */
    private static float reputationShare() {
        if (ModConfigs.GREED == null) {
            return 0.0F;
        }
        int greedTier = ClientGreedTreeData.getGreedTier();
        if (greedTier >= ModConfigs.GREED.getLastTrialTier()) {
            return 1.0F;
        }
        int threshold = ModConfigs.GREED.getReputationThreshold(greedTier);
        return threshold <= 0 ? 1.0F : Math.max(0.0F, Math.min(1.0F, (float) ClientGreedTreeData.getGreedReputation() / (float) threshold));
    }

    private static List<ModernHud.TextPart> labelOf(Content content, Player player, boolean wide) {
        return switch (content) {
            case VAULT -> List.of(vaultLevelPart());
            case VANILLA -> List.of(ModernHud.TextPart.of(String.valueOf(player.f_36078_), HudBarKind.VANILLA).popping(vanillaShownAtMs, VANILLA_POP_MS, LABEL_POP_STRENGTH));
            case REPUTATION -> wide ? reputationLabel() : greedTierLabel();
        };
    }

    private static ModernHud.TextPart vaultLevelPart() {
        return ModernHud.TextPart.of(String.valueOf(VaultBarOverlay.vaultLevel), HudBarKind.VAULT).popping(levelPopAtMs, LEVEL_POP_MS, LABEL_POP_STRENGTH);
    }

    private static List<ModernHud.TextPart> reputationLabel() {
        List<ModernHud.TextPart> parts = new ArrayList<>();
        parts.add(vaultLevelPart());
        List<ModernHud.TextPart> tier = greedTierLabel();
        for (int index = 0; index < tier.size(); index++) {
            // Only the first tier part gets the gap that separates it from the level; an empty
            // tier list adds nothing.
            parts.add(index == 0 ? tier.get(index).gap(REPUTATION_LABEL_GAP) : tier.get(index));
        }
        // The share is rounded to a whole percent, so 0.256 shows as 26%.
        parts.add(ModernHud.TextPart.of(Math.round(reputationShare() * 100.0F) + "%", HudBarKind.REPUTATION).gap(REPUTATION_LABEL_GAP));
        return parts;
    }

    private static List<ModernHud.TextPart> greedTierLabel() {
        int highestTier = ClientGreedTreeData.getGreedTier();
        // Before any greed tier is reached, the tier label is empty.
        if (highestTier <= 0) {
            return List.of();
        }
        int pickedTier = pickedTier();
        int tierRgb = HudBarKind.VAULT.textRgb();
        int borderRgb = HudBarKind.VAULT.borderRgb();
        // A picked tier at or above the highest one shows the highest tier plainly.
        if (pickedTier >= highestTier) {
            return List.of(new ModernHud.TextPart(String.valueOf(highestTier), tierRgb, borderRgb, tierPopAtMs, TIER_POP_MS, LABEL_POP_STRENGTH, 0));
        }
        // A lower picked tier is shown in dimmed brackets
        int bracketRgb = ColorUtil.scaleRgb(tierRgb, TIER_BRACKET_DIM);
        // The brackets use the sentinel time and zero strength, so only the number between them
        // pops.
        return List.of(
                new ModernHud.TextPart("[", bracketRgb, borderRgb, NO_POP_AT_MS, 1.0, 0.0F, 0),
                new ModernHud.TextPart(String.valueOf(pickedTier), tierRgb, borderRgb, tierPopAtMs, TIER_POP_MS, LABEL_POP_STRENGTH, 0),
                new ModernHud.TextPart("]", bracketRgb, borderRgb, NO_POP_AT_MS, 1.0, 0.0F, 0)
        );
    }

    private static int pickedTier() {
        return ClientGreedTreeData.getTree().getPickedGreedTier();
    }

    private static boolean hasGreed() {
        return ClientGreedData.isCompletedHerald();
    }

    private static boolean vanillaIsRelevant(double nowMs) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Vanilla XP matters while an anvil, enchanting table or vault enchanter screen is open,
        // or for three seconds after vanilla XP grew.
        return screen instanceof AnvilScreen || screen instanceof EnchantmentScreen || screen instanceof VaultEnchanterScreen || nowMs - vanillaShownAtMs < VANILLA_RELEVANT_MS;
    }
}
