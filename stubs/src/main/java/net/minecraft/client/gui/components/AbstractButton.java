// Stand-in for Minecraft 1.18.2: net.minecraft.client.gui.components.AbstractButton (only what the mod uses).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        this.m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (this.f_93623_ && this.f_93624_ && (keyCode == 257 || keyCode == 32 || keyCode == 335)) {
            this.m_7435_(net.minecraft.client.Minecraft.m_91087_().m_91106_());
            this.m_5691_();
            return true;
        }
        return false;
    }

    @Override
    public void m_142291_(NarrationElementOutput output) {
        this.m_168802_(output);
    }
}
