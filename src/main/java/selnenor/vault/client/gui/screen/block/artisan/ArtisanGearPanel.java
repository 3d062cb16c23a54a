/*
 * Draws the artisan screen's gear panel at x 180..340: the gear name, a level and kind line, the
 * crafting potential readout with an animated gauge, and the affix stat list. When the gear stack
 * changes, the screen calls litParts, which timestamps rarity and level changes in partLitAt. The
 * screen then calls draw each frame with a Preview of the selected action. The preview's targets
 * drive the part glow and the list's shares and warnings. Its cost or refill drives the potential
 * text and the gauge blinks. Between frames the panel keeps state in partLitAt, in the StatList,
 * and in the input spring keyed "artisan:gauge".
 */
package selnenor.vault.client.gui.screen.block.artisan;

import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.helper.GuiMotion;
import selnenor.vault.client.gui.screen.greed.GreedScreenEffects;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.stats.StatList;
import selnenor.vault.client.gui.screen.stats.StatListChanges;
import selnenor.vault.client.gui.screen.stats.StatListGroup;
import selnenor.vault.client.gui.screen.stats.StatPick;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.data.ReadOnlyVaultGearData;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.init.ModGearAttributes;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class ArtisanGearPanel
{
    // Panel palette: text, level readout, potential numbers and gauge marks.
    static final int TITLE_RGB        = 0x3F3F3F;
    /**
     * The level value's normal colour; LIT_PART_RGB replaces it while the part is lit.
     */
    private static final int LEVEL_RGB        = 0x3A4C9A;
    private static final int LIT_PART_RGB     = 0xB07A00;
    private static final int COST_OK_RGB      = 0x2F7F2F;
    private static final int COST_SHORT_RGB   = 0xAA2222;
    private static final int WHITE_RGB        = 0xFFFFFF;
    private static final int BLACK_RGB        = 0x000000;
    private static final int SHORT_RGB        = 0xFF5555;
    private static final int REFILL_RGB       = 0x9CFF6B;

    private static final float GAUGE_HUE_SPAN = 0.33f; // HSB hue span across 0..100%: red -> green
    /**
     * Saturation is always 1 and brightness this value, so only the hue changes with the fill
     * level.
     */
    private static final float GAUGE_BRIGHTNESS = 0.66f;

    // How much white is blended into the top line of the gauge fill.
    private static final float GAUGE_TOP_LIGHT = 0.35f;
    // Glow behind the level line while the preview touches rarity or level.
    private static final float PART_LIGHT_BASE      = 0.18f;
    private static final float PART_LIGHT_SWING     = 0.08f;
    /**
     * The part glow divides now by this value and passes the result to wave without a 2π factor,
     * unlike the cost and refill blinks.
     */
    private static final long PART_LIGHT_PERIOD_MS  = 220L;
    /**
     * Opacity of the cost blink in drawGauge, as base plus swing times the wave value.
     */
    private static final float COST_BLINK_BASE      = 0.45f;
    private static final float COST_BLINK_SWING     = 0.35f;

    /**
     * Opacity of the refill blink over the empty part of the gauge.
     */
    private static final float REFILL_BLINK_BASE    = 0.35f;
    private static final float REFILL_BLINK_SWING   = 0.30f;

    // Text left inset when the gear slot sits inside the panel.
    private static final int TEXT_LEFT_WITH_SLOT = 50;

    // Minimum gap between the cost and the result on the potential line.
    private static final int POTENTIAL_TEXT_GAP = 4;

    /**
     * Shown in place of the remaining potential when the cost exceeds the current potential.
     */
    private static final String NOT_ENOUGH = "Not enough";

    private final OptionsCanvas canvas;
    private final OptionsInput input;
    private final StatList affixList;
    // When each gear part (rarity / level) last changed.
    private final Map<String, Long> partLitAt = new HashMap<>();

    // Preview of the selected action: affected targets, potential cost, refill and whether it's blocked.
    record Preview(@Nullable ArtisanTargets targets, int potentialUse,
                   boolean refill, boolean blocked)
    {
        /**
         * NONE has no targets and is blocked, so the potential line and the gauge skip every
         * preview element.
         */
        static final Preview NONE = new Preview(null, 0, false, true);
    }

    ArtisanGearPanel(OptionsCanvas canvas, OptionsInput input, GreedScreenEffects effects)
    {
        this.canvas = canvas;
        this.input = input;
        // The affix list is created once and kept, so its change animations keep running across
        // frames.
        this.affixList = new StatList(canvas, input, "artisan").effects(effects);
    }

    boolean isPlayingChanges()
    {
        // The screen can use this to tell when the list is still animating a change.
        return affixList.isPlayingChanges();
    }

    // Marks rarity and level as lit when they differ between the two stacks.
    void litParts(ItemStack before, ItemStack after, long now)
    {
        // If either stack lacks vault gear data, nothing is recorded and no part lights up.
        if (!VaultGearData.hasData(before) || !VaultGearData.hasData(after)) return;
        ReadOnlyVaultGearData oldData = GearDataCache.readVaultGear(before);
        ReadOnlyVaultGearData newData = GearDataCache.readVaultGear(after);
        // Each stored time keeps the part lit for 1500 ms in isPartLit; a later change overwrites
        // the time and restarts the window.
        if (oldData.getRarity() != newData.getRarity()) this.partLitAt.put("rarity", now);
        if (oldData.getItemLevel() != newData.getItemLevel()) this.partLitAt.put("level", now);
    }

    void draw(ItemStack gear, List<StatListGroup> groups, @Nullable StatListChanges changes,
              boolean slotInPanel, Preview preview,
              Map<String, StatList.Spotlight> spotlights, @Nullable StatPick pick, long now)
    {
        // The panel background is always drawn, even when no gear is present.
        canvas.nineSlice(ScreenTextures.DEFAULT_WINDOW_BACKGROUND,
                180f, 0f, 160f, 240f);

        // Text starts right of the gear slot when the slot sits inside the panel.
        float textLeft = 180 + (slotInPanel ? TEXT_LEFT_WITH_SLOT : 8);
        // The right text edge is the panel's right edge (340) minus an 8-px margin.
        float textRight = 332f;

        // Swallow clicks on the panel.
        input.hit(canvas, "artisan:panel",
                180f, 0f, 160f, 240f);

        if (gear.m_41619_() || !VaultGearData.hasData(gear))
        {
            // Without vault gear data only the list's inset is drawn; the name, potential and list
            // are skipped.
            canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, 187f, 52f, 146f, 181f);
            return;
        }

        ReadOnlyVaultGearData data = GearDataCache.readVaultGear(gear);
        // A null target set is replaced by none(), so later calls on t need no null check.
        ArtisanTargets t = preview.targets() == null ? ArtisanTargets.none() : preview.targets();

        drawName(gear, data, textLeft, textRight);
        drawLevelLine(data, textLeft, now);

        // Potential line with the red-to-green gauge below it.
        if (data.hasAttribute(ModGearAttributes.MAX_CRAFTING_POTENTIAL))
        {
            int potential = data.getFirstValue(ModGearAttributes.CRAFTING_POTENTIAL).orElse(0);
            // Max potential is at least 1, so the potential/maxPotential divisions in drawGauge
            // never divide by zero. Missing values default to 0 and 1.
            int maxPotential = Math.max(1, data.getFirstValue(ModGearAttributes.MAX_CRAFTING_POTENTIAL).orElse(1));
            drawPotentialLine(potential, maxPotential, preview, textLeft, textRight);
            drawGauge(potential, maxPotential, preview, textLeft, textRight - textLeft, now);
        }
        else
        {
            canvas.text("No crafting potential", textLeft, 31f, TITLE_RGB, false);
        }

        float listY = 52f;
        float listH = 181f;

        if (t.lightsPart("rarity") || t.lightsPart("level"))
        {
            // A glow band from y 19 to 29 sits behind the level line while the previewed action
            // touches rarity or level.
            float am = PART_LIGHT_BASE + PART_LIGHT_SWING * GuiMotion.wave(now / (float) PART_LIGHT_PERIOD_MS);
            canvas.fill(textLeft - 2, 19f, (textRight - textLeft) + 4, 10, 0xFFFFFF, am);
        }

        // Pick marks are only enabled when a pick exists; changes and spotlights are passed
        // through as given.
        StatList.Content listContent = StatList.Content.of(groups)
                .changes(changes).pulsingLight(true).spotlights(spotlights)
                .pick(pick).pickMarks(pick != null);
        // Show the targets' shares and warnings on the list.
        if (t.any())
        {
            listContent.shares(t.shares()).warnings(t.warnings());
        }
        this.affixList.draw(187f, listY, 146f, listH, listContent);
    }

    private void drawName(ItemStack gear, ReadOnlyVaultGearData data, float textLeft, float textRight)
    {
        Component gearName = gear.m_41786_();
        TextColor nameColor = data.getRarity().getDisplayName().m_7383_().m_131135_();
        // The rarity's display style may have no colour; white is then used.
        int nameRgb = nameColor == null ? 0xFFFFFF : nameColor.m_131265_();
        // The name is trimmed to the width between the text edges so it never runs past the panel.
        String name = this.canvas.fitText(gearName.getString(), Math.round(textRight - textLeft));
        this.canvas.text(name, textLeft, 9f, nameRgb, true);
    }

    private void drawLevelLine(ReadOnlyVaultGearData data, float textLeft, long now)
    {
        String levelLabel = "Level ";
        String levelValue = String.valueOf(data.getItemLevel());
        // Two leading spaces separate the kind name from the level value.
        String kindName = "  " + GearMarks.kindName(data).getString();
        float x = textLeft;
        this.canvas.text(levelLabel, x, 20f, TITLE_RGB, false);
        x += this.canvas.textWidth(levelLabel);
        // Each value turns LIT_PART_RGB for its own lit window, independently of the other.
        this.canvas.text(levelValue, x, 20f, isPartLit("level", now) ? LIT_PART_RGB : LEVEL_RGB, false);
        x += this.canvas.textWidth(levelValue);
        this.canvas.text(kindName, x, 20f, isPartLit("rarity", now) ? LIT_PART_RGB : TITLE_RGB, false);
    }

    private boolean isPartLit(String part, long now)
    {
        Long glowTime = this.partLitAt.get(part);
        // A part stamped at now = 1000 stays lit while now is below 2500.
        return glowTime != null && (now - glowTime) < 1500;
    }

    // Potential line: label, then either the refill result or the cost and the remaining potential.
    private void drawPotentialLine(int potential, int maxPotential, Preview preview, float textLeft, float textRight)
    {
        String label = "Potential";

        // Cost or refill text appears only for an unblocked preview with targets; otherwise the
        // plain current/max readout is drawn.
        if (!preview.blocked() && preview.targets() != null)
        {
            String potentialLabel = label + " ";
            this.canvas.text(potentialLabel, textLeft, 31f, TITLE_RGB, false);
            float x = textLeft + this.canvas.textWidth(potentialLabel);
            if (preview.refill())
            {
                this.canvas.text("refill", x, 31f, COST_OK_RGB, false);
                // A refill always shows the result as max/max.
                this.canvas.textRight(maxPotential + "/" + maxPotential, textRight, 31f, COST_OK_RGB, false);
            }
            else
            {
                boolean affordable = preview.potentialUse() <= potential;
                String cost = "-" + preview.potentialUse();
                // With potential 10, max 20 and a cost of 3, this shows "-3" and "7/20". A cost of
                // 12 shows "Not enough", and both parts are red.
                String result = affordable ? (potential - preview.potentialUse()) + "/" + maxPotential : NOT_ENOUGH;
                float resultW = this.canvas.textWidth(result);
                float resultX = textRight - resultW;
                // The cost is dropped when it would come within POTENTIAL_TEXT_GAP of the
                // right-aligned result; the result is always drawn.
                if (x + this.canvas.textWidth(cost) + POTENTIAL_TEXT_GAP <= resultX)
                {
                    this.canvas.text(cost, x, 31f, affordable ? TITLE_RGB : COST_SHORT_RGB, false);
                }
                this.canvas.textRight(result, textRight, 31f, affordable ? TITLE_RGB : COST_SHORT_RGB, false);
            }
            return;
        }

        this.canvas.text(label, textLeft, 31f, TITLE_RGB, false);
        this.canvas.textRight(potential + "/" + maxPotential, textRight, 31f, TITLE_RGB, false);
    }

    private void drawGauge(int potential, int maxPotential, Preview preview, float gaugeX, float gaugeW, long now)
    {
        this.canvas.nineSlice(ScreenTextures.INSET_BLACK_BACKGROUND, gaugeX, 41f, gaugeW, 6f);
        float fillX = gaugeX + 1;
        float fillY = 42f;
        float fillW = gaugeW - 2;
        float fillH = 4f;

        // Current level: the fill springs toward level/maxLevel, its hue going from red (empty)
        // to green (full).
        float level = Mth.m_14036_((float) potential / (float) maxPotential, 0f, 1f);
        // displayLevel eases toward level under the key "artisan:gauge", so the fill animates
        // after the potential changes.
        float displayLevel = this.input.spring("artisan:gauge", level, 9f);
        // The hue runs from 0 (red) at an empty gauge to 0.33 (green) at full. The mask drops the
        // alpha byte that HSBtoRGB sets.
        int fillRgb = Color.HSBtoRGB(GAUGE_HUE_SPAN * level, 1f, GAUGE_BRIGHTNESS) & 0x00FFFFFF;
        int displayFillW = Math.round(fillW * displayLevel);
        float topH = fillH;
        this.canvas.fill(fillX, fillY, displayFillW, topH, fillRgb);
        // Lighter top edge.
        int litRgb = ColorUtil.mixRgb(fillRgb, 0xFFFFFF, GAUGE_TOP_LIGHT);
        this.canvas.fill(fillX, fillY, displayFillW, 1, litRgb);

        // While the sprung fill still runs ahead of the actual level, the excess shows in white.
        int displayWithoutPreview = Math.round(fillW * level);
        // This happens while the spring is still falling after the potential dropped, so the spent
        // amount fades out in white.
        if (displayFillW > displayWithoutPreview)
        {
            this.canvas.fill(fillX + displayWithoutPreview, fillY,
                    displayFillW - displayWithoutPreview, fillH, WHITE_RGB);
        }
        if (preview.blocked() || preview.targets() == null) return;

        // Both blinks share one phase that completes 2π every 620 ms.
        double blinkPhase = now / 620.0 * Math.PI * 2;
        if (preview.refill())
        {
            // Blink the empty part of the gauge that the refill would fill.
            float blinkAm = REFILL_BLINK_BASE + REFILL_BLINK_SWING * GuiMotion.wave(blinkPhase);
            // The refill blink covers from the end of the displayed fill to the gauge's end.
            this.canvas.fill(fillX + displayFillW, fillY, fillW - displayFillW, fillH, REFILL_RGB, blinkAm);
        }
        else if (preview.potentialUse() > 0)
        {
            // Blink the part of the fill that the cost would use up.
            float costAm = COST_BLINK_BASE + COST_BLINK_SWING * GuiMotion.wave(blinkPhase);
            boolean enough = preview.potentialUse() <= potential;
            // With fillW 100, potential 10 of 20 and a cost of 4, the settled fill is 50 px and
            // the debit is 20. The blink then covers 30..50.
            int debit = Math.round(fillW * preview.potentialUse() / maxPotential);
            // Clamped at 0 so a debit wider than the displayed fill blinks the whole fill, not a
            // negative start.
            int costFromBehind = Math.max(0, displayFillW - debit);
            int costRgb = enough ? BLACK_RGB : SHORT_RGB;
            this.canvas.fill(fillX + costFromBehind, fillY, displayFillW - costFromBehind, fillH, costRgb, costAm);

            if (!enough)
            {
                // Redden the whole fill when the cost can't be paid.
                int removeRgb = SHORT_RGB;
                // At least 1 px wide, so the red shows even when the gauge is empty.
                this.canvas.fill(fillX, fillY, Math.max(1, displayFillW), fillH, removeRgb, costAm);
            }
        }
    }
}
