// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.Rect2i (only what the mod uses).
package net.minecraft.client.renderer;

public class Rect2i {
    private int xPos;
    private int yPos;
    private int width;
    private int height;

    public Rect2i(int x, int y, int width, int height) {
        this.xPos = x;
        this.yPos = y;
        this.width = width;
        this.height = height;
    }

}
