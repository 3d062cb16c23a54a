// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.GoatModel (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.animal.goat.Goat;

public class GoatModel<T extends Goat> extends QuadrupedModel<T> {
    public GoatModel(ModelPart root) {
        super(root, true, 19.0F, 1.0F, 2.5F, 2.0F, 24);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition m_170570_() {
        // Reuses the cow layer; Minecraft's goat builds its own.
        return CowModel.m_170517_();
    }
}
