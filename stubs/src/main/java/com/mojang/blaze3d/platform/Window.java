// Stand-in for Minecraft 1.18.2: com.mojang.blaze3d.platform.Window (only what the mod uses).
package com.mojang.blaze3d.platform;

/**
 * Fixed at 854 by 480 with no GLFW window; both size-getter pairs read the same fields, while the
 * game keeps window and framebuffer sizes apart.
 */
public final class Window {
    private final long window = 1L;
    private int width = 854;
    private int height = 480;
    private double guiScale = 2.0D;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window() {
        this.m_85378_(this.guiScale);
    }

    public long m_85439_() {
        return this.window;
    }

    public int m_85441_() {
        return this.width;
    }

    public int m_85442_() {
        return this.height;
    }

    public int m_85443_() {
        return this.width;
    }

    public int m_85444_() {
        return this.height;
    }

    public int m_85445_() {
        return this.guiScaledWidth;
    }

    public int m_85446_() {
        return this.guiScaledHeight;
    }

    public double m_85449_() {
        return this.guiScale;
    }

    public int m_85385_(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < this.width && scale < this.height
                && this.width / (scale + 1) >= 320 && this.height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    public void m_85378_(double scale) {
        this.guiScale = scale;
        int w = (int) (this.width / scale);
        this.guiScaledWidth = this.width / scale > w ? w + 1 : w;
        int h = (int) (this.height / scale);
        this.guiScaledHeight = this.height / scale > h ? h + 1 : h;
    }
}
