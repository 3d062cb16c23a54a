// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.CowModel (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Entity;

public class CowModel<T extends Entity> extends QuadrupedModel<T> {
    public CowModel(ModelPart root) {
        super(root, false, 10.0F, 4.0F, 2.0F, 2.0F, 24);
    }

    public static LayerDefinition m_170517_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head has only one cube here, while Minecraft's cow also adds two small horn cubes to
        // it.
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-4.0F, -4.0F, -6.0F, 8.0F, 8.0F, 6.0F), PartPose.m_171419_(0.0F, 4.0F, -8.0F));
        // Minecraft's cow body also carries an udder cube, which this stub leaves out.
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(18, 4)
                .m_171481_(-6.0F, -10.0F, -7.0F, 12.0F, 18.0F, 10.0F), PartPose.m_171423_(0.0F, 5.0F, 2.0F, (float) Math.PI / 2.0F, 0.0F, 0.0F));
        CubeListBuilder leg = CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F);
        root.m_171599_("right_hind_leg", leg, PartPose.m_171419_(-4.0F, 12.0F, 7.0F));
        root.m_171599_("left_hind_leg", leg, PartPose.m_171419_(4.0F, 12.0F, 7.0F));
        root.m_171599_("right_front_leg", leg, PartPose.m_171419_(-4.0F, 12.0F, -6.0F));
        root.m_171599_("left_front_leg", leg, PartPose.m_171419_(4.0F, 12.0F, -6.0F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
