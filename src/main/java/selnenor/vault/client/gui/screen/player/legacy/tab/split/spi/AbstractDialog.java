package selnenor.vault.client.gui.screen.player.legacy.tab.split.spi;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.component.ScrollableContainer;
import selnenor.vault.client.gui.framework.ScreenRenderers;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.screen.greed.GreedHoverTooltips;
import selnenor.vault.client.gui.screen.options.ui.OptionsCanvas;
import selnenor.vault.client.gui.screen.options.ui.OptionsInput;
import selnenor.vault.client.gui.screen.options.ui.OptionsWidgets;

import java.awt.Rectangle;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/**
 * The side panel of a skill tree screen: a heading, a scrolling description and a footer with the
 * learn (and regret) buttons, all inside {@link #bounds}. The panel draws itself translated to its
 * bounds (plus a 5 pixel inset), so the buttons and the description live in panel coordinates and
 * the mouse is shifted the same way before they see it.
 *
 * <p>A panel can also draw in the modern look ({@link #useModern}): it then paints through its own
 * canvas and takes input through {@link #input}, between {@link #beginFrame} and {@link #endFrame}.
 */
public abstract class AbstractDialog<S extends Screen> extends GuiComponent {
    protected static final int INSET = 5;
    protected static final int HEADING_HEIGHT = 44;
    protected static final int FOOTER_HEIGHT = 30;
    private static final int BACKGROUND_COLOR = 0xFFC6C6C6;
    private static final int BORDER_DARK = 0xFF555555;
    private static final int BORDER_LIGHT = 0xFFFFFFFF;

    protected final S skillTreeScreen;
    @Nullable
    protected Rectangle bounds;
    @Nullable
    protected Button learnButton;
    @Nullable
    protected Button regretButton;
    @Nullable
    protected ScrollableContainer descriptionComponent;

    protected boolean modern;
    protected int accentRgb;
    protected boolean showHeading = true;
    protected boolean showFooter = true;
    protected final OptionsCanvas canvas = new OptionsCanvas();
    protected final OptionsInput input = new OptionsInput();
    protected final OptionsWidgets widgets = new OptionsWidgets(this.canvas, this.input);
    private final GreedHoverTooltips hoverTooltips = new GreedHoverTooltips();
    private final IElementRenderer frameRenderer = ScreenRenderers.getImmediate();

    protected AbstractDialog(S skillTreeScreen) {
        this.skillTreeScreen = skillTreeScreen;
    }

    /** Rebuilds the panel's content for what is selected now. */
    public abstract void update();

    public void setBounds(Rectangle bounds) {
        this.bounds = bounds;
    }

    @Nullable
    public Rectangle getBounds() {
        return this.bounds;
    }

    /** The heading strip, in panel coordinates. */
    public Rectangle getHeadingBounds() {
        return new Rectangle(0, 0, this.bounds.width - INSET * 2, HEADING_HEIGHT);
    }

    /** The description area between heading and footer, in panel coordinates. */
    public Rectangle getDescriptionsBounds() {
        int top = this.showHeading ? HEADING_HEIGHT + INSET : 0;
        int bottom = this.showFooter ? FOOTER_HEIGHT : 0;
        return new Rectangle(0, top, this.bounds.width - INSET * 2, this.bounds.height - INSET * 2 - top - bottom);
    }

    /** The footer strip holding the buttons, in panel coordinates. */
    public Rectangle getFooterBounds() {
        return new Rectangle(0, this.bounds.height - INSET * 2 - FOOTER_HEIGHT + 5, this.bounds.width - INSET * 2, FOOTER_HEIGHT - 5);
    }

    /** Converts a screen point to panel coordinates. */
    protected double toPanelX(double screenX) {
        return screenX - this.bounds.x - INSET;
    }

    protected double toPanelY(double screenY) {
        return screenY - this.bounds.y - INSET;
    }

    /**
     * Places the buttons in the footer: the learn button fills it, or shares it with the regret
     * button when there is one.
     */
    protected void layoutButtons() {
        if (this.bounds == null) {
            return;
        }
        Rectangle footer = this.getFooterBounds();
        if (this.learnButton != null) {
            int width = this.regretButton == null ? footer.width : (footer.width - 4) / 2;
            this.learnButton.f_93620_ = footer.x;
            this.learnButton.f_93621_ = footer.y;
            this.learnButton.m_93674_(width);
            this.learnButton.setHeight(20);
        }
        if (this.regretButton != null) {
            int width = (footer.width - 4) / 2;
            this.regretButton.f_93620_ = footer.x + footer.width - width;
            this.regretButton.f_93621_ = footer.y;
            this.regretButton.m_93674_(width);
            this.regretButton.setHeight(20);
        }
    }

