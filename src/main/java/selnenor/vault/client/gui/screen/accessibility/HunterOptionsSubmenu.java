/*
 * Shows a settings screen for the per-hunter-type colors and the hunter particle density held in
 * the game's options object, cast to IVaultOptions. The screen keeps one working ColorOption,
 * copied from the stored option of the current hunter spec. The cycle button, the color picker and
 * the reset button all change that copy and then write it back through setColorOption. All widgets
 * are built once in the constructor in a single column shifted by translateWorldSpatial. Both the
 * Done button and m_7379_ save the copy before handing lastScreen back.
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
import selnenor.vault.client.gui.framework.element.ColorPickerElement;
import selnenor.vault.client.gui.framework.element.NineSliceButtonElement;
import selnenor.vault.client.gui.framework.element.ToggleButtonElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.render.ScreenTooltipRenderer;
import selnenor.vault.client.gui.framework.screen.AbstractElementScreen;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.render.IVaultOptions;
import selnenor.vault.util.ColorOption;
import selnenor.vault.util.GuiHelper;

import java.awt.Color;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.TextComponent;

import org.jetbrains.annotations.NotNull;

public class HunterOptionsSubmenu extends AbstractElementScreen {

    private final Screen lastScreen;
    private final IVaultOptions options;
    private final GuiHelper guiHelper;
    private ColorPickerElement colorPickerElement;
    
    // Toggle buttons and color selections
    private ToggleButtonElement hunterParticleDensityButton;
    private NineSliceButtonElement<?> defaultColorButton;
    private ToggleButtonElement hunterTargetButton;
    /**
     * The working copy edited by every control. Its hunter spec decides which stored option
     * setColorOption overwrites, so it is replaced, not just recolored, when the spec changes.
     */
    private ColorOption selectedColorOption;

    public HunterOptionsSubmenu(Screen lastScreen) {
        super(new TextComponent("Hunter Options"), ScreenRenderers.getBuffered(), ScreenTooltipRenderer::create);

        Window window = Minecraft.m_91087_().m_91268_();
        this.setGuiSize(Spatials.size(window.m_85445_(), window.m_85446_()));
        this.lastScreen = lastScreen;
        this.options = (IVaultOptions) Minecraft.m_91087_().f_91066_;
        this.guiHelper = new GuiHelper(this);
        // The screen always opens on the WOODEN spec and works on a copy rather than the stored
        // object, so edits reach options through saveCurrentColorOption.
        this.selectedColorOption = cloneColorOption(options.getBySpec(ColorOption.HunterSpec.WOODEN));
        
        // Must run after options and selectedColorOption are set, because the label and picker
        // suppliers built there read both fields.
        initializeElements();
    }

    /**
     * Builds a new ColorOption from the spec and the three channels, so later setRed, setGreen and
     * setBlue calls on the result leave original untouched.
     */
    private ColorOption cloneColorOption(ColorOption original) {
        return new ColorOption(original.getHunterSpec(), 
                original.getRed(), original.getGreen(), original.getBlue());
    }

    private void initializeElements() {
        int padding = 4;
        int widgetWidth = 150;
        int widgetHeight = 20;
        // Half the widget width. The layout strategy shifts everything by screen width / 2 - 150,
        // so a 400-wide screen gives 50 + 75 = 125, and the 150-wide column spans 125 to 275,
        // centred on 200.
        int startX = widgetWidth / 2;
        int startY = 0; // Start at top (already have padding from translateWorldSpatial)

        final int x = startX;
        int y = startY;

        // Hunter Spec Selector (cycle through hunter types)
        final ColorOption.HunterSpec[] specs = ColorOption.HunterSpec.values();
        // The label shows the current spec's enum name. On click, the outgoing spec's color is
        // saved before selectedColorOption is replaced, otherwise its edits would be dropped, and
        // then a copy of the next spec's stored option takes its place.
        this.hunterTargetButton = guiHelper.createToggleButton(x, y, widgetWidth, widgetHeight, "Hunter Target",
                () -> this.selectedColorOption.getHunterSpec().name(),
                () -> {
                    // Save current color before switching
                    saveCurrentColorOption();
                    
                    // Cycle to next hunter type
                    int currentIndex = this.selectedColorOption.getHunterSpec().ordinal();
                    // Wraps to the first spec after the last one: the last ordinal plus one equals
                    // specs.length and so becomes 0.
                    int nextIndex = (currentIndex + 1 >= specs.length) ? 0 : currentIndex + 1;
                    this.selectedColorOption = cloneColorOption(options.getBySpec(specs[nextIndex]));
                    
                    // Update color picker to show the new hunter's color
                    if (colorPickerElement != null) {
                        // The picker is pushed the new spec's color explicitly. colorPickerElement
                        // is still null while this method builds the button, and is assigned only
                        // a few lines below.
                        colorPickerElement.updateFromColor(selectedColorOption.getColor());
                    }
                });
        this.addElement(this.hunterTargetButton.layout(this.translateWorldSpatial()));
        y += widgetHeight + padding;

        // Color picker element
        int colorPickerHeight = widgetHeight * 4;
        // The picker reads the working copy through a supplier and reports every change to
        // updateColorFromPicker, which saves at once.
        this.colorPickerElement = new ColorPickerElement(Spatials.positionXY(x, y).size(widgetWidth, colorPickerHeight),
                () -> this.selectedColorOption.getColor(),
                this::updateColorFromPicker);
        this.addElement(this.colorPickerElement.layout(this.translateWorldSpatial()));
        // Rows sit at y 0 for the target, 24 to 104 for the picker, 108 for reset, 128 for density
        // and 156 for Done, all before the 36-unit downward shift.
        int colorPickerBottomY = y + colorPickerHeight + padding;

        // Reset to Default button
        this.defaultColorButton = guiHelper.createSimpleButton(x, colorPickerBottomY, widgetWidth, widgetHeight, "Reset to Default",
                this::resetToDefaultColor, null, null, null, this.translateWorldSpatial());
        this.addElement(this.defaultColorButton);
        y += colorPickerHeight + widgetHeight + padding;

        // Particle Density Selector
        this.hunterParticleDensityButton = guiHelper.createToggleButton(x, y, widgetWidth, widgetHeight, "Particle Density",
                () -> this.options.getHunterParticleDensity().getSerializedName().toUpperCase(Locale.ROOT),
                () -> this.options.cycleHunterParticleDensity());
        this.addElement(this.hunterParticleDensityButton.layout(this.translateWorldSpatial()));
        y += widgetHeight + padding * 2;

        // Done button
        this.addElement(guiHelper.createSimpleButton(x, y, widgetWidth, widgetHeight,
                "Done", this::saveAndClose, null, null, null, this.translateWorldSpatial()));
    }

    /**
     * Asks options to reset the stored color of the current spec, copies the returned default into
     * the working option, refreshes the picker and writes the copy back, so the stored and shown
     * values match.
     */
    private void resetToDefaultColor() {
        ColorOption.HunterSpec currentHunterSpec = this.selectedColorOption.getHunterSpec();
        
        // Reset to default color in options
        ColorOption defaultOption = this.options.resetColorOption(currentHunterSpec);
        
        // Update the selected color option to match the reset version
        this.selectedColorOption = cloneColorOption(defaultOption);
        
        // Update the color picker to show the default color
        if (this.colorPickerElement != null) {
            this.colorPickerElement.updateFromColor(this.selectedColorOption.getColor());
        }
        
        // Save to config
        saveCurrentColorOption();
    }

    private void saveCurrentColorOption() {
        ColorOption.HunterSpec spec = this.selectedColorOption.getHunterSpec();
        this.options.setColorOption(spec, this.selectedColorOption);
    }

    private void updateColorFromPicker(Color color) {
        // Picker channels of 0 to 255 become floats of 0 to 1; for example, 255 gives 1.0 and 51
        // gives 0.2.
        this.selectedColorOption.setRed(color.getRed() / 255.0f);
        this.selectedColorOption.setGreen(color.getGreen() / 255.0f);
        this.selectedColorOption.setBlue(color.getBlue() / 255.0f);
        
        // Save changes immediately when user picks a color
        this.saveCurrentColorOption();
    }

    /**
     * Same write-then-return sequence as m_7379_, so leaving by the button or by m_7379_ both keep
     * the last color.
     */
    private void saveAndClose() {
        // Save the current color selection before closing
        this.saveCurrentColorOption();
        this.f_96541_.m_91152_(this.lastScreen);
    }

    /**
     * The shift of screen width / 2 - 150 horizontally and 36 down is applied to every widget, and
     * the 36 keeps the column below the title drawn at y 20.
     */
    @Override
    @NotNull
    protected ILayoutStrategy translateWorldSpatial() {
        // Offset elements below the title
        return (screen, gui, parent, world) -> world.translateXY(screen.width() / 2 - 150, 36);
    }

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
        // When both f_96541_ and its f_91073_ are present, m_7333_ draws the backdrop; otherwise
        // the overridden m_96626_ below does. The title then goes at y 20, centred on half of
        // f_96543_, and the elements are drawn last so they sit on top.
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            this.m_7333_(poseStack);
        } else {
            this.m_96626_(0);
        }

        // Render title near the top
        this.m_93215_(poseStack, this.f_96547_, this.f_96539_, this.f_96543_ / 2, 20, 16777215);

        // Render all elements
        super.m_6305_(poseStack, mouseX, mouseY, partialTicks);
    }

    /**
     * Left empty so the framework adds no fill over the backdrop already chosen in m_6305_.
     */
    @Override
    protected void renderBackgroundFill(@NotNull PoseStack poseStack) {
        // Prevents the default background fill from rendering
    }

    /**
     * After the inherited drawing, adds a full-width band from y 32 to f_96544_ minus 32, tinted
     * 32, 32, 32 at full opacity. Its second coordinate pair is scaled by 1/32 and offset by
     * vOffset, and a second batch of edge strips follows.
     */
    @Override
    public void m_96626_(int vOffset) {
        super.m_96626_(vOffset);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder bufferbuilder = tesselator.m_85915_();
        RenderSystem.m_157427_(GameRenderer::m_172820_);
        RenderSystem.m_157456_(0, f_93096_);
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        bufferbuilder.m_5483_(0.0D, (double) (this.f_96544_ - 32), 0.0D)
                .m_7421_(0.0F, this.f_96544_ / 32.0F + vOffset)
                .m_6122_(32, 32, 32, 255).m_5752_();
        bufferbuilder.m_5483_((double) this.f_96543_, (double) (this.f_96544_ - 32), 0.0D)
                .m_7421_(this.f_96543_ / 32.0F, this.f_96544_ / 32.0F + vOffset)
                .m_6122_(32, 32, 32, 255).m_5752_();
        bufferbuilder.m_5483_((double) this.f_96543_, 32.0D, 0.0D)
                .m_7421_(this.f_96543_ / 32.0F, (float) vOffset)
                .m_6122_(32, 32, 32, 255).m_5752_();
        bufferbuilder.m_5483_(0.0D, 32.0D, 0.0D).m_7421_(0.0F, (float) vOffset)
                .m_6122_(32, 32, 32, 255).m_5752_();
        tesselator.m_85914_();
        RenderSystem.m_69456_(515);
        RenderSystem.m_69465_();
        RenderSystem.m_69478_();
        RenderSystem.m_69416_(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        RenderSystem.m_69472_();
        // The edge strips take the fourth color component from 255 at y 32 to 0 at y 36 on top,
        // and from 255 at f_96544_ minus 32 to 0 at f_96544_ minus 36 at the bottom.
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        bufferbuilder.m_5483_(0.0D, 36.0D, 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_((double) this.f_96543_, 36.0D, 0.0D).m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_((double) this.f_96543_, 32.0D, 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_(0.0D, 32.0D, 0.0D).m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_(0.0D, (double) (this.f_96544_ - 32), 0.0D).m_6122_(0, 0, 0, 255)
                .m_5752_();
        bufferbuilder.m_5483_((double) this.f_96543_, (double) (this.f_96544_ - 32), 0.0D)
                .m_6122_(0, 0, 0, 255).m_5752_();
        bufferbuilder.m_5483_((double) this.f_96543_, (double) (this.f_96544_ - 36), 0.0D)
                .m_6122_(0, 0, 0, 0).m_5752_();
        bufferbuilder.m_5483_(0.0D, (double) (this.f_96544_ - 36), 0.0D).m_6122_(0, 0, 0, 0)
                .m_5752_();
        tesselator.m_85914_();
    }

    /**
     * Saves the working color before returning to lastScreen, so closing this way does not drop a
     * pick that was made.
     */
    @Override
    public void m_7379_() {
        // Save any unsaved color changes before closing
        this.saveCurrentColorOption();
        this.f_96541_.m_91152_(this.lastScreen);
    }
}
