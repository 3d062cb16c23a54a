// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.ChickenModel (only what the mod uses).
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.Entity;

public class ChickenModel<T extends Entity> extends AgeableListModel<T> {
    private final ModelPart root;

    public ChickenModel(ModelPart root) {
        super(false, 5.0F, 2.0F);
        this.root = root;
    }

    /** createBodyLayer: this stand-in reads no parts of its root, so its layer holds none. */
    public static LayerDefinition m_170490_() {
        return LayerDefinition.m_171565_(new MeshDefinition(), 64, 32);
    }

    @Override
    protected Iterable<ModelPart> m_5607_() {
        return ImmutableList.of();
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return ImmutableList.of(this.root);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
