package selnenor.vault.client.gui.screen.player.board;

import com.mojang.blaze3d.platform.NativeImage;

import selnenor.vault.VaultMod;
import selnenor.vault.client.util.color.ColorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Every dynamic texture one board screen renders with: stitched frames, per-use glows, the floor
 * tile, and the vignette. Each instance registers its own set and frees it on close.
 *
 * <p>Frames arrive as square ARGB pixel arrays and are stitched into one atlas texture. Keys with
 * no frame have no region and are not drawn.
 */
public final class BoardTextures implements AutoCloseable {

    public static final int GLOW_SIZE = 64;

    public static final int STONE_TILE_SIZE = 32;

    /** Where one frame occupies the stitched atlas, in UVs (origin top-left). */
    public record FrameRegion(float u0, float v0, float u1, float v1) {

    }

    /** The four colours the floor tile's noise picks from. */
    public record StonePalette(int base, int darkest, int dark, int light) {

    }

    private static final int VIGNETTE_SIZE = 64;
    private static final int ATLAS_WIDTH = 512;
    /**
     * One empty pixel between neighbouring frames and between rows.
     */
    private static final int ATLAS_GAP = 1;

    /** Keeps texture names unique across instances. */
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final String namePrefix;
    private final List<ResourceLocation> registered = new ArrayList<>();
    private final Map<Object, FrameRegion> frames = new HashMap<>();
    /** Glow resolution, memoized per use name. */
    private final Map<String, ResourceLocation> glowsByUse = new HashMap<>();
    private final List<String> glowFolders;
    /** The procedural glow every use name without a texture falls back to. */
    private final ResourceLocation generatedGlow;

    private ResourceLocation atlas;
    private ResourceLocation stone;
    private ResourceLocation vignette;

    /**
     * Builds the procedural glow. Frames and the floor are built by their own calls.
     *
     * @param glowFolders folders searched in order for a texture named after each use; when none
     *                    holds one, the procedural glow is used
     */
    public BoardTextures(String boardName, List<String> glowFolders) {
        // The counter keeps two screens of the same board from sharing names, so one closing does
        // not release the other's textures.
        this.namePrefix = boardName + "_" + INSTANCES.incrementAndGet() + "_";
        this.glowFolders = List.copyOf(glowFolders);
        // Built up front because every use name without a texture falls back to it.
        this.generatedGlow = this.register("glow", buildGlow(), true);
    }

