// Stand-in for Forge 1.18.2: net.minecraftforge.client.gui.GuiUtils (drawing does nothing here).
package net.minecraftforge.client.gui;

import com.mojang.math.Matrix4f;

public class GuiUtils {
    public static void drawGradientRect(Matrix4f mat, int zLevel, int left, int top, int right, int bottom, int startColor, int endColor) {
    }
}
