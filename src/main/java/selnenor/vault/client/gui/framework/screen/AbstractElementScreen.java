package selnenor.vault.client.gui.framework.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.ElementStore;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.element.spi.ITooltipElement;
import selnenor.vault.client.gui.framework.element.spi.IUpdateableElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.render.spi.ITooltipRenderer;
import selnenor.vault.client.gui.framework.screen.layout.ScreenLayout;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.IMutableSpatial;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * A screen made of elements. The elements live in {@link #elementStore}; they are laid out
 * against the screen size and the GUI rectangle (a box of {@link #setGuiSize the GUI size}
 * centred on the screen) when the screen opens or resizes and after {@link #requestLayout()},
 * drawn in the order they were added through {@link #elementRenderer}, and get input and
 * tooltips topmost first. Hidden elements take no input. Elements that update are updated once a
 * tick.
 */
@OnlyIn(Dist.CLIENT)
public abstract class AbstractElementScreen extends Screen {

    protected final ElementStore elementStore;
    protected final IElementRenderer elementRenderer;
    protected final ITooltipRenderer tooltipRenderer;

    /**
     * The GUI size; the GUI rectangle is this size, centred on the screen.
     */
    protected int imageWidth;
    protected int imageHeight;

    protected boolean needsLayout;

    protected AbstractElementScreen(Component title, IElementRenderer elementRenderer, Function<Screen, ITooltipRenderer> tooltipRendererFactory) {
        super(title);
        this.elementStore = new ElementStore();
        this.elementRenderer = elementRenderer;
        this.tooltipRenderer = tooltipRendererFactory.apply(this);
        this.needsLayout = true;
    }

    // === [GUI rectangle] ===

    public void setGuiSize(ISize size) {
        this.imageWidth = size.width();
        this.imageHeight = size.height();
        this.requestLayout();
    }

    /**
     * A new spatial for the GUI rectangle: the GUI size centred on the screen.
     */
    public IMutableSpatial getGuiSpatial() {
        return Spatials.positionXY((this.f_96543_ - this.imageWidth) / 2, (this.f_96544_ - this.imageHeight) / 2)
                .size(this.imageWidth, this.imageHeight);
    }

    public ISize getScreenSize() {
        return Spatials.size(this.f_96543_, this.f_96544_);
    }

    /**
     * Places an element relative to the GUI rectangle: its spatial is moved by the GUI position.
     */
    protected ILayoutStrategy translateWorldSpatial() {
        return (screen, gui, parent, world) -> world.translateXY(gui);
    }

    /**
     * Places an element at the GUI position.
     */
    protected ILayoutStrategy positionGuiSpatial() {
        return (screen, gui, parent, world) -> world.positionXY(gui);
    }

    // === [Elements] ===

    public <T extends IElement> T addElement(T element) {
        return this.elementStore.addElement(element);
    }

    public void removeElement(IElement element) {
        this.elementStore.removeElement(element);
    }

    public void removeAllElements() {
        this.elementStore.removeAllElements();
    }

    // === [Layout] ===

    /**
     * Lays the elements out again before the next frame.
     */
    public void requestLayout() {
        this.needsLayout = true;
    }

    protected void layout(ISpatial parent) {
        ISize screen = this.getScreenSize();
        ISpatial gui = this.getGuiSpatial();
        for (ILayoutElement<?> element : new ArrayList<>(this.elementStore.getLayoutElementList())) {
            element.onLayout(screen, gui, parent);
        }
    }

    protected void layoutIfNeeded() {
        if (ScreenLayout.takeLayoutRequest()) {
            this.needsLayout = true;
        }
        if (this.needsLayout) {
            this.needsLayout = false;
            this.layout(Spatials.zero());
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Opening or resizing the screen moves the GUI rectangle.
        this.requestLayout();
    }

    // === [Update] ===

    @Override
    public void m_96624_() {
        super.m_96624_();
        this.updateElements();
    }

    protected void updateElements() {
        for (IUpdateableElement element : new ArrayList<>(this.elementStore.getUpdateableElementList())) {
            element.onUpdate();
        }
    }

    // === [Rendering] ===

    @Override
    public void m_6305_(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.layoutIfNeeded();
        this.renderBackgroundFill(poseStack);
        this.renderElements(poseStack, mouseX, mouseY, partialTick);
        this.renderAddedWidgets(poseStack, mouseX, mouseY, partialTick);
        this.renderTooltips(poseStack, mouseX, mouseY);
    }

    /**
     * Draws behind the elements; by default the game's screen background.
     */
    protected void renderBackgroundFill(@NotNull PoseStack poseStack) {
        this.m_7333_(poseStack);
    }

    protected void renderElements(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.elementRenderer.beginFrame();
        RenderSystem.m_69482_();
        this.elementRenderer.begin();
        for (IRenderedElement element : new ArrayList<>(this.elementStore.getRenderedElementList())) {
            if (element.isVisible()) {
                element.render(this.elementRenderer, poseStack, mouseX, mouseY, partialTick);
            }
        }
        this.elementRenderer.end();
        RenderSystem.m_69465_();
        this.elementRenderer.endFrame();
    }

    /**
     * Draws the game's widgets added to this screen (not elements).
     */
    protected void renderAddedWidgets(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }

    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        renderElementTooltips(this, this.elementStore, this.tooltipRenderer, poseStack, mouseX, mouseY);
    }

    /**
     * Asks the shown tooltip elements, topmost first, until one draws its tooltip.
     */
    static boolean renderElementTooltips(Screen screen, ElementStore elementStore, ITooltipRenderer tooltipRenderer, PoseStack poseStack, int mouseX, int mouseY) {
        TooltipFlag tooltipFlag = screen.getMinecraft() != null && screen.getMinecraft().f_91066_.f_92125_ ? TooltipFlag.Default.ADVANCED : TooltipFlag.Default.NORMAL;
        List<ITooltipElement> elements = new ArrayList<>(elementStore.getTooltipElementList());
        for (int i = elements.size() - 1; i >= 0; i--) {
            ITooltipElement element = elements.get(i);
            if (element instanceof IRenderedElement rendered && !rendered.isVisible()) {
                continue;
            }
            if (element.onHoverTooltip(tooltipRenderer, poseStack, mouseX, mouseY, tooltipFlag)) {
                return true;
            }
        }
        return false;
    }

    // === [Input] ===

    /**
     * The shown elements that take input, topmost first, then the game's widgets.
     */
    static List<GuiEventListener> inputListeners(ElementStore elementStore, List<? extends GuiEventListener> widgets) {
        List<GuiEventListener> listeners = new ArrayList<>();
        List<? extends GuiEventListener> elements = elementStore.getGuiEventElementList();
        for (int i = elements.size() - 1; i >= 0; i--) {
            GuiEventListener element = elements.get(i);
            if (!(element instanceof IRenderedElement rendered) || rendered.isVisible()) {
                listeners.add(element);
            }
        }
        listeners.addAll(widgets);
        return listeners;
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return inputListeners(this.elementStore, super.m_6702_());
    }

    public boolean isCloseKey(int keyCode, int scanCode) {
        return this.closesOnInventoryKey() && this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode);
    }

    /**
     * Whether the inventory key closes this screen.
     */
    protected boolean closesOnInventoryKey() {
        return true;
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        for (GuiEventListener listener : new ArrayList<>(this.m_6702_())) {
            listener.m_94757_(mouseX, mouseY);
        }
    }

    /**
     * Releases reach every element, wherever the mouse is, so a drag started inside one always
     * ends.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        boolean handled = false;
        for (GuiEventListener listener : new ArrayList<>(this.m_6702_())) {
            handled |= listener.m_6348_(mouseX, mouseY, button);
        }
        this.m_7897_(false);
        return handled;
    }

    /**
     * Drags reach every element, wherever the mouse is, so a dragged handle follows the mouse.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        boolean handled = false;
        for (GuiEventListener listener : new ArrayList<>(this.m_6702_())) {
            handled |= listener.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
        return handled;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener listener : new ArrayList<>(this.m_6702_())) {
            if (listener.m_6050_(mouseX, mouseY, delta)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Elements get the key first; then the close key closes the screen; then the game's handling
     * (escape, focus).
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        for (GuiEventListener listener : new ArrayList<>(this.m_6702_())) {
            if (listener.m_7933_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        if (this.isCloseKey(keyCode, scanCode)) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        for (GuiEventListener listener : new ArrayList<>(this.m_6702_())) {
            if (listener.m_7920_(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters go to the focused listener only (the last one clicked), as in the game:
        // an element's default onCharTyped consumes every character.
        GuiEventListener focused = this.m_7222_();
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    // === [The game's widgets] ===

    /**
     * Gives a press to the game's widgets added to this screen; the one that takes it gets the
     * focus.
     */
    protected boolean addedWidgetClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener widget : new ArrayList<>(super.m_6702_())) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                this.m_7522_(widget);
                if (button == 0) {
                    this.m_7897_(true);
                }
                return true;
            }
        }
        return false;
    }

    protected boolean addedWidgetReleased(double mouseX, double mouseY, int button) {
        this.m_7897_(false);
        for (GuiEventListener widget : new ArrayList<>(super.m_6702_())) {
            if (widget.m_5953_(mouseX, mouseY)) {
                return widget.m_6348_(mouseX, mouseY, button);
            }
        }
        return false;
    }

    protected boolean addedWidgetDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        GuiEventListener focused = this.m_7222_();
        return focused != null && this.m_7282_() && button == 0 && super.m_6702_().contains(focused)
                && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

}
