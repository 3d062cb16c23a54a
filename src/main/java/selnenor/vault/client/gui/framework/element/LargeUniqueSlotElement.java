package selnenor.vault.client.gui.framework.element;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.atlas.TextureAtlasRegion;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;
import selnenor.vault.client.render.UniqueGearPreview;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A large-format slot that renders a discovered/undiscovered icon texture
 * or falls back to a 3D item model preview, with a translucent dark overlay
 * when disabled and no icon is available.
 *
 * Icon textures are looked up from the unique key supplied by the entry.
 *
 * @param <E> the concrete element type (CRTP)
 */
public class LargeUniqueSlotElement<E extends LargeUniqueSlotElement<E>>
        extends SelectableFakeItemSlotElement<E> {

    /** Large slot size in pixels. */
    public static final int CELL_SIZE = 48;

    // ── Rendering constants ──
    private static final int ICON_SIZE = 40;
    /**
     * (48 - 40) / 2 = 4, which centres the 40 px icon in the 48 px cell.
     */
    private static final int ICON_PADDING = 4;
    private static final float MODEL_DEPTH = 350.0F;
    private static final String ICON_BASE_PATH = "textures/gui/screen/unique_wardrobe/icons/";

    /** Resolved icon texture for the current state, or null for fallback. */
    @Nullable
    private ResourceLocation resolvedIcon;

    public LargeUniqueSlotElement(ISpatial spatial,
                                  Supplier<ItemStack> itemStack,
                                  TextureAtlasRegion slotTexture,
                                  TextureAtlasRegion disabledSlotTexture,
                                  Supplier<Boolean> disabled) {
        // The slot is always CELL_SIZE square, whatever size is passed in. The grid spaces slots
        // by its own cellSize, so any cellSize other than 48 leaves gaps or overlaps.
        super(Spatials.copy(spatial).size(CELL_SIZE, CELL_SIZE), itemStack, slotTexture, disabledSlotTexture, disabled);
    }

    /**
     * Resolve and set the icon for this slot based on its current disabled state.
     * The icon is not re-resolved when the disabled state changes later.
     *
     * @param uniqueKey the unique key, or null to use fallback rendering
     * @return this element (for chaining)
     */
    public LargeUniqueSlotElement<E> setUniqueKey(@Nullable ResourceLocation uniqueKey) {
        // The disabled state is read and resource lookups happen only here, not on every frame.
        this.resolvedIcon = resolveIconForKey(uniqueKey, this.disabled);
        return this;
    }

    /**
     * Resolve the icon texture for a unique key and disabled state.
     * Icons are stored as {@code textures/gui/screen/unique_wardrobe/icons/{itemId}_discovered.png}
     * and {@code {itemId}.png}.
     * <p>
     * Logic:
     * - If disabled (undiscovered): base icon {@code {itemId}.png}
     * - If enabled (discovered): try {@code {itemId}_discovered.png} first,
     *   fall back to {@code {itemId}.png} if not found
     */
    @Nullable
    private static ResourceLocation resolveIconForKey(@Nullable ResourceLocation uniqueKey, Supplier<Boolean> disabled) {
        // A null key leaves resolvedIcon null, and render then falls back to the item model.
        if (uniqueKey == null) {
            return null;
        }
        // For example, key ns:foo when disabled tries icons/foo.png. When enabled it tries
        // icons/foo_discovered.png first and then icons/foo.png.
        String variantName = disabled.get() ? uniqueKey.m_135815_() : uniqueKey.m_135815_() + "_discovered";
        ResourceLocation variantLocation = new ResourceLocation(uniqueKey.m_135827_(),
                "textures/gui/screen/unique_wardrobe/icons/" + variantName + ".png");
        if (resourceExists(variantLocation)) {
            return variantLocation;
        }
        ResourceLocation baseFallback = new ResourceLocation(uniqueKey.m_135827_(),
                "textures/gui/screen/unique_wardrobe/icons/" + uniqueKey.m_135815_() + ".png");
        if (resourceExists(baseFallback)) {
            return baseFallback;
        }
        return null;
    }

    private static boolean resourceExists(ResourceLocation location) {
        return Minecraft.m_91087_().m_91098_().m_7165_(location);
    }

    @Override
    public void render(IElementRenderer renderer, @Nonnull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // The frame is drawn first. Later layers sit at these depths above z: background +340,
        // icon +350, model at MODEL_DEPTH, dim overlay +380, highlight +400.
        renderer.render(this.getSlotTexture(), poseStack, this.worldSpatial);

        int x = this.worldSpatial.x();
        int y = this.worldSpatial.y();
        int z = this.worldSpatial.z();

        ResourceLocation icon = this.resolvedIcon;

        if (icon != null) {
            renderIconTexture(poseStack, x, y, z, icon);
        } else {
            ItemStack stack = this.getDisplayStack();
            // An empty stack draws nothing inside the frame, apart from the overlay when disabled.
            if (!stack.m_41619_()) {
                renderFallbackBackground(x, y, z);
                UniqueGearPreview.render(
                        stack,
                        x + CELL_SIZE / 2f,
                        y + CELL_SIZE / 2f,
                        MODEL_DEPTH,
                        ICON_SIZE,
                        UniqueGearPreview.Pose.DEFAULT
                );
            }
        }

        // Undiscovered overlay: only when no icon available (fallback rendering)
        if (this.isDisabled() && icon == null) {
            renderDimOverlay(x, y, z);
        }

        // This highlight is drawn only when no dedicated selected texture is set. It is lifted to
        // +400 so it covers the model and the overlay.
        if (!this.isDisabled() && this.isSelected() && this.selectedTexture == null) {
            renderer.render(this.getSlotTexture(), poseStack, this.worldSpatial.copy().translateXYZ(0, 0, 400));
        }
    }

    // ── Fallback rendering ──

    private void renderFallbackBackground(int x, int y, int z) {
        RenderSystem.m_69478_();
        RenderSystem.m_69472_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int pad = ICON_PADDING;
        float depth = z + 340;
        // Vertices run bottom-left, bottom-right, top-right, top-left, the same order as the other
        // quads. An alpha of 200/255 is about 78% opaque.
        builder.m_5483_(x + pad, y + pad + ICON_SIZE, depth).m_6122_(20, 20, 20, 200).m_5752_();
        builder.m_5483_(x + pad + ICON_SIZE, y + pad + ICON_SIZE, depth).m_6122_(20, 20, 20, 200).m_5752_();
        builder.m_5483_(x + pad + ICON_SIZE, y + pad, depth).m_6122_(20, 20, 20, 200).m_5752_();
        builder.m_5483_(x + pad, y + pad, depth).m_6122_(20, 20, 20, 200).m_5752_();
        tesselator.m_85914_();
        RenderSystem.m_69493_();
        RenderSystem.m_69461_();
    }

    // ── Icon texture rendering ──

    private void renderIconTexture(PoseStack poseStack, int x, int y, int z, ResourceLocation iconTexture) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, iconTexture);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
        int iconX = x + ICON_PADDING;
        int iconY = y + ICON_PADDING;
        float depth = z + 350;
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // UVs span 0 to 1, so the whole icon texture is stretched onto the 40x40 quad.
        builder.m_5483_(iconX, iconY + ICON_SIZE, depth).m_7421_(0f, 1f).m_5752_();
        builder.m_5483_(iconX + ICON_SIZE, iconY + ICON_SIZE, depth).m_7421_(1f, 1f).m_5752_();
        builder.m_5483_(iconX + ICON_SIZE, iconY, depth).m_7421_(1f, 0f).m_5752_();
        builder.m_5483_(iconX, iconY, depth).m_7421_(0f, 0f).m_5752_();
        tesselator.m_85914_();
        RenderSystem.m_69461_();
    }

    // ── Undiscovered overlay: dark translucent quad ──

    private void renderDimOverlay(int x, int y, int z) {
        RenderSystem.m_69478_();
        RenderSystem.m_69472_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float depth = z + 380;
        // Covers the full 48 px cell, not just the icon area. An alpha of 160/255 is about 63%
        // opaque.
        builder.m_5483_(x, y + CELL_SIZE, depth).m_6122_(0, 0, 0, 160).m_5752_();
        builder.m_5483_(x + CELL_SIZE, y + CELL_SIZE, depth).m_6122_(0, 0, 0, 160).m_5752_();
        builder.m_5483_(x + CELL_SIZE, y, depth).m_6122_(0, 0, 0, 160).m_5752_();
        builder.m_5483_(x, y, depth).m_6122_(0, 0, 0, 160).m_5752_();
        tesselator.m_85914_();
        RenderSystem.m_69493_();
        RenderSystem.m_69461_();
    }

}
