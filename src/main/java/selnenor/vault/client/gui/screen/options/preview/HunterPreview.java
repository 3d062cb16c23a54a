package selnenor.vault.client.gui.screen.options.preview;

import selnenor.vault.client.gui.screen.options.OptionsMenu;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.style.InsetInk;
import selnenor.vault.client.render.hunter.HunterDisplayMode;
import selnenor.vault.client.render.hunter.HunterOutlineMode;
import selnenor.vault.client.render.hunter.HunterOutlineThickness;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModOptions;
import selnenor.vault.skill.ability.effect.spi.HunterAbility;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The live mock of the hunter highlight: the current hunter options applied to a row of three
 * chests (wooden, gilded, ornate). Depending on the display mode the chests get outlines,
 * particles, or — when grouped — a single diamond marker above the row.
 */
@OnlyIn(Dist.CLIENT)
public final class HunterPreview {
    /** One mock container. */
    private record ShownChest(Item item, HunterAbility.Target target) {}

    /** Three chests, three colors: the rarity color & outline style differences read at a glance. */
    private static final List<ShownChest> MIXED_CHESTS = List.of(
        new ShownChest(ModBlocks.WOODEN_CHEST_ITEM, HunterAbility.Target.WOODEN),
        new ShownChest(ModBlocks.GILDED_CHEST_ITEM, HunterAbility.Target.GILDED),
        new ShownChest(ModBlocks.ORNATE_CHEST_ITEM, HunterAbility.Target.ORNATE)
    );
    /** Three of one chest: GROUPED shows a single marker above the row. */
    private static final List<ShownChest> GROUPED_CHESTS = List.of(
        new ShownChest(ModBlocks.WOODEN_CHEST_ITEM, HunterAbility.Target.WOODEN),
        new ShownChest(ModBlocks.WOODEN_CHEST_ITEM, HunterAbility.Target.WOODEN),
        new ShownChest(ModBlocks.WOODEN_CHEST_ITEM, HunterAbility.Target.WOODEN)
    );

    private static final float CHEST_SIZE = 20.0F;
    private static final float CHEST_SPACING = 34.0F;

    /**
     * The grouped row is 64px wide, against 88px for the mixed row.
     */
    private static final float GROUPED_CHEST_SPACING = 22.0F;

    /** Highlight cycle: shown for SHOWN_MS, hidden for HIDDEN_MS, fading in and out at the ends of the shown phase. */
    private static final long SHOWN_MS = 3000L;
    /**
     * One full cycle is 3600ms: 3000 shown, 600 hidden.
     */
    private static final long HIDDEN_MS = 600L;
    private static final float FADE_SHARE_OF_SHOWN = 0.25F;

    /** Peak highlight opacity; the highlight never reads as fully solid. */
    private static final float PEAK_ALPHA = 0.8156863F;

    /** How far the chest row sits below the body's vertical center. */
    private static final float CHESTS_LOWERED_BY = 5.0F;

    /**
     * CUBE grows the box 2px per side, giving 24px around a 20px chest. The detailed shape shrinks
     * it 1px per side, giving 18px.
     */
    private static final float CUBE_OUTSET = 2.0F;
    private static final float DETAILED_INSET = 1.0F;
    /** Share of the chest size covered by the small cube outline. */
    private static final float SMALL_CUBE_SHARE = 0.5F;

    /**
     * Scaled by density and floored. Density 0.5 gives 4 particles, and anything below 0.125 gives
     * none.
     */
    private static final int PARTICLES_AT_FULL_DENSITY = 8;
    private static final long PARTICLE_LIFE_MS = 900L;
    private static final float PARTICLE_SPREAD = 5.0F;
    private static final float PARTICLE_RISE = 5.0F;
    private static final float PARTICLE_SIZE = 2.0F;

    /** Floating diamond above the chests: outer in the hunter color, brighter inner. */
    private static final float MARKER_HALF_SIZE = 5.0F;

    private static final float MARKER_GAP_ABOVE_CHESTS = 4.0F;
    private static final float MARKER_INNER_SHARE = 0.42F;
    private static final float MARKER_BRIGHTER = 0.35F;

    /** White fallback color. */
    private static final int FALLBACK_COLOR = 0xFFFFFF;

    private static final float HASH_SCALE = 43758.547F;

    private HunterPreview() {}

