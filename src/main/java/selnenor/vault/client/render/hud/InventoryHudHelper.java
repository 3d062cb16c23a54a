/*
 * Draws item stacks and item-like icons into GUI and HUD space from a caller's PoseStack. For item
 * models, the pose is applied to RenderSystem's model-view stack, because the item renderer reads
 * that stack rather than the PoseStack it is given. The shader color and blending are set before
 * drawing and put back afterward. Icon overlays, gear overlays, decorations and a two-strip uses
 * bar follow the same pattern: push, apply the caller's matrix, draw, then pop. Grayscale
 * rendering sets a shader uniform and sends the item through a cached wrapper buffer source, which
 * is shared static state for the render thread.
 */
package selnenor.vault.client.render.hud;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.gui.helper.GearOverlayIcons;
import selnenor.vault.client.render.buffer.GrayscaleBufferSource;
import selnenor.vault.init.ModRenderTypes;
import selnenor.vault.init.ModShaders;
import selnenor.vault.item.render.core.ManualModelItem;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public class InventoryHudHelper {

    public static final float GUI_ITEM_DEPTH = 100.0F;

    private static final int WHITE_TINT_RGB = 0xFFFFFF;

    private static final String GRAYSCALE_BRIGHTNESS_UNIFORM = "Brightness";

    /**
     * Holds the cached grayscale wrapper; it is rebuilt whenever the delegate passed in changes,
     * so this stays paired with grayscaleGuiDelegate.
     */
    private static GrayscaleBufferSource grayscaleGuiBuffers;

    private static MultiBufferSource grayscaleGuiDelegate;

    /**
     * How far the open player list reaches down the screen this frame (0 while it is closed), so
     * HUD pieces at the top can sit below it.
     */
    public static int getTabListYOffset() {
        return PlayerListPlacement.getTabListYOffset();
    }

    public static void renderOverlayItem(PoseStack poseStack, String key, int iconX, int iconY, float usePercentage, float scale, ResourceLocation baseTexture, ResourceLocation overlayTexture) {
        // Draws with a white overlay, no minimum fill, and the alpha found at index 3 of
        // RenderSystem.m_157197_().
        renderTintedOverlayItem(poseStack, iconX, iconY, usePercentage, scale, baseTexture, overlayTexture,
                WHITE_TINT_RGB, RenderSystem.m_157197_()[3], 0);
    }

    /**
     * Draws the full 16×16 base texture, then draws the overlay texture cropped from the bottom up
     * to show usePercentage. For example, 0.4 gives (int) 6.4 = 6 rows, drawn from y 10 with v 10,
     * so the bottom 6 rows of the overlay show.
     */
    public static void renderTintedOverlayItem(PoseStack poseStack, int iconX, int iconY, float usePercentage,
                                               float scale, ResourceLocation baseTexture, ResourceLocation overlayTexture,
                                               int overlayRgb, float alpha, int minimumFill) {
        poseStack.m_85836_();
        poseStack.m_85837_(iconX, iconY, 0.0D);
        poseStack.m_85841_(scale, scale, 1.0F);
        RenderSystem.m_69478_();
        RenderSystem.m_157456_(0, baseTexture);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha);
        Gui.m_93133_(poseStack, 0, 0, 0.0F, 0.0F, 16, 16, 16, 16);

        RenderSystem.m_157456_(0, overlayTexture);
        RenderSystem.m_157429_(((overlayRgb >> 16) & 0xFF) / 255.0F,
                ((overlayRgb >> 8) & 0xFF) / 255.0F,
                (overlayRgb & 0xFF) / 255.0F,
                alpha);
        // minimumFill keeps a sliver of overlay visible even at 0%: with minimumFill 2 and
        // usePercentage 0, the bottom 2 rows are drawn.
        int fillPx = Math.max(minimumFill, (int) (usePercentage * 16F));
        Gui.m_93133_(poseStack, 0, 16 - fillPx, 0.0F, 16 - fillPx, 16, fillPx, 16, 16);
        // Only the RGB is reset to white; alpha stays at the value passed in. Texture slot 0 is
        // then rebound to Gui.f_93098_ so later GUI draws do not reuse the overlay texture.
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, alpha);
        RenderSystem.m_157456_(0, Gui.f_93098_);
        poseStack.m_85849_();
    }

    public static void renderScaledGuiItem(PoseStack poseStack, ItemStack stack, int x, int y, boolean renderDecoration) {
        renderScaledGuiItem(poseStack, stack, x, y, renderDecoration, 1.0F);
    }

    public static void renderScaledGuiItem(PoseStack poseStack, ItemStack stack, int x, int y, boolean renderDecoration, float opacity) {
        // These overloads fill in the defaults: opacity 1, no decoration text, no grayscale,
        // brightness 1, and a white tint.
        renderScaledGuiItem(poseStack, stack, x, y, renderDecoration, opacity, null);
    }

    public static void renderScaledGuiItem(PoseStack poseStack, ItemStack stack, int x, int y,
                                           boolean renderDecoration, float opacity, @Nullable String decorationText) {
        renderScaledGuiItem(poseStack, stack, x, y, renderDecoration, opacity, decorationText, false, 1.0F);
    }

    public static void renderScaledGuiItem(PoseStack poseStack, ItemStack stack, int x, int y,
                                           boolean renderDecoration, float opacity, @Nullable String decorationText,
                                           boolean grayscale, float grayscaleBrightness) {
        renderScaledGuiItem(poseStack, stack, x, y, renderDecoration, opacity, decorationText,
                grayscale, grayscaleBrightness, WHITE_TINT_RGB);
    }

    public static void renderScaledGuiItem(PoseStack poseStack, ItemStack stack, int x, int y,
                                           boolean renderDecoration, float opacity, @Nullable String decorationText,
                                           boolean grayscale, float grayscaleBrightness, int tintRgb) {
        // An empty stack draws nothing at all, including no decorations.
        if (stack.m_41619_()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        ItemRenderer itemRenderer = mc.m_91291_();
        BakedModel baked = itemRenderer.m_174264_(stack, null, mc.f_91074_, 0);
        // The model from the item renderer is used unless a ManualModelItem gives a location. Its
        // baked model replaces the default only when it is not the very object returned by
        // m_119409_(); the check compares references.
        if (stack.m_41720_() instanceof ManualModelItem manualItem) {
            ModelResourceLocation modelLocation = manualItem.getModelLocation(stack);
            if (modelLocation != null) {
                BakedModel manualBaked = mc.m_91304_().m_119422_(modelLocation);
                if (manualBaked != mc.m_91304_().m_119409_()) {
                    baked = manualBaked;
                }
            }
        }

        mc.m_91097_().m_118506_(InventoryMenu.f_39692_).m_117960_(false, false);
        RenderSystem.m_157456_(0, InventoryMenu.f_39692_);
        RenderSystem.m_69478_();
        RenderSystem.m_69408_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // The tint is unpacked from 0xRRGGBB. For example, 0xFF8000 becomes (1.0, 0.502, 0.0),
        // with opacity as alpha. Together with the SRC_ALPHA blend above, this fades the item.
        RenderSystem.m_157429_(((tintRgb >> 16) & 0xFF) / 255.0F,
                ((tintRgb >> 8) & 0xFF) / 255.0F,
                (tintRgb & 0xFF) / 255.0F,
                opacity);

        // The caller's pose is applied to RenderSystem's model-view stack, because the item
        // renderer below is handed a fresh identity PoseStack and only sees transforms placed
        // here.
        PoseStack gui = RenderSystem.m_157191_();
        gui.m_85836_();
        gui.m_85850_().m_85861_().m_27644_(poseStack.m_85850_().m_85861_());
        gui.m_85836_();
        // Moves to the slot centre (x+8, y+8). Y is flipped so model-up points screen-up, and the
        // scale of 16 turns a unit model into a 16-pixel slot. The depth adds the renderer's own
        // offset to GUI_ITEM_DEPTH.
        gui.m_85837_(x + 8.0F, y + 8.0F, GUI_ITEM_DEPTH + itemRenderer.f_115093_);
        gui.m_85841_(1.0F, -1.0F, 1.0F);
        gui.m_85841_(16.0F, 16.0F, 16.0F);
        // RenderSystem.m_157182_() must follow each change to the model-view stack, or the draw
        // would still use the old matrix.
        RenderSystem.m_157182_();

        MultiBufferSource.BufferSource items = mc.m_91269_().m_110104_();
        // Flat models get a different lighting setup for the draw only, and it is switched back
        // right after, so other GUI draws keep the default.
        boolean flat = !baked.m_7547_();
        if (flat) {
            Lighting.m_84930_();
        }
        if (grayscale) {
            // The brightness uniform has to be set before the draw call, since the batch is
            // flushed a few lines below while the shader still holds it.
            setGuiGrayscaleBrightness(grayscaleBrightness);
        }
        itemRenderer.m_115143_(stack, ItemTransforms.TransformType.GUI, false, new PoseStack(),
                grayscale ? grayscaleGuiBuffers(items) : items, 0xF000F0, OverlayTexture.f_118083_, baked);
        // Flushing here draws the batch while the tint, blend and pose above are still in effect.
        // Without it, the item would be drawn later under whatever state follows.
        items.m_109911_();
        RenderSystem.m_69482_();
        if (flat) {
            Lighting.m_84931_();
        }

        // The inner pop drops the slot translation and scale, so decorations are drawn at x, y
        // under the caller's pose only. The shader color is reset to opaque white so later draws
        // are not tinted.
        gui.m_85849_();
        RenderSystem.m_157182_();
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);

        if (renderDecoration) {
            itemRenderer.m_115174_(mc.f_91062_, stack, x, y, decorationText);
        }

        // The outer pop matches the first push; both pops must stay paired with the two pushes
        // above.
        gui.m_85849_();
        RenderSystem.m_157182_();
    }

    /**
     * Uses the same pose bridge as renderScaledGuiItem, so GearOverlayIcons.draw sees the caller's
     * transform through the model-view stack.
     */
    public static void renderGearOverlays(PoseStack poseStack, ItemStack stack, int x, int y, float opacity) {
        if (stack.m_41619_()) {
            return;
        }

        PoseStack gui = RenderSystem.m_157191_();
        gui.m_85836_();
        gui.m_85850_().m_85861_().m_27644_(poseStack.m_85850_().m_85861_());
        RenderSystem.m_157182_();

        GearOverlayIcons.draw(stack, x, y, opacity);

        gui.m_85849_();
        RenderSystem.m_157182_();
    }

    /**
     * Draws only the renderer's decorations, with no decoration text, under the caller's pose.
     */
    public static void renderGuiItemDecorations(PoseStack poseStack, ItemStack stack, int x, int y) {
        if (stack.m_41619_()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        PoseStack gui = RenderSystem.m_157191_();
        gui.m_85836_();
        gui.m_85850_().m_85861_().m_27644_(poseStack.m_85850_().m_85861_());
        RenderSystem.m_157182_();

        mc.m_91291_().m_115174_(mc.f_91062_, stack, x, y, null);

        gui.m_85849_();
        RenderSystem.m_157182_();
    }

    /**
     * Wraps a MultiBufferSource so that every vertex color written through it has its alpha
     * multiplied by alphaScale. Other vertex data passes through unchanged.
     */
    public static class AlphaBuffer implements MultiBufferSource {
        private final MultiBufferSource delegate;
        private final float alphaScale;

        public AlphaBuffer(MultiBufferSource delegate, float alphaScale) {
            this.delegate = delegate;
            this.alphaScale = alphaScale;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // A new wrapper is made per request, wrapping whatever consumer the delegate returns
            // for that render type.
            return new AlphaVertexConsumer(this.delegate.m_6299_(type), this.alphaScale);
        }

        static class AlphaVertexConsumer implements VertexConsumer {
            private final VertexConsumer inner;
            private final float aScale;

            AlphaVertexConsumer(VertexConsumer inner, float aScale) {
                this.inner = inner;
                this.aScale = aScale;
            }

            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                // Each passthrough returns the wrapper and not the inner consumer, so chained
                // calls keep going through the alpha scaling.
                this.inner.m_5483_(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int r, int g, int b, int a) {
                // The scaled alpha is truncated: a = 255 with scale 0.5 gives 127, and a scale
                // above 1 can push it past 255.
                this.inner.m_6122_(r, g, b, (int) (a * this.aScale));
                return this;
            }

            @Override
            public VertexConsumer m_7421_(float u, float v) {
                this.inner.m_7421_(u, v);
                return this;
            }

            @Override
            public VertexConsumer m_7122_(int u, int v) {
                this.inner.m_7122_(u, v);
                return this;
            }

            @Override
            public VertexConsumer m_7120_(int u, int v) {
                this.inner.m_7120_(u, v);
                return this;
            }

            @Override
            public VertexConsumer m_5601_(float x, float y, float z) {
                this.inner.m_5601_(x, y, z);
                return this;
            }

            @Override
            public void m_5752_() {
                this.inner.m_5752_();
            }

            @Override
            public void m_142461_(int r, int g, int b, int a) {
                // This second color entry point is scaled the same way, so neither color path
                // skips the fade.
                this.inner.m_142461_(r, g, b, (int) (a * this.aScale));
            }

            @Override
            public void m_141991_() {
                this.inner.m_141991_();
            }
        }
    }

    /**
     * Draws a black bar 13 units wide and 2 high, then a colored strip one unit high over its top
     * row. All sizes are multiplied by scale and truncated.
     */
    public static void renderUsesBar(PoseStack poseStack, ItemStack stack, int iconX, int iconY, float scale) {
        RenderSystem.m_69465_();
        RenderSystem.m_69472_();
        RenderSystem.m_69461_();
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bufferbuilder = tesselator.m_85915_();
        int barWidth = stack.m_150948_();
        // The bar is drawn only while stack.m_41773_() is below stack.m_41776_().
        if (stack.m_41773_() < stack.m_41776_()) {
            int barColor = stack.m_150949_();
            int scaledX = (int) (iconX + 2.0F * scale);
            int scaledY = (int) (iconY + 13.0F * scale);
            int scaledBarWidth = (int) (13.0F * scale);
            int scaledBarHeight = (int) (2.0F * scale);
            // For example, scale 1.5 at iconX 10 gives scaledX (int) 13.0 = 13, width (int) 19.5 =
            // 19, height 3, and a filled strip height of (int) 1.5 = 1.
            int scaledBarWidthFilled = (int) (barWidth * scale);

            PoseStack gui = RenderSystem.m_157191_();
            gui.m_85836_();
            gui.m_85850_().m_85861_().m_27644_(poseStack.m_85850_().m_85861_());
            RenderSystem.m_157182_();

            // The black background goes first so the colored strip covers its top row; barColor is
            // unpacked from 0xRRGGBB.
            fillRect(bufferbuilder, scaledX, scaledY, scaledBarWidth, scaledBarHeight, 0, 0, 0, 255);
            fillRect(bufferbuilder, scaledX, scaledY, scaledBarWidthFilled, (int) (1.0F * scale),
                    barColor >> 16 & 255, barColor >> 8 & 255, barColor & 255, 255);

            gui.m_85849_();
            RenderSystem.m_157182_();
        }
        // These three calls restore state turned off at the start of the method, whether or not
        // the bar was drawn.
        RenderSystem.m_69478_();
        RenderSystem.m_69493_();
        RenderSystem.m_69482_();
    }

    /**
     * Issues one separate immediate-mode quad per call: it sets the shader, begins a QUADS buffer,
     * adds the four corners and uploads it. Every rectangle is therefore its own draw call.
     */
    private static void fillRect(BufferBuilder pRenderer, int pX, int pY, int pWidth, int pHeight, int pRed, int pGreen, int pBlue, int pAlpha) {
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        pRenderer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The corners go top-left, bottom-left, bottom-right, top-right, in the caller's
        // coordinates with z 0.
        pRenderer.m_5483_((double) (pX), (double) (pY), 0.0D).m_6122_(pRed, pGreen, pBlue, pAlpha).m_5752_();
        pRenderer.m_5483_((double) (pX), (double) (pY + pHeight), 0.0D).m_6122_(pRed, pGreen, pBlue, pAlpha).m_5752_();
        pRenderer.m_5483_((double) (pX + pWidth), (double) (pY + pHeight), 0.0D).m_6122_(pRed, pGreen, pBlue, pAlpha).m_5752_();
        pRenderer.m_5483_((double) (pX + pWidth), (double) (pY), 0.0D).m_6122_(pRed, pGreen, pBlue, pAlpha).m_5752_();
        pRenderer.m_85721_();
        BufferUploader.m_85761_(pRenderer);
    }

    private static void setGuiGrayscaleBrightness(float brightness) {
        ShaderInstance shader = ModShaders.getGuiItemGrayscale();
        // When ModShaders has no grayscale shader, the brightness is not set and nothing is
        // reported.
        if (shader != null) {
            shader.m_173356_(GRAYSCALE_BRIGHTNESS_UNIFORM).m_5985_(brightness);
        }
    }

    private static MultiBufferSource grayscaleGuiBuffers(MultiBufferSource.BufferSource delegate) {
        // The wrapper is reused across frames and rebuilt only on first use or when a different
        // BufferSource object is passed in; the comparison is by reference.
        if (grayscaleGuiBuffers == null || grayscaleGuiDelegate != delegate) {
            grayscaleGuiBuffers = new GrayscaleBufferSource(delegate,
                    ModRenderTypes.GUI_ITEM_GRAYSCALE,
                    ModRenderTypes::guiItemGrayscale);
            grayscaleGuiDelegate = delegate;
        }
        return grayscaleGuiBuffers;
    }

}