    /**
     * Stitches the frames into one atlas. Keys missing from {@code pixels} get no region.
     *
     * @param pixels frame pixel arrays per key: square sizes, ARGB packed
     */
    public void buildFrameAtlas(Map<?, int[]> pixels) {
        // Shelf packing: frames fill rows left to right, wrapping at the atlas width.
        int cursorX = 0;
        int cursorY = 0;
        int rowHeight = 0;
        Map<Object, int[]> placements = new LinkedHashMap<>();
        Map<Object, Integer> sizes = new HashMap<>();

        for (Map.Entry<?, int[]> entry : pixels.entrySet()) {
            // Frames are taken as square: a 256-entry array becomes a 16x16 frame.
            int size = (int) Math.round(Math.sqrt(entry.getValue().length));

            // Example: 100-pixel frames land at x 0, 101, 202, 303 and 404; the sixth starts a new
            // row at y 101.
            if (cursorX + size > ATLAS_WIDTH) {
                cursorX = 0;
                cursorY += rowHeight + ATLAS_GAP;
                rowHeight = 0;
            }

            placements.put(entry.getKey(), new int[]{cursorX, cursorY});
            sizes.put(entry.getKey(), size);
            cursorX += size + ATLAS_GAP;
            rowHeight = Math.max(rowHeight, size);
        }

        // Math.max keeps the packed height at least 1 when the map is empty.
        int atlasHeight = Mth.m_14125_(Math.max(1, cursorY + rowHeight));
        NativeImage image = new NativeImage(ATLAS_WIDTH, atlasHeight, true);
        // Clear the whole atlas to transparent.
        image.m_84997_(0, 0, ATLAS_WIDTH, atlasHeight, 0);

        placements.forEach((blockClass, at) -> {
            int size = sizes.get(blockClass);
            int[] argb = pixels.get(blockClass);

            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Input pixels are ARGB; each is converted to ABGR for the image.
                    image.m_84988_(at[0] + x, at[1] + y, ColorUtil.argbToAbgr(argb[y * size + x]));
                }
            }

            // V is divided by atlasHeight, the image's final height, not the packed height.
            this.frames.put(blockClass,
                    new FrameRegion((float) at[0] / ATLAS_WIDTH, (float) at[1] / atlasHeight,
                            (float) (at[0] + size) / ATLAS_WIDTH, (float) (at[1] + size) / atlasHeight));
        });

        this.atlas = this.register("frames", image, false);
    }

    /** Registers one left-to-right, top-down packed ARGB pixel array as its own texture. */
    public ResourceLocation registerPixels(String suffix, int width, int height, int[] argb) {
        // argb must hold at least width * height entries, row by row.
        NativeImage image = new NativeImage(width, height, true);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.m_84988_(x, y, ColorUtil.argbToAbgr(argb[y * width + x]));
            }
        }

        return this.register(suffix, image, false);
    }

    /** Builds the noise floor tile from the palette and the vignette overlay. */
    public void buildFloor(StonePalette palette) {
        this.stone = this.register("stone", buildStoneTile(palette), false);
        this.vignette = this.register("vignette", buildVignette(), true);
    }

    public ResourceLocation getAtlas() {
        return this.atlas;
    }

    /** Resolves a key's UVs in the stitched atlas; absent means it has no frame. */
    public Optional<FrameRegion> getFrame(Object blockClass) {
        return Optional.ofNullable(this.frames.get(blockClass));
    }

    public ResourceLocation getStone() {
        return this.stone;
    }

    public ResourceLocation getVignette() {
        return this.vignette;
    }

    /** The glow texture for one use name: the first folder holding a texture at the name, procedural when none does. */
    public ResourceLocation getGlow(String use) {
        // The result is memoized, fallback included, so the resource lookup runs once per use
        // name.
        return this.glowsByUse.computeIfAbsent(use, name -> {
            // Folders are tried in the order given; the first hit wins.
            for (String folder : this.glowFolders) {
                ResourceLocation drawn = VaultMod.id(folder + "/" + name + ".png");

                if (Minecraft.m_91087_().m_91098_().m_7165_(drawn)) {
                    return drawn;
                }
            }

            return this.generatedGlow;
        });
    }

    @Override
    public void close() {
        this.registered.forEach(location -> Minecraft.m_91087_().m_91097_().m_118513_(location));
        // Clearing the list makes a second close do nothing.
        this.registered.clear();
    }

    private ResourceLocation register(String suffix, NativeImage image, boolean linear) {
        // Registering the same suffix twice reuses the same name.
        ResourceLocation location = VaultMod.id("dynamic/" + this.namePrefix + suffix);
        DynamicTexture texture = new DynamicTexture(image);
        Minecraft.m_91087_().m_91097_().m_118495_(location, texture);

        // Only the glow and vignette pass linear; frames and the stone tile keep default
        // filtering.
        if (linear) {
            // Linear filtering without mipmaps, for smooth gradients.
            texture.m_117960_(true, false);
        }

        this.registered.add(location);
        return location;
    }

    private static NativeImage buildGlow() {
        NativeImage image = new NativeImage(GLOW_SIZE, GLOW_SIZE, true);
        float center = GLOW_SIZE / 2.0F;

        for (int y = 0; y < GLOW_SIZE; y++) {
            for (int x = 0; x < GLOW_SIZE; x++) {
                // Sampled at pixel centres and scaled so 1 is the inscribed circle's rim; corners
                // beyond it stay fully transparent.
                float distance = (float) Math.hypot(x + 0.5F - center, y + 0.5F - center) / center;
                // The inner band below 0.45 and the outer band from 0.45 to 1 each get their own
                // 0-to-1 ratio.
                float alpha = distance < 0.45F
                        ? Mth.m_14179_(distance / 0.45F, 1.0F, 0.35F)
                        : (distance < 1.0F ? Mth.m_14179_((distance - 0.45F) / 0.55F, 0.35F, 0.0F) : 0.0F);
                image.m_84988_(x, y, ColorUtil.argbToAbgr(ColorUtil.withAlpha(0xFFFFFF, alpha)));
            }
        }

        return image;
    }

    private static NativeImage buildStoneTile(StonePalette palette) {
        NativeImage image = new NativeImage(STONE_TILE_SIZE, STONE_TILE_SIZE, true);
        long seed = 7L; // fixed seed, so the tile is the same every time

        for (int y = 0; y < STONE_TILE_SIZE; y++) {
            for (int x = 0; x < STONE_TILE_SIZE; x++) {
                // Park-Miller step: multiplier 16807 modulo 2^31 - 1. The seed stays below 2^31,
                // so the product stays below 2^46 and fits a long.
                seed = (seed * 16807) % 2147483647;
                double noise = seed / 2147483647.0;
                // Roughly 6% of cells take darkest, 14% dark, 3% light and the rest base.
                int color = noise < 0.06 ? palette.darkest()
                        : (noise < 0.2 ? palette.dark() : (noise > 0.97 ? palette.light() : palette.base()));
                image.m_84988_(x, y, ColorUtil.argbToAbgr(ColorUtil.opaque(color)));
            }
        }

        return image;
    }

    private static NativeImage buildVignette() {
        NativeImage image = new NativeImage(VIGNETTE_SIZE, VIGNETTE_SIZE, true);
        float center = VIGNETTE_SIZE / 2.0F;

        for (int y = 0; y < VIGNETTE_SIZE; y++) {
            for (int x = 0; x < VIGNETTE_SIZE; x++) {
                float distance = (float) Math.hypot(x + 0.5F - center, y + 0.5F - center) / center;
                // (distance - 0.4) / 0.6 is 0 at 0.4 of the radius and 1 at the rim; the result is
                // then scaled by 0.55.
                float alpha = Mth.m_14036_((distance - 0.4F) / 0.6F, 0.0F, 1.0F) * 0.55F;
                image.m_84988_(x, y, ColorUtil.argbToAbgr(ColorUtil.withAlpha(0x000000, alpha)));
            }
        }

        return image;
    }

}
