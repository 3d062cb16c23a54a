package selnenor.vault.client.gui.style;

import selnenor.vault.config.ColorsConfig;
import selnenor.vault.init.ModConfigs;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Recolours hardcoded text and fill colours drawn on a screen while the active GUI style has a
 * palette. Text goes through {@link #textColour}, fills through {@link #fillColour}. Screens
 * implementing {@link KeepsOwnTextColours} keep their text colours; tooltips and draws wrapped in
 * {@link #drawWithOwnColours} keep all their colours.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class GuiStyleColours {

    private GuiStyleColours() {
    }

    private static boolean drawingScreen;
    private static boolean screenKeepsOwnTextColours;
    private static int tooltipDepth;
    private static int ownColoursDepth;

    /**
     * Highest priority and receiveCanceled, so the flags are set before any other listener draws,
     * even if one of them cancels the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onScreenDrawStart(ScreenEvent.DrawScreenEvent.Pre event) {
        Screen screen = event.getScreen();
        GuiStyleColours.drawingScreen = true;
        GuiStyleColours.screenKeepsOwnTextColours = screen instanceof KeepsOwnTextColours;
        GuiStyleColours.tooltipDepth = 0;
    }

    /**
     * Lowest priority, so every other Post listener still draws with recolouring on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onScreenDrawEnd(ScreenEvent.DrawScreenEvent.Post event) {
        GuiStyleColours.drawingScreen = false;
    }

    /** Resets the screen and tooltip state at the start of every render tick. */
    @SubscribeEvent
    public static void onRenderTickStart(TickEvent.RenderTickEvent event) {
        // Clears the flags each frame, so a frame whose Post event never arrives does not leave
        // recolouring on for drawing outside screens.
        if (event.phase == TickEvent.Phase.START) {
            GuiStyleColours.drawingScreen = false;
            GuiStyleColours.tooltipDepth = 0;
        }
    }

    /** Runs a draw with all recolouring switched off. */
    public static void drawWithOwnColours(Runnable draw) {
        GuiStyleColours.ownColoursDepth++;

        try {
            draw.run();
        } finally {
            GuiStyleColours.ownColoursDepth--;
        }
    }

    /** Whether a draw started by {@link #drawWithOwnColours} is running. */
    public static boolean isDrawingOwnColours() {
        return GuiStyleColours.ownColoursDepth > 0;
    }

    /** Counts nested tooltips; nothing is recoloured while a tooltip draws. */
    public static void onTooltipStart() {
        GuiStyleColours.tooltipDepth++;
    }

    public static void onTooltipEnd() {
        // Clamped so an unmatched end cannot push the count below zero and leave recolouring on
        // inside a later tooltip.
        GuiStyleColours.tooltipDepth = Math.max(0, GuiStyleColours.tooltipDepth - 1);
    }

    /**
     * Swaps a text colour for the palette's text partner, or on dark panels for a readable version
     * of a config colour, keeping the alpha bits. Returns the colour unchanged when nothing applies.
     */
    public static int textColour(int color) {
        GuiStylePalette palette = GuiStyleColours.paletteForScreenColours();

        if (palette == null || GuiStyleColours.screenKeepsOwnTextColours) {
            return color;
        }

        int rgb = color & 0xFFFFFF;
        int partner = palette.textPartnerOf(rgb);

        // Config colours get readable partners only on dark panels. On a light panel they already
        // read as the config intends.
        if (partner < 0 && !palette.isLight()) {
            partner = GuiStyleColours.readableConfigColour(rgb, palette);
        }

        // Only the RGB is swapped. For example 0x80404040 on DARK becomes 0x80e0e0e0.
        return partner < 0 ? color : (color & 0xFF000000) | partner;
    }

    // Sorted config colours and their readable partners, rebuilt when the config or palette changes.
    @Nullable
    private static ColorsConfig readableColoursSource;
    @Nullable
    private static GuiStylePalette readableColoursPalette;
    private static int[] configColours = new int[0];
    private static int[] readableConfigColours = new int[0];

    /** The readable partner of a config colour at this RGB, or -1 when the colour is not in the config. */
    private static int readableConfigColour(int rgb, GuiStylePalette palette) {
        ColorsConfig configColours = ModConfigs.COLORS;

        if (configColours == null) {
            return -1;
        }

        // The cache is keyed by reference, so a new config object or another palette rebuilds both
        // arrays.
        if (configColours != GuiStyleColours.readableColoursSource || palette != GuiStyleColours.readableColoursPalette) {
            GuiStyleColours.configColours = configColours.getSortedColorValues();
            // Built in the same order as the sorted colours, so a search index into one array is
            // also the index of the partner in the other.
            GuiStyleColours.readableConfigColours = Arrays.stream(GuiStyleColours.configColours).map(palette::readableOnPanel).toArray();
            GuiStyleColours.readableColoursSource = configColours;
            GuiStyleColours.readableColoursPalette = palette;
        }

        // binarySearch needs the sorted array. With duplicate values any match is fine, because
        // equal colours get equal partners.
        int index = Arrays.binarySearch(GuiStyleColours.configColours, rgb);
        return index < 0 ? -1 : GuiStyleColours.readableConfigColours[index];
    }

    /** Swaps a fill colour that is exactly a core grey of the vanilla panel for its palette partner. */
    public static int fillColour(int argb) {
        GuiStylePalette palette = GuiStyleColours.paletteForScreenColours();

        if (palette == null) {
            return argb;
        }

        int rgb = argb & 0xFFFFFF;
        // Only core greys are swapped. White and black fills keep their colour, and every core
        // grey has a partner, so -1 is never merged into the result.
        return GuiStylePalette.isCoreGrey(rgb) ? (argb & 0xFF000000) | palette.partnerOf(rgb) : argb;
    }

    /** The active palette while a screen draws outside tooltips and own-colour draws, else {@code null}. */
    @Nullable
    private static GuiStylePalette paletteForScreenColours() {
        return !GuiStyleColours.drawingScreen || GuiStyleColours.tooltipDepth > 0 || GuiStyleColours.ownColoursDepth > 0
                ? null
                : GuiStyleTextures.activeStyle().getPalette();
    }
}
