// Stand-in for Minecraft 1.18.2: net.minecraft.client.MouseHandler (only what the mod uses).
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean isLeftPressed;

    public double m_91589_() {
        return this.xpos;
    }

    public double m_91594_() {
        return this.ypos;
    }

    public boolean m_91560_() {
        return this.isLeftPressed;
    }
}
