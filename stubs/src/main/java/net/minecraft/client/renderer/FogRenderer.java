// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.FogRenderer (only what the mod uses).
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
