// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.VexModel (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.monster.Vex;

public class VexModel extends HumanoidModel<Vex> {
    public VexModel(ModelPart root) {
        super(root);
    }

    /** createBodyLayer: the humanoid parts this stand-in reads. */
    public static LayerDefinition m_171045_() {
        return LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F), 64, 64);
    }
}
