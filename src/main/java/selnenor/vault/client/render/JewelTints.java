/*
 * Chooses the colour of a jewel's gem layer and remembers the last result, so repeated calls for
 * one stack within one frame reuse it. tintColor checks the layer, then the one-entry cache, and
 * only on a miss calls gemColor. gemColor uses JewelItem's colour for ordinary jewels; otherwise
 * glowColor animates through the palette from uniquePalette.
 */
package selnenor.vault.client.render;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.client.util.ClientScheduler;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.marks.GearMark;
import selnenor.vault.gear.marks.GearMarks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.item.tool.JewelItem;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Picks the gem tint of jewels.
 *
 * Identified real uniques glow through a palette of colours, configured per unique or else
 * taken from the affixes; every other jewel uses its plain jewel colour.
 */
public final class JewelTints {
    /** The tint index of the gem layer. */
    private static final int GEM_TINT_INDEX = 0;
    /** How long the glow holds on a colour before easing to the next one. */
    private static final double GLOW_MILLIS_PER_COLOR_STEP = 2500.0;
    /** Returned when there is no tint to apply. */
    private static final int NO_TINT = -1;

    /** The last stack tinted, the frame it was tinted in and its colour. */
    private static volatile GemTintOfFrame lastGemTint = GemTintOfFrame.NONE;

    private JewelTints() {
    }

    /**
     * Whether the jewel is coloured by its unique palette: a real unique that is not unidentified.
     */
    public static boolean showsUniqueLook(ItemStack stack) {
        return showsUniqueLook(GearDataCache.of(stack));
    }

    /** The tint of the given layer, computed once per stack and frame. */
    public static int tintColor(ItemStack stack, int tintIndex) {
        // Every layer except 0 gets NO_TINT.
        if (tintIndex != GEM_TINT_INDEX) {
            return NO_TINT;
        }
        double frameMillis = ClientScheduler.INSTANCE.getFrameMillis();
        // Read once into a local, so the check and the returned colour come from the same record
        // even if another thread replaces the field.
        GemTintOfFrame remembered = lastGemTint;
        // Matches only the very same stack object in the very same frame; an equal copy, or
        // another stack tinted in between, forces a recompute.
        if (remembered.isFor(stack, frameMillis)) {
            return remembered.color();
        }
        int color = gemColor(GearDataCache.of(stack), frameMillis);
        // Replaces the single entry, so only the most recent stack is kept.
        lastGemTint = new GemTintOfFrame(stack, frameMillis, color);
        return color;
    }

    /**
     * A colour remembered for one stack in one frame. Palettes move with the clock,
     * so the colour only holds for the frame it was computed in.
     */
    private record GemTintOfFrame(ItemStack stack, double frameMillis, int color) {
        /**
         * NaN never equals any number, so this starting entry never matches a lookup.
         */
        private static final GemTintOfFrame NONE = new GemTintOfFrame(ItemStack.f_41583_, Double.NaN, NO_TINT);

        private boolean isFor(ItemStack otherStack, double otherFrameMillis) {
            return stack == otherStack && frameMillis == otherFrameMillis;
        }
    }

    private static int gemColor(GearDataCache cache, double frameMillis) {
        if (!showsUniqueLook(cache)) {
            return JewelItem.getColor(cache);
        }
        return glowColor(uniquePalette(cache), frameMillis);
    }

    private static boolean showsUniqueLook(GearDataCache cache) {
        return GearMarks.isRealUnique(cache) && !cache.getMarks().contains(GearMark.UNIDENTIFIED);
    }

    /** Configured colours for this exact unique, else the affix rolled ones. */
    private static List<Integer> uniquePalette(GearDataCache cache) {
        ResourceLocation uniqueItemKey = cache.getUniqueItemKey();
        // Without a unique key the configured palette is skipped.
        List<Integer> configuredColors = uniqueItemKey == null
                ? List.of()
                : ModConfigs.UNIQUE_GEAR.getJewelColorsRgb(uniqueItemKey);
        if (!configuredColors.isEmpty()) {
            return configuredColors;
        }
        List<Integer> affixColors = cache.getJewelColorComponents();
        // A null affix list becomes empty, which glowColor turns into NO_TINT.
        return affixColors == null ? List.of() : affixColors;
    }

    /**
     * Eases from each palette colour to the next and loops back to the first.
     * A single colour stays as it is; an empty palette gives no tint.
     */
    private static int glowColor(List<Integer> palette, double nowMillis) {
        int colorCount = palette.size();
        if (colorCount == 0) {
            return NO_TINT;
        }
        if (colorCount == 1) {
            return palette.get(0);
        }
        double cycleMillis = colorCount * GLOW_MILLIS_PER_COLOR_STEP;
        // With 3 colours the cycle is 7500 ms; at 9000 ms the remainder 1500 gives a step position
        // of 0.6, so the colour blends from colour 0 towards colour 1 by SMOOTHSTEP of 0.6.
        double stepPosition = (nowMillis % cycleMillis) / GLOW_MILLIS_PER_COLOR_STEP;
        // Keeps the index inside the palette if rounding brings the position up to colorCount.
        int fromIndex = Math.min((int) stepPosition, colorCount - 1);
        // The last colour wraps to the first, which closes the loop.
        int toIndex = (fromIndex + 1) % colorCount;
        float blendTowardNext = Easing.SMOOTHSTEP.calc((float) (stepPosition - fromIndex));
        return ColorUtil.mixRgb(palette.get(fromIndex), palette.get(toIndex), blendTowardNext);
    }
}