    public static void draw(OptionsMenu menu, float x, float y, float width, float height) {
        OptionsCanvas canvas = menu.canvas();
        long now = menu.input().now();
        InsetInk.drawAlwaysBlack(canvas, x, y, width, height);
        canvas.pushClip(x + 1, y + 1, width - 2, height - 2);
        canvas.text("Preview", x + 4, y + 3, 0x555555, false);

        HunterDisplayMode mode = ModOptions.HUNTER_DISPLAY_MODE.getValue();
        boolean grouped = mode == HunterDisplayMode.GROUPED;
        List<ShownChest> chests = grouped ? GROUPED_CHESTS : MIXED_CHESTS;
        float spacing = grouped ? GROUPED_CHEST_SPACING : CHEST_SPACING;
        // From the first chest's left edge to the last chest's right edge: 34*2+20 = 88, or
        // 22*2+20 = 64 when grouped.
        float rowWidth = spacing * (chests.size() - 1) + CHEST_SIZE;
        float firstX = x + width / 2.0F - rowWidth / 2.0F;
        float chestY = Math.round(y + (height - CHEST_SIZE) / 2.0F + CHESTS_LOWERED_BY);

        // One alpha for every chest and the marker, so all highlights blink together.
        float alpha = highlightAlpha(now);
        for (int index = 0; index < chests.size(); index++) {
            ShownChest chest = chests.get(index);
            float chestX = Math.round(firstX + index * spacing);
            canvas.item(new ItemStack(chest.item()), chestX, chestY, CHEST_SIZE);
            // The top byte is masked off; opacity comes only from the separate alpha argument.
            int color = ModOptions.getHunterColor(chest.target(), 0xFFFFFF) & 0x00FFFFFF;
            if (mode == HunterDisplayMode.OUTLINES) {
                drawOutline(canvas, chestX, chestY, color, alpha);
            } else if (mode == HunterDisplayMode.PARTICLES) {
                drawParticles(canvas, chestX, chestY, index, color, now);
            }
        }
        // Grouped chests get no outline or particles, only this marker.
        if (grouped) {
            // One marker centered above the grouped row.
            int color = ModOptions.getHunterColor(chests.get(0).target(), 0xFFFFFF) & 0x00FFFFFF;
            float rowCentre = firstX + rowWidth / 2.0F;
            drawMarker(canvas, Math.round(rowCentre), chestY - MARKER_GAP_ABOVE_CHESTS - MARKER_HALF_SIZE, color, alpha);
        }
        canvas.popClip();
    }

    /**
     * Show/hide ramp on one shared clock: during the shown phase the alpha ramps up over
     * FADE_SHARE_OF_SHOWN, holds, and ramps back down over the same share; during the hidden
     * phase it is zero.
     */
    private static float highlightAlpha(long now) {
        // Phase comes from the absolute clock, not from when the screen opened.
        long inCycle = now % (SHOWN_MS + HIDDEN_MS);
        if (inCycle >= SHOWN_MS) {
            return 0.0F;
        }
        float shownShare = inCycle / (float) SHOWN_MS;
        // At 375ms shownShare is 0.125, so fade is 0.5. The highlight is at full PEAK_ALPHA from
        // 750ms to 2250ms.
        float fade = Math.min(1.0F, Math.min(shownShare, 1.0F - shownShare) / FADE_SHARE_OF_SHOWN);
        return PEAK_ALPHA * fade;
    }

    /** Outline around the chest in the chosen shape; thicker settings add lines inward. */
    private static void drawOutline(OptionsCanvas canvas, float chestX, float chestY, int color, float alpha) {
        if (alpha <= 0.0F) {
            return;
        }
        HunterOutlineMode shape = ModOptions.HUNTER_OUTLINE_MODE.getValue();
        float size;
        float outlineX;
        float outlineY;
        switch (shape) {
            case CUBE -> {
                size = CHEST_SIZE;
                outlineX = chestX - CUBE_OUTSET;
                outlineY = chestY - CUBE_OUTSET;
                size += CUBE_OUTSET * 2.0F;
            }
            case CUBE_SMALL -> {
                // 10px, centered inside the 20px chest.
                size = Math.round(CHEST_SIZE * SMALL_CUBE_SHARE);
                outlineX = chestX + (CHEST_SIZE - size) / 2.0F;
                outlineY = chestY + (CHEST_SIZE - size) / 2.0F;
            }
            // Covers every shape other than the two cube modes.
            default -> {
                size = CHEST_SIZE;
                outlineX = chestX + DETAILED_INSET;
                outlineY = chestY + DETAILED_INSET;
                size -= DETAILED_INSET * 2.0F;
            }
        }
        int lines = linesFor(ModOptions.HUNTER_OUTLINE_THICKNESS.getValue());
        // Each extra line steps 1px inward and 2px smaller. THICK on a 24px cube draws 24, 22 and
        // 20.
        for (int line = 0; line < lines; line++) {
            canvas.outline(outlineX + line, outlineY + line, size - line * 2.0F, size - line * 2.0F, color, alpha);
        }
    }

