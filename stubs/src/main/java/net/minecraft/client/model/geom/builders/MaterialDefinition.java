// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.geom.builders.MaterialDefinition (only what the mod uses).
package net.minecraft.client.model.geom.builders;

public class MaterialDefinition {
    final int f_171567_;
    final int f_171568_;

    public MaterialDefinition(int xTexSize, int yTexSize) {
        this.f_171567_ = xTexSize;
        this.f_171568_ = yTexSize;
    }
}
