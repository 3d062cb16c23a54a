// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.IronGolemModel (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.animal.IronGolem;

public class IronGolemModel<T extends IronGolem> extends HierarchicalModel<T> {
    private final ModelPart root;

    public IronGolemModel(ModelPart root) {
        this.root = root;
    }

    /** createBodyLayer: this stand-in reads no parts of its root, so its layer holds none. */
    public static LayerDefinition m_170697_() {
        return LayerDefinition.m_171565_(new MeshDefinition(), 128, 128);
    }

    @Override
    public ModelPart m_142109_() {
        return this.root;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