    /** The panel itself: nothing but its content; subclasses draw heading, text and footer. */
    public void render(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        this.layoutButtons();
    }

    /** The panel's frame: a light fill with a bevelled border over the bounds. */
    public void renderBackground(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        if (this.bounds == null) {
            return;
        }
        int left = this.bounds.x;
        int top = this.bounds.y;
        int right = left + this.bounds.width;
        int bottom = top + this.bounds.height;
        m_93172_(matrixStack, left, top, right, bottom, BORDER_DARK);
        m_93172_(matrixStack, left, top, right - 1, bottom - 1, BORDER_LIGHT);
        m_93172_(matrixStack, left + 1, top + 1, right - 1, bottom - 1, BACKGROUND_COLOR);
    }

    /** Renders the footer buttons, with the mouse shifted to panel coordinates. */
    protected void renderButtons(PoseStack matrixStack, int mouseX, int mouseY, float partialTicks) {
        int panelMouseX = (int) this.toPanelX(mouseX);
        int panelMouseY = (int) this.toPanelY(mouseY);
        if (this.learnButton != null) {
            this.learnButton.m_6305_(matrixStack, panelMouseX, panelMouseY, partialTicks);
        }
        if (this.regretButton != null) {
            this.regretButton.m_6305_(matrixStack, panelMouseX, panelMouseY, partialTicks);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.modern) {
            return this.input.mousePressed(mouseX, mouseY, button);
        }
        if (this.bounds == null || !this.bounds.contains(mouseX, mouseY)) {
            return false;
        }
        double panelX = this.toPanelX(mouseX);
        double panelY = this.toPanelY(mouseY);
        if (this.learnButton != null && this.learnButton.m_6375_(panelX, panelY, button)) {
            return true;
        }
        return this.regretButton != null && this.regretButton.m_6375_(panelX, panelY, button);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.modern) {
            return this.input.mouseReleased(mouseX, mouseY, button);
        }
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {
        this.input.mouseMoved(mouseX, mouseY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (this.modern) {
            return this.input.mouseScrolled(mouseX, mouseY, delta > 0 ? 1 : -1);
        }
        if (this.bounds == null || this.descriptionComponent == null) {
            return false;
        }
        return this.descriptionComponent.mouseScrolled(this.toPanelX(mouseX), this.toPanelY(mouseY), delta);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** Drops a press or drag in progress, so nothing stays held. */
    public void cancelInteraction() {
        this.input.cancelPress();
    }

    /** Leaves the panel: nothing stays pressed. */
    public void close() {
        this.cancelInteraction();
    }

    // === [Modern look] ===

    /**
     * Switches the panel to the modern look, with the given accent colour, and whether it shows
     * its heading and its footer.
     */
    public void useModern(int accentRgb, boolean showHeading, boolean showFooter) {
        this.modern = true;
        this.accentRgb = accentRgb;
        this.showHeading = showHeading;
        this.showFooter = showFooter;
    }

    public boolean isModern() {
        return this.modern;
    }

    public int getAccentRgb() {
        return this.accentRgb;
    }

    public OptionsCanvas getCanvas() {
        return this.canvas;
    }

    public OptionsInput getInput() {
        return this.input;
    }

    /** Opens a modern frame: the canvas draws on the pose stack and the input takes this frame's hits. */
    protected void beginFrame(PoseStack poseStack, int mouseX, int mouseY) {
        this.input.beginFrame(mouseX, mouseY);
        this.frameRenderer.beginFrame();
        this.canvas.beginFrame(this.frameRenderer, poseStack);
    }

    protected void endFrame() {
        this.canvas.endFrame();
        this.frameRenderer.endFrame();
        this.input.endFrame();
    }

    /** The tooltip of the modern hit under the mouse, if any. */
    public void renderModernTooltips(PoseStack poseStack, int mouseX, int mouseY) {
        this.hoverTooltips.render(this.skillTreeScreen, this.input, poseStack, mouseX, mouseY);
    }
}
