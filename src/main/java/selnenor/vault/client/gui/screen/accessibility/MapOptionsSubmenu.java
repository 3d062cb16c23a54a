/*
 * Builds a centred options menu whose widgets read and write map settings on the client's
 * IVaultOptions object, and paints its own banded backdrop. The constructor sizes the GUI to the
 * window and creates every element once in initializeElements, which lays them out in a
 * two-column, five-row grid. Each toggle, slider and button gets lambdas over the shared options
 * object, so values are read live when drawn and written straight back when changed. Every element
 * is placed through translateWorldSpatial, and closing or Back passes lastScreen to m_91152_.
 */
package selnenor.vault.client.gui.screen.accessibility;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.element.SliderElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.render.IVaultOptions;
import selnenor.vault.client.render.hud.module.vault.VaultMapOverlayModule;
import selnenor.vault.util.GuiHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Layout positions are relative to the origin that translateWorldSpatial gives, and the rendering
 * methods below draw the title and backdrop before the elements.
 */
public class MapOptionsSubmenu extends AbstractElementScreen {

    private final Screen lastScreen;
    private final IVaultOptions options;
    private final GuiHelper guiHelper;

    public MapOptionsSubmenu(Screen lastScreen) {
        super(new TextComponent("Map Options"), ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);
        Window window = Minecraft.m_91087_().m_91268_();
        setGuiSize(Spatials.size(window.m_85445_(), window.m_85446_()));
        this.lastScreen = lastScreen;
        // The cast throws ClassCastException if that options object does not implement
        // IVaultOptions, and no element can bind to the options without it.
        this.options = (IVaultOptions) Minecraft.m_91087_().f_91066_;
        this.guiHelper = new GuiHelper(this);

        // Elements are added in the constructor, so the set of widgets is fixed for the screen's
        // lifetime, and later resizes only move them through the layout strategy.
        initializeElements();
    }

    private void initializeElements() {
        // Grid rule: each column is 150 wide with a 4 gap, so the two columns span 304, and each
        // row advances by 24 (20 high plus 4).
        int padding = 4;
        int widgetWidth = 150;
        int widgetHeight = 20;
        int startX = 0;
        int startY = 0;
        int x = startX;
        int y = startY;

        // Row 1: Mini Map, Overlay Style
        addElement(guiHelper.createToggleButton(x, y, widgetWidth, widgetHeight,
                "Mini Map",
                () -> options.getMapVisibilityOption().getSerializedNameUpper(),
                options::cycleMapVisibilityOption
        ).layout(translateWorldSpatial()));
        // The second column starts at x = 154.
        x += widgetWidth + padding;

        addElement(guiHelper.createToggleButton(x, y, widgetWidth, widgetHeight,
                "Overlay Style",
                () -> options.isToggleMapOverlay() ? "Toggle" : "Hold",
                () -> {
                    options.setToggleMapOverlay(!options.isToggleMapOverlay());
                    // Flipping between toggle and hold also clears this static flag, so the new
                    // mode starts with the large overlay flag off.
                    VaultMapOverlayModule.showLargeOverlay = false;
                }
        ).layout(translateWorldSpatial()));

        // Row 2: Overlay Opacity, Map Positions
        x = startX;
        // Row 2 starts at y = 24, and rows 3 to 5 follow at 48, 72 and 96.
        y += widgetHeight + padding;

        addElement(new SliderElement(Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                () -> new TextComponent("Overlay Opacity"),
                options::getMapOverlayOpacity,
                options::setMapOverlayOpacity
        ).layout(translateWorldSpatial()));
        x += widgetWidth + padding;

        addElement(guiHelper.createSimpleButton(x, y, widgetWidth, widgetHeight,
                "Map Positions",
                () -> Minecraft.m_91087_().m_91152_(new MinimapPositionEditScreen(this)),
                null, null, null,
                translateWorldSpatial()
        ));

        // Row 3: Minimap Scale, Map Zoom
        x = startX;
        y += widgetHeight + padding;

        // Scale is stored in 0.25 to 2.0 and mapped linearly onto the slider's 0 to 1. Slider 0.5
        // gives 0.25 + 0.5 * 1.75 = 1.125, labelled "Minimap Scale: 112%" because the int cast
        // truncates. A stored value outside the range would give a slider position outside 0 to 1.
        addElement(new SliderElement(Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                () -> new TextComponent(String.format("Minimap Scale: %d%%", (int)(options.getMapScale() * 100))),
                () -> (options.getMapScale() - 0.25f) / (2.0f - 0.25f),
                val -> options.setMapScale(0.25f + val * (2.0f - 0.25f))
        ).hidePercentage(true).layout(translateWorldSpatial()));
        x += widgetWidth + padding;

        // Zoom uses the same linear mapping over 0.75 to 2.0. A stored zoom of 1.0 reads as (1.0 -
        // 0.75) / 1.25 = 0.2, and slider 0.2 writes back 0.75 + 0.2 * 1.25 = 1.0, shown as "Map
        // Zoom: 100%".
        SliderElement sliderElement = addElement(new SliderElement(Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                () -> new TextComponent(String.format("Map Zoom: %d%%", (int)(options.getMapZoom() * 100))),
                () -> (options.getMapZoom() - 0.75f) / (2.0f - 0.75f),
                val -> options.setMapZoom(0.75f + val * (2.0f - 0.75f))
        ).hidePercentage(true).layout(translateWorldSpatial()));

        // Row 4: Map Overlay Scale
        x = startX;
        y += widgetHeight + padding;

        addElement(guiHelper.createToggleButton(x, y, widgetWidth, widgetHeight,
                "Map Overlay Scale",
                () -> options.getMapOverlayScale().getSerializedName(),
                options::cycleMapOverlayScale
        ).layout(translateWorldSpatial()));

        // Row 5: Back button
        x = startX + widgetWidth / 2;
        y += widgetHeight + padding;
        addElement(guiHelper.createSimpleButton(x, y, widgetWidth, widgetHeight,
                "Back",
                () -> this.f_96541_.m_91152_(this.lastScreen),
                null, null, null,
                translateWorldSpatial()
        ));
    }

