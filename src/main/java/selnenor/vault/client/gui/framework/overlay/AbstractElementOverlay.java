/*
 * Base for a Forge in-game overlay that draws a set of elements held in an ElementStore. Each
 * render call first lays out all layout elements if a layout was requested, then runs periodic
 * updates, then draws every visible rendered element between the renderer's begin and end calls.
 * Subclasses add and remove elements only through the helpers here, which keep the store, the
 * refresh-rate map and the counter map in step.
 */
package selnenor.vault.client.gui.framework.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.client.gui.framework.element.spi.ElementStore;
import selnenor.vault.client.gui.framework.element.spi.IElement;
import selnenor.vault.client.gui.framework.element.spi.ILayoutElement;
import selnenor.vault.client.gui.framework.element.spi.IRenderedElement;
import selnenor.vault.client.gui.framework.element.spi.IUpdateableElement;
import selnenor.vault.client.gui.framework.render.spi.IElementRenderer;
import selnenor.vault.client.gui.framework.spatial.Spatials;
import selnenor.vault.client.gui.framework.spatial.spi.ISize;
import selnenor.vault.client.gui.framework.spatial.spi.ISpatial;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.ForgeIngameGui;
import net.minecraftforge.client.gui.IIngameOverlay;

@OnlyIn(Dist.CLIENT)
public abstract class AbstractElementOverlay implements IIngameOverlay {

	protected final ElementStore elementStore;
	protected final IElementRenderer elementRenderer;

	/**
	 * Both maps are keyed by the element; the counter counts render calls since that element's
	 * last update.
	 */
	protected final Map<IElement, Integer> elementRefreshRates;
	protected final Map<IElement, Integer> elementTickCounters;

	/**
	 * Starts true so the first render always lays out; requestLayout sets it again for the next
	 * frame.
	 */
	protected boolean needsLayout;

	public AbstractElementOverlay(IElementRenderer elementRenderer) {
		this.elementRenderer = elementRenderer;

		this.elementStore = new ElementStore();
		this.elementRefreshRates = new HashMap<>();
		this.elementTickCounters = new HashMap<>();

		this.needsLayout = true;
	}

	@Override
	public void render(ForgeIngameGui gui, PoseStack poseStack, float partialTick, int width, int height) {
		if (this.needsLayout) {
			this.layout(Spatials.zero());
			this.needsLayout = false;
		}

		this.updateElements();
		this.renderElements(poseStack, width, height, partialTick);
	}

	protected void updateElements() {
		for (Map.Entry<IElement, Integer> entry : this.elementRefreshRates.entrySet()) {
			IElement element = entry.getKey();
			int refreshRate = entry.getValue();

			int currentTicks = this.elementTickCounters.getOrDefault(element, 0);
			// With a rate of 20, the counter climbs 0..20 and the update fires on the 21st call,
			// so an update runs every refreshRate+1 renders; a rate of 0 or less fires on every
			// call.
			if (currentTicks >= refreshRate) {
				// Elements that are not updateable still have their counters cycled; only the
				// callback is skipped.
				if (element instanceof IUpdateableElement) {
					IUpdateableElement updateElement = (IUpdateableElement) element;
					updateElement.onUpdate();
				}

				this.elementTickCounters.put(element, 0);
			} else {
				this.elementTickCounters.put(element, currentTicks + 1);
			}
		}
	}

	protected void renderElements(@Nonnull PoseStack poseStack, int width, int height, float partialTick) {
		this.elementRenderer.beginFrame();

		RenderSystem.m_69482_();
		this.elementRenderer.begin();

		for (IRenderedElement element : this.elementStore.getRenderedElementList()) {
			if (element.isVisible()) {
				// Elements receive half the screen width and height, the screen centre, rather
				// than the full size.
				element.render(this.elementRenderer, poseStack, width / 2, height / 2, partialTick);
			}
		}

		this.elementRenderer.end();
		RenderSystem.m_69465_();

		this.elementRenderer.endFrame();
	}

	protected void layout(ISpatial parentSpatial) {
		ISize screenSize = Spatials.size(Minecraft.m_91087_().m_91268_().m_85445_(),
				Minecraft.m_91087_().m_91268_().m_85446_());

		for (ILayoutElement<?> element : this.elementStore.getLayoutElementList()) {
			// The same parent spatial, here always the zero spatial from render, is passed for
			// both spatial arguments.
			element.onLayout(screenSize, parentSpatial, parentSpatial);
		}
	}

	public void requestLayout() {
		this.needsLayout = true;
	}

	protected <E extends IElement> E addElement(E element) {
		return this.addElement(element, 20);
	}

	protected <E extends IElement> E addElement(E element, int refreshRateTicks) {
		// The element returned by the store is used as the map key so later removal matches the
		// stored instance.
		E addedElement = this.elementStore.addElement(element);
		this.elementRefreshRates.put(addedElement, refreshRateTicks);
		this.elementTickCounters.put(addedElement, 0);

		return addedElement;
	}

	protected void removeElement(IElement element) {
		this.elementStore.removeElement(element);
		this.elementRefreshRates.remove(element);
		this.elementTickCounters.remove(element);
	}

	protected void removeAllElements() {
		this.elementStore.removeAllElements();
		this.elementRefreshRates.clear();
		this.elementTickCounters.clear();
	}
}
