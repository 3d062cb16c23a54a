package selnenor.vault.client.render.champion;

import com.mojang.blaze3d.platform.NativeImage;

import selnenor.vault.VaultMod;
import selnenor.vault.client.gui.screen.player.board.BoardFrames;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.entity.champion.ChampionAura;
import selnenor.vault.init.ModRenderTypes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runtime textures for champions, baked from source PNGs and cached per
 * (aura, tint) pair: badges with the aura glyph pasted in and their grey
 * pixels repainted with the tint, and flat-coloured glyph markers with a
 * one-pixel outline. The cache is dropped on every resource reload.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionBadgeTextures
{
    /** The base badge art, without a glyph. */
    private static final ResourceLocation BADGE = VaultMod.id("textures/entity/champion/badge.png");
    private static final int BADGE_SIZE = 16;
    // Point of the badge the glyph is centred on
    private static final int GLYPH_CENTER_X = 8;
    /**
     * A glyph is placed around this point by rounding down, so odd widths sit one pixel left of
     * centre.
     */
    private static final int GLYPH_CENTER_Y = 9;
    /**
     * Grey levels at or above this get the full tint and lower ones scale down linearly. For
     * example, grey 75 gives brightness 0.5 and grey 200 is clamped to 1.
     */
    private static final float GRAY_FULL_COLOR_LEVEL = 150f;
    /**
     * Used whenever the aura is null; the caller's colour is then ignored.
     */
    private static final int PLAIN_CHAMPION_COLOR = 0xc4413b;
    private static final int MARKER_OUTLINE_ARGB = 0xff120e0a;

    /**
     * Keyed by texture name. Failed builds are stored as empty, so a missing PNG is not re-read
     * until the next reload.
     */
    private static final Map<String, Optional<ChampionTexture>> TEXTURES = new HashMap<>();
    /** Bumped by {@link #releaseAll} on each resource reload. */
    private static int generation;

    /**
     * Null means not built yet, while empty means the build failed.
     */
    @Nullable
    private static Optional<ChampionTexture> plainBadge;

    private ChampionBadgeTextures() {}

    /**
     * One baked texture: the render type drawing it and its size in pixels.
     */
    public record ChampionTexture(RenderType renderType, int width, int height) {}

    /**
     * Changes on every release, so textures taken under an earlier generation have been freed.
     */
    public static int generation() { return generation; }

    /** The badge without a glyph; built lazily, cached. */
    public static Optional<ChampionTexture> plainBadge()
    {
        // The same entry also lives in TEXTURES; this field only skips rebuilding the key.
        if (plainBadge == null) { plainBadge = badge(null, PLAIN_CHAMPION_COLOR); }
        return plainBadge;
    }

    /** The badge with {@code aura}'s glyph baked in and recolored into {@code auraRgb};
     * {@code null} gives the plain badge in the plain champion colour. */
    public static Optional<ChampionTexture> badge(@Nullable ChampionAura aura, int auraRgb)
    {
        // Alpha is dropped, so colours that differ only in alpha share one texture. For example,
        // 0x80ff0000 gives the key suffix "ff0000".
        int tint = aura == null ? PLAIN_CHAMPION_COLOR : auraRgb & 0xffffff;
        var name = String.format(Locale.ROOT, "champion_badge_%s_%06x", aura == null ? "plain" : aura.getId(), tint);
        return cached(name, () -> buildBadge(aura, tint));
    }

    /** The aura's glyph painted in {@code auraRgb} with a dark outline. */
    public static Optional<ChampionTexture> marker(ChampionAura aura, int auraRgb)
    {
        int tint = auraRgb & 0xffffff;
        var name = String.format(Locale.ROOT, "champion_marker_%s_%06x", aura.getId(), tint);
        return cached(name, () -> buildMarker(aura, tint));
    }

    // ----- cache -----

    private static Optional<ChampionTexture> cached(String name, Supplier<Optional<NativeImage>> image)
    {
        return TEXTURES.computeIfAbsent(name, n -> image.get().map(pixels ->
        {
            var resource = VaultMod.id("dynamic/" + n);
            var texture = new ChampionTexture(ModRenderTypes.championBadge(resource), pixels.m_84982_(), pixels.m_85084_());
            // Size is read before the image is handed to the texture manager under the same id
            // that releaseAll frees.
            Minecraft.m_91087_().m_91097_().m_118495_(resource, new DynamicTexture(pixels));
            return texture;
        }));
    }

    // ----- baking -----

    /**
     * Bakes {@code aura}'s glyph into the badge, then repaints the grey pixels
     * with {@code color}.
     */
    private static Optional<NativeImage> buildBadge(@Nullable ChampionAura aura, int color)
    {
        return BoardFrames.readPixels(BADGE, BADGE_SIZE).map(pixels ->
        {
            // Works on a copy, leaving the read array as it was.
            var argb = pixels.clone();

            if (aura != null)
            {
                // An absent or unreadable glyph leaves the badge without one
                BoardFrames.readImage(glyphOf(aura)).ifPresent(glyph -> bakeGlyph(argb, glyph));
            }

            // Runs after baking, so grey glyph pixels are tinted as well.
            for (var index = 0; index < argb.length; index++) { argb[index] = repaintedIfGray(argb[index], color); }

            return toImage(argb, BADGE_SIZE, BADGE_SIZE);
        });
    }

    /**
     * Pastes the glyph's non-transparent pixels into the badge, centred on
     * the glyph centre and clipped to the badge.
     */
    private static void bakeGlyph(int[] badge, BoardFrames.PixelImage glyph)
    {
        // For a 5×5 glyph, x0 = floor(8 − 2.5) = 5 and y0 = floor(9 − 2.5) = 6, which covers
        // columns 5 to 9 and rows 6 to 10.
        var x0 = (int) Math.floor(GLYPH_CENTER_X - glyph.width() / 2.0);
        var y0 = (int) Math.floor(GLYPH_CENTER_Y - glyph.height() / 2.0);

        for (var y = 0; y < glyph.height(); y++)
        {
            for (var x = 0; x < glyph.width(); x++)
            {
                var color = glyph.argb()[y * glyph.width() + x];
                var ox = x0 + x;
                var oy = y0 + y;

                // Transparent glyph pixels keep the badge beneath them, and parts outside the
                // badge are cropped.
                if (alphaOf(color) == 0 || ox < 0 || oy < 0 || ox >= BADGE_SIZE || oy >= BADGE_SIZE) { continue; }
                badge[oy * BADGE_SIZE + ox] = color;
            }
        }
    }

    /**
     * Only visible pixels that are actually grey are touched; all others keep
     * their own colour.
     */
    private static int repaintedIfGray(int argb, int color)
    {
        var r = argb >> 16 & 0xff;
        // A pixel counts as grey only when r, g and b are equal.
        if (alphaOf(argb) == 0 || r != (argb >> 8 & 0xff) || r != (argb & 0xff)) { return argb; }

        var brightness = Math.min(1f, (float) r / GRAY_FULL_COLOR_LEVEL);
        // The original alpha is kept.
        return argb & 0xff000000 | ColorUtil.scaleRgb(color, brightness);
    }

    /**
     * The {@code aura}'s glyph painted flat {@code color}, with a one-pixel
     * outline around it.
     */
    private static Optional<NativeImage> buildMarker(ChampionAura aura, int color)
    {
        return BoardFrames.readImage(glyphOf(aura)).map(glyph ->
        {
            // A one-pixel border on each side keeps the outline inside the image; the glyph is
            // drawn at offset (1, 1).
            var width = glyph.width() + 2;
            var height = glyph.height() + 2;
            var argb = new int[width * height];

            for (var y = 0; y < glyph.height(); y++)
            {
                for (var x = 0; x < glyph.width(); x++)
                {
                    // Any non-zero alpha becomes fully opaque.
                    if (alphaOf(glyph.argb()[y * glyph.width() + x]) > 0) { argb[(y + 1) * width + x + 1] = 0xff000000 | color; }
                }
            }

            // Neighbours are read from the unoutlined array, so new outline pixels never count as
            // glyph and the outline stays one pixel wide.
            var outlined = argb.clone();
            for (var y = 0; y < height; y++)
            {
                for (var x = 0; x < width; x++)
                {
                    if (argb[y * width + x] == 0 && touchesGlyph(argb, width, height, x, y)) { outlined[y * width + x] = MARKER_OUTLINE_ARGB; }
                }
            }
            return toImage(outlined, width, height);
        });
    }

    /** The four-neighbourhood: a diagonal-only contact is not counted. */
    private static boolean touchesGlyph(int[] marker, int width, int height, int x, int y)
    {
        return isGlyphAt(marker, width, height, x - 1, y) || isGlyphAt(marker, width, height, x + 1, y)
            || isGlyphAt(marker, width, height, x, y - 1) || isGlyphAt(marker, width, height, x, y + 1);
    }

    private static boolean isGlyphAt(int[] marker, int width, int height, int x, int y)
    {
        // Neighbours outside the image count as empty.
        return x >= 0 && y >= 0 && x < width && y < height && marker[y * width + x] != 0;
    }

    /** The aura's glyph texture. */
    private static ResourceLocation glyphOf(ChampionAura aura)
    {
        return VaultMod.id("textures/entity/champion/glyph_" + aura.getId() + ".png");
    }

    /**
     * The unsigned shift keeps alpha within 0–255.
     */
    private static int alphaOf(int argb) { return argb >>> 24; }

    private static NativeImage toImage(int[] argbPixels, int width, int height)
    {
        var image = new NativeImage(width, height, true);

        for (var y = 0; y < height; y++)
        {
            // Pixels are converted because the image takes ABGR, not ARGB.
            for (var x = 0; x < width; x++) { image.m_84988_(x, y, ColorUtil.argbToAbgr(argbPixels[y * width + x])); }
        }

        return image;
    }

    private static void releaseAll()
    {
        // Only entries that actually baked a texture were registered.
        TEXTURES.forEach((name, texture) -> texture.ifPresent(baked -> Minecraft.m_91087_().m_91097_().m_118513_(VaultMod.id("dynamic/" + name))));
        TEXTURES.clear();
        // Reset so the plain badge is rebuilt after reload.
        plainBadge = null;
        generation++;
    }

    // ----- resource reloads -----

    @SubscribeEvent
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event)
    {
        // Every resource reload releases all baked textures.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> releaseAll());
    }
}
