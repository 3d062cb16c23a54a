// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.events.AbstractContainerEventHandler (only what the mod uses).
package net.minecraft.client.gui.components.events;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiComponent;

public abstract class AbstractContainerEventHandler extends GuiComponent implements ContainerEventHandler {
    @Nullable
    private GuiEventListener focused;
    private boolean isDragging;

    @Override
    public final boolean m_7282_() {
        return this.isDragging;
    }

    @Override
    public final void m_7897_(boolean dragging) {
        this.isDragging = dragging;
    }

    @Nullable
    @Override
    public GuiEventListener m_7222_() {
        return this.focused;
    }

    @Override
    public void m_7522_(@Nullable GuiEventListener focused) {
        this.focused = focused;
    }
}
