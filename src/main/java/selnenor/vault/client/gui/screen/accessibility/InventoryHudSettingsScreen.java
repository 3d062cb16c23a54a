/*
 * Builds a settings screen that lays out HUD options as a two-column grid of toggle buttons and
 * sliders, all bound to the client options object cast to IVaultOptions. Each element gets a
 * lambda that reads the current option value and a method reference or lambda that changes it, so
 * the screen keeps no copy of any setting. translateWorldSpatial positions every element, shifting
 * the whole grid according to the current screen width. Rendering draws one of two backgrounds,
 * then the title, then the elements. Closing, including through the Done button, switches back to
 * the screen passed to the constructor.
 */
package selnenor.vault.client.gui.screen.accessibility;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.ScreenTextures;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.SliderElement;
import selnenor.vault.client.gui.framework.element.ToggleButtonElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.text.LabelTextStyle;
import selnenor.vault.client.render.IVaultOptions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

public class InventoryHudSettingsScreen extends AbstractElementScreen {

    /**
     * Handed unchanged to the client on close, so whatever the caller passed is shown again.
     */
    private final Screen lastScreen;

    /**
     * Shared by every element lambda; the value lambdas read it at call time.
     */
    private IVaultOptions options;

    public InventoryHudSettingsScreen(Screen parent) {
        super(new TextComponent("HUD Settings"), ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);

        Window window = Minecraft.m_91087_().m_91268_();
        // The size is taken from the window once, when the screen is constructed.
        this.setGuiSize(Spatials.size(window.m_85445_(), window.m_85446_()));

        this.lastScreen = parent;
        // Must be assigned before initializeElements: the options:: method references bind their
        // receiver when created and would throw if it were null.
        this.options = (IVaultOptions) Minecraft.m_91087_().f_91066_;
        this.initializeElements();
    }