    /** Outline lines per thickness setting. */
    private static int linesFor(HunterOutlineThickness thickness) {
        // The switch covers exactly the three constants, so a new thickness needs a case here.
        return switch (thickness) {
            case THIN -> 1;
            case NORMAL -> 2;
            case THICK -> 3;
        };
    }

    /** Each particle lives on a deterministic, phase-offset loop. */
    private static void drawParticles(OptionsCanvas canvas, float chestX, float chestY, int chestIndex, int color, long now) {
        double density = ModOptions.HUNTER_PARTICLE_DENSITY.getValue().getDensity();
        int particles = (int) Math.floor(PARTICLES_AT_FULL_DENSITY * density);
        for (int particle = 0; particle < particles; particle++) {
            float seed = chestIndex * 31 + particle * 7 + 1.0F;
            // The per-particle offset staggers the loops so particles don't restart in unison.
            long shifted = now + (long) (hash(seed) * PARTICLE_LIFE_MS);
            // Counts completed loops. Feeding it into the spot hashes moves each particle
            // somewhere new every 900ms.
            long life = shifted / PARTICLE_LIFE_MS;
            float progress = (shifted % PARTICLE_LIFE_MS) / (float) PARTICLE_LIFE_MS;
            // The spot lands in a 30px square: the chest plus 5px on each side.
            float spotX = chestX - PARTICLE_SPREAD + hash(seed + life * 3.1F) * (CHEST_SIZE + PARTICLE_SPREAD * 2);
            float spotY = chestY - PARTICLE_SPREAD + hash(seed * 1.7F + life * 5.3F) * (CHEST_SIZE + PARTICLE_SPREAD * 2);
            float glow = Mth.m_14031_(progress * (float) Math.PI); // Life phase: a spark, not a strobe.
            canvas.fill(
                Math.round(spotX),
                Math.round(spotY - progress * PARTICLE_RISE),
                PARTICLE_SIZE,
                PARTICLE_SIZE,
                color,
                PEAK_ALPHA * glow
            );
        }
    }

    /** The floating marker: a diamond in the hunter color with a smaller, lighter diamond inside. */
    private static void drawMarker(OptionsCanvas canvas, float centerX, float centerY, int color, float alpha) {
        if (alpha <= 0.0F) {
            return;
        }
        drawDiamond(canvas, centerX, centerY, MARKER_HALF_SIZE, color, alpha);
        drawDiamond(
            canvas,
            centerX,
            centerY,
            Math.round(MARKER_HALF_SIZE * MARKER_INNER_SHARE),
            ColorUtil.liftTowardWhite(color, MARKER_BRIGHTER),
            alpha
        );
    }

    private static void drawDiamond(OptionsCanvas canvas, float centerX, float centerY, float halfSize, int color, float alpha) {
        // A half-size of 5 gives 11 rows with widths 1, 3 … 11 … 3, 1. The inner half-size of 2
        // gives 5 rows.
        int rows = Math.round(halfSize);
        for (int row = -rows; row <= rows; row++) {
            float rowHalfWidth = rows - Math.abs(row);
            canvas.fill(centerX - rowHalfWidth, centerY + row, rowHalfWidth * 2 + 1, 1, color, alpha);
        }
    }

    // Deterministic per-particle knobs: a sine-hash keeps particles on steady loops between ticks.
    private static float hash(float value) {
        // Same input always gives the same output, with no Random state, so particles stay put
        // between frames.
        float scaled = Mth.m_14031_(value) * HASH_SCALE;
        return scaled - Mth.m_14143_(scaled);
    }
}
