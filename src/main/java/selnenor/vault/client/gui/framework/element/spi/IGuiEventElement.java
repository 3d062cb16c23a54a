/*
 * Turns the inherited listener callbacks into gated hooks that implementors override. Each
 * overridden m_ method first checks isEnabled(), and the mouse-button, drag and scroll callbacks
 * also check containsMouse, before calling the matching on* hook. Hit testing only works when the
 * element also implements ISpatialElement. Most hooks return true by default, so an enabled
 * element that passes these checks reports the event as handled.
 */
package selnenor.vault.client.gui.framework.element.spi;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;

public interface IGuiEventElement extends IElement, GuiEventListener {

    /**
     * Runs on every move while enabled, even outside the element's bounds, because m_94757_ does
     * no containment check.
     */
    default void onMouseMoved(double mouseX, double mouseY) {
    }

    @Override
    default void m_94757_(double mouseX, double mouseY) {
        if (isEnabled()) {
            onMouseMoved(mouseX, mouseY);
        }
    }

    /**
     * With this default true, an enabled element under the pointer consumes a click from any
     * button unless this is overridden.
     */
    default boolean onMouseClicked(double mouseX, double mouseY, int button) {
        return true;
    }

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        // The && chain short-circuits: a disabled element skips the hit test, and a point outside
        // the bounds returns false without calling onMouseClicked.
        return isEnabled() && containsMouse(mouseX, mouseY) && onMouseClicked(mouseX, mouseY, button);
    }

    default boolean onMouseReleased(double mouseX, double mouseY, int button) {
        return true;
    }

    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return isEnabled() && containsMouse(mouseX, mouseY) && onMouseReleased(mouseX, mouseY, button);
    }

    default boolean onMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return true;
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // The current pointer position must still be inside the element, so a drag that leaves its
        // bounds stops reaching onMouseDragged.
        return isEnabled() && containsMouse(mouseX, mouseY) && onMouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    default boolean onMouseScrolled(double mouseX, double mouseY, double delta) {
        return true;
    }

    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return isEnabled() && containsMouse(mouseX, mouseY) && onMouseScrolled(mouseX, mouseY, delta);
    }

    /**
     * Unlike the other hooks, this defaults to false, so key presses are reported as unhandled
     * unless overridden.
     */
    default boolean onKeyPressed(int key, int scanCode, int mods) {
        return false;
    }

    @Override
    default boolean m_7933_(int key, int scanCode, int mods) {
        // There is no pointer check, so key presses reach any enabled element wherever the mouse
        // is.
        return isEnabled() && onKeyPressed(key, scanCode, mods);
    }

    default boolean onKeyReleased(int key, int scanCode, int mods) {
        return true;
    }

    @Override
    default boolean m_7920_(int key, int scanCode, int mods) {
        return isEnabled() && onKeyReleased(key, scanCode, mods);
    }

    default boolean onCharTyped(char key, int mods) {
        return true;
    }

    @Override
    default boolean m_5534_(char key, int mods) {
        return isEnabled() && onCharTyped(key, mods);
    }

    default boolean onChangeFocus(boolean focused) {
        return true;
    }

    @Override
    default boolean m_5755_(boolean focused) {
        return isEnabled() && onChangeFocus(focused);
    }

    @Override
    default boolean m_5953_(double mouseX, double mouseY) {
        // This is not gated by isEnabled(), so a disabled element still reports the pointer as
        // over it.
        return containsMouse(mouseX, mouseY);
    }

    default boolean containsMouse(double mouseX, double mouseY) {
        // An element that does not implement ISpatialElement always returns false here, so its
        // click, release, drag and scroll hooks never run.
        if (this instanceof ISpatialElement) {
            return ((ISpatialElement) this).contains(mouseX, mouseY);
        }

        return false;
    }

    /**
     * Passes a SimpleSoundInstance built from SoundEvents.f_12490_ with 1.0F to the given sound
     * manager.
     */
    default void playDownSound(SoundManager soundManager) {
        soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_, 1.0F));
    }

}