    @Override
    protected @NotNull ILayoutStrategy translateWorldSpatial() {
        // The grid's left edge sits 150 left of the screen's centre and 36 below the top. Row 0
        // therefore starts just under the band edge that m_96626_ draws at y 32 to 36.
        return (screen, gui, parent, world) -> world.translateXY(screen.width() / 2 - 150, 36);
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // When both f_96541_ and its f_91073_ are present, m_7333_ draws the background. Otherwise
        // the overridden m_96626_ below paints it with offset 0.
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            this.m_7333_(poseStack);
        } else {
            this.m_96626_(0);
        }

        // The title is drawn at half of f_96543_ and y 20, inside the top band, in colour 16777215
        // (0xFFFFFF). It is drawn before super renders the elements, so elements paint over it.
        this.m_93215_(poseStack, this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 16777215);
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBackgroundFill(@NotNull PoseStack poseStack) {
        // No background fill
    }

    @Override
    public void m_96626_(int pVOffset) {
        // After the superclass call, a tiled quad is drawn over the middle strip from y 32 to
        // f_96544_ - 32. Its texture coordinates are the pixel position divided by 32 plus
        // pVOffset, with vertex values 32, 32, 32, 255.
        super.m_96626_(pVOffset);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bufferbuilder = tesselator.m_85915_();
        RenderSystem.m_157427_(GameRenderer::m_172820_);
        RenderSystem.m_157456_(0, this.f_93096_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        // Each u,v equals the pixel position over 32, so the texture repeats every 32 pixels, and
        // pVOffset shifts it vertically.
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        bufferbuilder.m_5483_(0.0D, (double)this.f_96544_ - 32.0D, 0.0D)
                .m_7421_(0.0F, (float)this.f_96544_ / 32.0F + (float)pVOffset)
                .m_6122_(32, 32, 32, 255)
                .m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, (double)this.f_96544_ - 32.0D, 0.0D)
                .m_7421_((float)this.f_96543_ / 32.0F, (float)this.f_96544_ / 32.0F + (float)pVOffset)
                .m_6122_(32, 32, 32, 255)
                .m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, 32.0D, 0.0D)
                .m_7421_((float)this.f_96543_ / 32.0F, (float)pVOffset)
                .m_6122_(32, 32, 32, 255)
                .m_5752_();
        bufferbuilder.m_5483_(0.0D, 32.0D, 0.0D)
                .m_7421_(0.0F, (float)pVOffset)
                .m_6122_(32, 32, 32, 255)
                .m_5752_();
        tesselator.m_85914_();
        // State is reconfigured before the second batch: the 515 argument and the following
        // toggles, then blending with alpha scaled source and one minus source alpha, with the
        // alpha channel kept from the destination. A shader with colour only is also set, so the
        // edge strips can fade.
        RenderSystem.m_69456_(515);
        RenderSystem.m_69465_();
        RenderSystem.m_69478_();
        RenderSystem.m_69416_(
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ZERO,
                com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE
        );
        RenderSystem.m_69472_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);

        // Two 4-pixel strips go along the inner edges of the middle area. The top one runs from
        // fourth component 255 at y 32 to 0 at y 36, and the bottom one mirrors it between
        // f_96544_ - 32 and f_96544_ - 36.
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        bufferbuilder.m_5483_(0.0D, 36.0D, 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, 36.0D, 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, 32.0D, 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_(0.0D, 32.0D, 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_(0.0D, (double)(this.f_96544_ - 32), 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, (double)(this.f_96544_ - 32), 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, (double)(this.f_96544_ - 36), 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_(0.0D, (double)(this.f_96544_ - 36), 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        tesselator.m_85914_();
    }

    @Override
    public void m_7379_() {
        // Closing hands lastScreen to m_91152_, the same call the Back button makes, so both leave
        // to the same screen.
        this.f_96541_.m_91152_(this.lastScreen);
    }
}
