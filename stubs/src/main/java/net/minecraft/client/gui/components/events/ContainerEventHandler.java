// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.events.ContainerEventHandler (only what the mod uses).
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;

public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> m_6702_();

    default Optional<GuiEventListener> m_94729_(double mouseX, double mouseY) {
        for (GuiEventListener listener : this.m_6702_()) {
            if (listener.m_5953_(mouseX, mouseY)) {
                return Optional.of(listener);
            }
        }
        return Optional.empty();
    }

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener listener : this.m_6702_()) {
            if (listener.m_6375_(mouseX, mouseY, button)) {
                this.m_7522_(listener);
                if (button == 0) {
                    this.m_7897_(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        this.m_7897_(false);
        return this.m_94729_(mouseX, mouseY).filter(listener -> listener.m_6348_(mouseX, mouseY, button)).isPresent();
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return this.m_7222_() != null && this.m_7282_() && button == 0
                && this.m_7222_().m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    boolean m_7282_();

    void m_7897_(boolean dragging);

    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return this.m_94729_(mouseX, mouseY).filter(listener -> listener.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return this.m_7222_() != null && this.m_7222_().m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return this.m_7222_() != null && this.m_7222_().m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    default boolean m_5534_(char codePoint, int modifiers) {
        return this.m_7222_() != null && this.m_7222_().m_5534_(codePoint, modifiers);
    }

    @Nullable
    GuiEventListener m_7222_();

    void m_7522_(@Nullable GuiEventListener focused);

    @Override
    default boolean m_5755_(boolean forward) {
        GuiEventListener current = this.m_7222_();
        if (current != null && current.m_5755_(forward)) {
            return true;
        }
        List<? extends GuiEventListener> children = this.m_6702_();
        // Here indexOf gives -1 when the focused listener is not among the children, so a backward
        // move starts at -2 and the loop never runs: focus is cleared and false returned, whereas
        // Minecraft searches that case from the last child.
        int start = current == null ? (forward ? -1 : children.size()) : children.indexOf(current);
        for (int i = forward ? start + 1 : start - 1; i >= 0 && i < children.size(); i += forward ? 1 : -1) {
            GuiEventListener next = children.get(i);
            if (next.m_5755_(forward)) {
                this.m_7522_(next);
                return true;
            }
        }
        this.m_7522_(null);
        return false;
    }
}