    private void initializeElements() {
        // Cells are 150 by 20 with a 4-unit gap, so the right column starts at x 154 and the row
        // with index n starts at y 24n. Row 8 sits at 168 and Done at 192.
        int padding = 4;
        int widgetWidth = 150;
        int widgetHeight = 20;

        // Grid origin; translateWorldSpatial positions the grid on screen
        int startX = 0;
        int startY = 0;

        // Row 1
        int x = startX;
        int y = startY;
        // The boolean option is shown as one of two fixed labels, and the method reference flips
        // it on each press.
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Display Mode"),
                () -> options.isShowHudOnlyOnTab() ? "KEYBIND" : "ALWAYS",
                options::toggleHudShowOnlyOnTab
            )
            .layout(this.translateWorldSpatial())
        );

        x += widgetWidth + padding;
        // This label uses the serialized name as it is, while the row 2 toggles upper-case theirs.
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Percentage Display"),
                () -> options.getInventoryHudPercentageDisplayMode().getSerializedName(),
                options::cycleInventoryHudPercentageDisplayMode
            )
            .layout(this.translateWorldSpatial())
        );

        // Row 2
        x = startX;
        y += widgetHeight + padding;
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Gear Indicator"),
                () -> options.getGearVisibilityMode().getSerializedName().toUpperCase(),
                options::cycleGearVisibilityMode
            )
            .layout(this.translateWorldSpatial())
        );

        x += widgetWidth + padding;
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Uses Items Indicator"),
                () -> options.getUsesVisibilityMode().getSerializedName().toUpperCase(),
                options::cycleUsesVisibilityMode
            )
            .layout(this.translateWorldSpatial())
        );

        // Row 3
        x = startX;
        y += widgetHeight + padding;
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Gear Display Mode"),
                () -> options.getInventoryHudMode().getSerializedName(),
                options::cycleInventoryHudDisplayMode
            )
            .layout(this.translateWorldSpatial())
        );

        x += widgetWidth + padding;
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Uses Display Mode"),
                () -> options.getInventoryUsesHudMode().getSerializedName(),
                options::cycleInventoryUsesHudDisplayMode
            )
            .layout(this.translateWorldSpatial())
        );

        // Row 4
        x = startX;
        y += widgetHeight + padding;
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Uses Text Position"),
                () -> options.getUsesItemsTextPositionMode().getSerializedName(),
                options::cycleUsesItemsTextPositionMode
            )
            .layout(this.translateWorldSpatial())
        );

        x += widgetWidth + padding;
        // The slider value is the scale minus 0.5, and a set value v stores 0.5 + v, so the two
        // lambdas undo each other. For example, v 0.25 stores 0.75, labelled "HUD Size: 75%"; the
        // int cast truncates, so 0.759 also shows 75%.
        this.addElement(
                new SliderElement(
                        Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                        () -> new TextComponent(String.format("HUD Size: %d%%", (int)(options.getInvHudScale() * 100))),
                        () -> options.getInvHudScale() - 0.5f,
                        val -> options.setInvHudScale(0.5f + val * 1.0f)
                )
                .hidePercentage(true)
                .layout(this.translateWorldSpatial())
        );

        // Row 5
        x = startX;
        y += widgetHeight + padding;
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Potion Visibility"),
                () -> options.getShowPotionVisibility() ? "ON" : "OFF",
                options::toggleShowPotionVisibility
            )
            .layout(this.translateWorldSpatial())
        );

        x += widgetWidth + padding;
        // The same 0.5 offset applies to the potion scale, which PotionStatusOverlay uses to scale
        // icons and to pick how many fit in a row.
        this.addElement(
                new SliderElement(
                        Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                        () -> new TextComponent(String.format("Potion Size: %d%%", (int)(options.getPotionScale() * 100))),
                        () -> options.getPotionScale() - 0.5f,
                        val -> options.setPotionScale(0.5f + val * 1.0f)
                )
                .hidePercentage(true)
                .layout(this.translateWorldSpatial())
        );

        // Row 6
        x = startX;
        y += widgetHeight + padding;
        this.addElement(
                new ToggleButtonElement(
                        Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                        new TextComponent("Abilities with Mana Bar"),
                        () -> options.isShowAbilitiesWithManaBar() ? "ON" : "OFF",
                        options::toggleShowAbilitiesWithManaBar
                )
                .layout(this.translateWorldSpatial())
        );

        x += widgetWidth + padding;
        // The same 0.5 offset mapping applies to the modifier list scale.
        this.addElement(
                new SliderElement(
                        Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                        () -> new TextComponent(String.format("Modifier List Scale: %d%%", (int)(options.getModifierListScale() * 100))),
                        () -> options.getModifierListScale() - 0.5f,
                        val -> options.setModifierListScale(0.5f + val * 1.0f)
                )
                .hidePercentage(true)
                .layout(this.translateWorldSpatial())
        );

        // Row 7
        x = startX;
        y += widgetHeight + padding;
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Cooldown GUI"),
                () -> options.getCooldownOption().getSerializedNameUpper(),
                options::cycleCooldownGuiOption
            )
            .layout(this.translateWorldSpatial())
        );

        x += widgetWidth + padding;
        // Opens the position editor through the screen's client field, passing this screen as its
        // argument.
        this.addElement(
            new NineSliceButtonElement<>(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                ScreenTextures.BUTTON_EMPTY_TEXTURES,
                () -> this.f_96541_.m_91152_(new InventoryHudEditScreen(this))
            )
            .label(() -> new TextComponent("Edit HUD Positions"), LabelTextStyle.shadow().center())
            .layout(this.translateWorldSpatial())
        );

        // Row 8
        x = startX;
        y += widgetHeight + padding;
        this.addElement(
            new ToggleButtonElement(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                new TextComponent("Backpack Display"),
                () -> options.getBackpackHudMode().getSerializedName(),
                options::cycleBackpackHudMode
            )
            .layout(this.translateWorldSpatial())
        );

        // Done gets its own extra row and starts at 75, so its 150 width centres at 150 against
        // the 304-wide grid's centre at 152.
        x = startX + (widgetWidth / 2);
        y += widgetHeight + padding;
        // Done calls this class's close override, which switches to lastScreen.
        this.addElement(
            new NineSliceButtonElement<>(
                Spatials.positionXY(x, y).size(widgetWidth, widgetHeight),
                ScreenTextures.BUTTON_EMPTY_TEXTURES,
                this::m_7379_
            )
            .label(() -> new TextComponent("Done"), LabelTextStyle.shadow().center())
            .layout(this.translateWorldSpatial())
        );
    }

    /**
     * Every element uses this layout. It moves the grid's origin 150 left of the screen centre and
     * 36 down, so a 400-wide screen puts the left column at 50 and the grid's right edge at 354.
     * The 36 starts the first row just below the shaded strip drawn from 32 to 36.
     */
    @NotNull
    @Override
    public ILayoutStrategy translateWorldSpatial() {
        return ((screen, gui, parent, world) -> {
            // Position the main container in the center horizontally, lower on the screen
            world.translateXY(screen.width() / 2 - 150, 36);
        });
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        // When both checked fields are non-null, the other background method runs; otherwise the
        // textured band below is drawn with a zero vertical offset.
        if(this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            this.m_7333_(poseStack);
        } else {
            this.m_96626_(0);
        }

        // The title is drawn centred at y 20, above the grid and before super, so the elements
        // paint over it.
        m_93215_(poseStack, f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 16777215);
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so the base class adds no fill on top of the background already chosen in render.
     */
    @Override
    protected void renderBackgroundFill(@NotNull PoseStack poseStack) {
    }

    @Override
    public void m_96626_(int vOffset) {
        // After super, one full-width quad from y 32 to height minus 32 is textured and tinted
        // with vertex colour 32,32,32. U and V are positions divided by 32, so the texture repeats
        // every 32 units and vOffset shifts V. At height 240 the band spans 32 to 208, with V
        // running from vOffset up to 7.5 plus vOffset.
        super.m_96626_(vOffset);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bufferbuilder = tesselator.m_85915_();
        RenderSystem.m_157427_(GameRenderer::m_172820_);
        RenderSystem.m_157456_(0, f_93096_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        bufferbuilder.m_5483_(0.0, (double)(this.f_96544_ - 32), 0.0).m_7421_(0.0F, (float)this.f_96544_ / 32.0F + (float)vOffset).m_6122_(32, 32, 32, 255).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, (double)(this.f_96544_ - 32), 0.0).m_7421_((float)this.f_96543_ / 32.0F, (float)this.f_96544_ / 32.0F + (float)vOffset).m_6122_(32, 32, 32, 255).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, 32.0, 0.0).m_7421_((float)this.f_96543_ / 32.0F, (float)vOffset).m_6122_(32, 32, 32, 255).m_5752_();
        bufferbuilder.m_5483_(0.0, 32.0, 0.0).m_7421_(0.0F, (float)vOffset).m_6122_(32, 32, 32, 255).m_5752_();
        tesselator.m_85914_();
        // Depth, blending and texture state change and a second shader is set before the next
        // pass, whose vertices carry only position and colour. Blending weights colour by source
        // alpha and leaves destination alpha unchanged.
        RenderSystem.m_69456_(515);
        RenderSystem.m_69465_();
        RenderSystem.m_69478_();
        RenderSystem.m_69416_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        RenderSystem.m_69472_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Two strips fade from opaque black at the band's edge to alpha 0 four units inward, from
        // 32 to 36 at the top and from height minus 32 to height minus 36 at the bottom, shading
        // both edges of the band.
        bufferbuilder.m_5483_(0.0, 36.0, 0.0).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, 36.0, 0.0).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, 32.0, 0.0).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_(0.0, 32.0, 0.0).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_(0.0, (double)(this.f_96544_ - 32), 0.0).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, (double)(this.f_96544_ - 32), 0.0).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_((double)this.f_96543_, (double)(this.f_96544_ - 36), 0.0).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_(0.0, (double)(this.f_96544_ - 36), 0.0).m_6122_(0, 0, 0, 0).m_5752_();
        tesselator.m_85914_();
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(this.lastScreen);
    }
}
