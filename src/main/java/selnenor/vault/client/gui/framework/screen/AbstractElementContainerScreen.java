package selnenor.vault.client.gui.framework.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.ElementStore;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutStrategy;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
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
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * A container screen made of elements, laid out, drawn and given input like
 * {@link AbstractElementScreen}. The GUI rectangle is the container window (left/top position and
 * image size); the game's slot items are drawn over the elements, and a hovered slot's tooltip
 * takes precedence over element tooltips. The game's own title and inventory labels are not
 * drawn: screens add label elements for them.
 */
@OnlyIn(Dist.CLIENT)
public abstract class AbstractElementContainerScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {

    protected final ElementStore elementStore;
    protected final IElementRenderer elementRenderer;
    protected final ITooltipRenderer tooltipRenderer;

    protected boolean needsLayout;

    protected AbstractElementContainerScreen(T container, Inventory inventory, Component title, IElementRenderer elementRenderer, Function<Screen, ITooltipRenderer> tooltipRendererFactory) {
        super(container, inventory, title);
        this.elementStore = new ElementStore();
        this.elementRenderer = elementRenderer;
        this.tooltipRenderer = tooltipRendererFactory.apply(this);
        this.needsLayout = true;
    }

    // === [GUI rectangle] ===

    public void setGuiSize(ISize size) {
        this.f_97726_ = size.width();
        this.f_97727_ = size.height();
        this.requestLayout();
    }

    /**
     * A new spatial for the container window: its left/top position and image size.
     */
    public IMutableSpatial getGuiSpatial() {
        return Spatials.positionXY(this.f_97735_, this.f_97736_).size(this.f_97726_, this.f_97727_);
    }

    public ISize getScreenSize() {
        return Spatials.size(this.f_96543_, this.f_96544_);
    }

    /**
     * Places an element relative to the container window: its spatial is moved by the window
     * position.
     */
    protected ILayoutStrategy translateWorldSpatial() {
        return (screen, gui, parent, world) -> world.translateXY(gui);
    }

    /**
     * Places an element at the window position.
     */
    protected ILayoutStrategy positionGuiSpatial() {
        return (screen, gui, parent, world) -> world.positionXY(gui);
    }

    // === [Elements] ===

    public <E extends IElement> E addElement(E element) {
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
        // Opening or resizing the screen moves the window.
        this.requestLayout();
    }

    // === [Update] ===

    @Override
    protected void m_181908_() {
        super.m_181908_();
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
        this.renderSlotItems(poseStack, mouseX, mouseY, partialTick);
        this.renderDebug(poseStack);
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
     * The game's container drawing: slot items, the hovered slot and the carried item (which also
     * finds the slot under the mouse).
     */
    protected void renderSlotItems(@NotNull PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        super.m_6305_(poseStack, mouseX, mouseY, partialTick);
    }

    /**
     * Draws debugging aids over the screen; nothing by default.
     */
    protected void renderDebug(@NotNull PoseStack poseStack) {
    }

    /**
     * With nothing carried, the hovered slot's tooltip; otherwise (or with no slot tooltip) the
     * topmost element tooltip.
     */
    protected void renderTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        if (this.f_97732_.m_142621_().m_41619_() && this.renderHoveredSlotTooltips(poseStack, mouseX, mouseY)) {
            return;
        }
        AbstractElementScreen.renderElementTooltips(this, this.elementStore, this.tooltipRenderer, poseStack, mouseX, mouseY);
    }

    /**
     * Draws the tooltip of the item in the hovered slot. Returns true when one was drawn.
     */
    protected boolean renderHoveredSlotTooltips(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
        if (this.f_97734_ != null && this.f_97734_.m_6657_()) {
            this.m_6057_(poseStack, this.f_97734_.m_7993_(), mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * The window background is drawn by elements.
     */
    @Override
    protected void m_7286_(@NotNull PoseStack poseStack, float partialTick, int mouseX, int mouseY) {
    }

    /**
     * Labels are elements; the game's title and inventory labels are not drawn.
     */
    @Override
    protected void m_7027_(@NotNull PoseStack poseStack, int mouseX, int mouseY) {
    }

    // === [Input] ===

    /**
     * The shown elements that take input, topmost first, then the game's widgets. Clicks go
     * through these before the slots.
     */
    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return AbstractElementScreen.inputListeners(this.elementStore, super.m_6702_());
    }

    /**
     * Whether the key closes this screen; by default the inventory key.
     */
    public boolean isCloseKey(int keyCode, int scanCode) {
        return this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        for (GuiEventListener listener : new ArrayList<>(this.m_6702_())) {
            listener.m_94757_(mouseX, mouseY);
        }
        super.m_94757_(mouseX, mouseY);
    }

    /**
     * Releases reach every element, wherever the mouse is, so a drag started inside one always
     * ends; an unhandled release goes to the container.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        boolean handled = false;
        List<? extends GuiEventListener> widgets = super.m_6702_();
        for (GuiEventListener listener : new ArrayList<>(this.m_6702_())) {
            boolean released = listener.m_6348_(mouseX, mouseY, button);
            if (!widgets.contains(listener)) {
                handled |= released;
            }
        }
        if (handled) {
            this.m_7897_(false);
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Drags reach every element, wherever the mouse is; an unhandled drag goes to the container.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        boolean handled = false;
        for (GuiEventListener listener : new ArrayList<>(this.m_6702_())) {
            handled |= listener.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
        return handled || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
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
     * Elements get the key first; then a close key closes the screen; then the game's handling.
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

}
