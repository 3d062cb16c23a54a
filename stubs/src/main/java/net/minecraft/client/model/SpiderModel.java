// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.SpiderModel (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Entity;

public class SpiderModel<T extends Entity> extends HierarchicalModel<T> {
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart[] legs = new ModelPart[8];
    private static final String[] LEG_NAMES = {"right_hind_leg", "left_hind_leg", "right_middle_hind_leg",
            "left_middle_hind_leg", "right_middle_front_leg", "left_middle_front_leg", "right_front_leg", "left_front_leg"};

    public SpiderModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
        for (int i = 0; i < LEG_NAMES.length; i++) {
            this.legs[i] = root.m_171324_(LEG_NAMES[i]);
        }
    }

    public static LayerDefinition m_170985_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(32, 4)
                .m_171481_(-4.0F, -4.0F, -8.0F, 8.0F, 8.0F, 8.0F), PartPose.m_171419_(0.0F, 15.0F, -3.0F));
        root.m_171599_("body0", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F), PartPose.m_171419_(0.0F, 15.0F, 0.0F));
        root.m_171599_("body1", CubeListBuilder.m_171558_().m_171514_(0, 12)
                .m_171481_(-5.0F, -4.0F, -6.0F, 10.0F, 8.0F, 12.0F), PartPose.m_171419_(0.0F, 15.0F, 9.0F));
        for (int i = 0; i < LEG_NAMES.length; i++) {
            boolean right = i % 2 == 0;
            float z = 2.0F - (i / 2);
            // Minecraft builds the left legs with mirror(), so their texture is flipped; this stub
            // leaves every leg's texture unmirrored.
            root.m_171599_(LEG_NAMES[i], CubeListBuilder.m_171558_().m_171514_(18, 0)
                    .m_171481_(right ? -15.0F : -1.0F, -1.0F, -1.0F, 16.0F, 2.0F, 2.0F),
                    PartPose.m_171419_(right ? -4.0F : 4.0F, 15.0F, z));
        }
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public ModelPart m_142109_() {
        return this.root;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.head.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        this.head.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        for (int i = 0; i < this.legs.length; i++) {
            boolean right = i % 2 == 0;
            // Minecraft also gives each leg pair a fixed yaw spread, adds a sine lift to zRot and
            // rolls the middle legs less; this stub rolls every leg by π/4 and yaws it by the
            // swing alone.
            float swing = (float) Math.cos(limbSwing * 0.6662F * 2.0F + (i / 2) * (float) Math.PI / 2.0F) * 0.4F * limbSwingAmount;
            this.legs[i].f_104204_ = right ? swing : -swing;
            this.legs[i].f_104205_ = right ? -(float) Math.PI / 4.0F : (float) Math.PI / 4.0F;
        }
    }
}
