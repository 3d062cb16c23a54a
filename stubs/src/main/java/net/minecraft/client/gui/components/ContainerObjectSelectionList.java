// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.ContainerObjectSelectionList (only what the mod uses).
package net.minecraft.client.gui.components;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
    }

    @Override
    public boolean m_5755_(boolean focus) {
        return super.m_5755_(focus);
    }

    @Override
    public NarrationPriority m_142684_() {
        return this.m_93696_() ? NarrationPriority.FOCUSED : super.m_142684_();
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> implements ContainerEventHandler {
        @Nullable
        private GuiEventListener focused;
        private boolean dragging;

        @Override
        public boolean m_7282_() {
            return this.dragging;
        }

        @Override
        public void m_7897_(boolean dragging) {
            this.dragging = dragging;
        }

        @Override
        public void m_7522_(@Nullable GuiEventListener focused) {
            this.focused = focused;
        }

        @Nullable
        @Override
        public GuiEventListener m_7222_() {
            return this.focused;
        }

        public abstract List<? extends NarratableEntry> m_142437_();

        void updateNarration(NarrationElementOutput output) {
            // Minecraft narrates one child, chosen by focus or hover, with its position in the
            // row; this loop narrates every child, each into its own nested output.
            for (NarratableEntry entry : this.m_142437_()) {
                entry.m_142291_(output.m_142047_());
            }
        }
    }
}
