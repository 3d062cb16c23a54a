// Stand-in for Minecraft 1.18.2: net.minecraft.client.renderer.LightTexture (only what the mod uses).
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    public void m_109896_() {
    }

    public static int m_109883_(int packedLight) {
        return packedLight >> 4 & 65535;
    }

    public static int m_109894_(int packedLight) {
        return packedLight >> 20 & 65535;
    }

    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    @Override
    public void close() {
    }
}
