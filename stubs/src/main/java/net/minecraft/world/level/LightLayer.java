// Stand-in for Minecraft 1.18.2: net.minecraft.world.level.LightLayer (only what the mod uses).
package net.minecraft.world.level;

public enum LightLayer {
    SKY(15),
    BLOCK(0);

    public final int f_45718_;

    LightLayer(int surrounding) {
        this.f_45718_ = surrounding;
    }
}
