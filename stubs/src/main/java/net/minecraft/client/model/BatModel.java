// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.BatModel (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.ambient.Bat;

public class BatModel extends HierarchicalModel<Bat> {
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart rightWing;
    private final ModelPart leftWing;

    public BatModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
        this.body = root.m_171324_("body");
        this.rightWing = this.body.m_171324_("right_wing");
        this.leftWing = this.body.m_171324_("left_wing");
    }

    /**
     * The game's bat also has ears and wing tips; these are left out.
     */
    public static LayerDefinition m_170427_() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F), PartPose.f_171404_);
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171481_(-3.0F, 4.0F, -3.0F, 6.0F, 12.0F, 6.0F), PartPose.f_171404_);
        body.m_171599_("right_wing", CubeListBuilder.m_171558_().m_171514_(42, 0)
                .m_171481_(-12.0F, 1.0F, 1.5F, 10.0F, 16.0F, 1.0F), PartPose.f_171404_);
        body.m_171599_("left_wing", CubeListBuilder.m_171558_().m_171514_(42, 0).m_171480_()
                .m_171481_(2.0F, 1.0F, 1.5F, 10.0F, 16.0F, 1.0F), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public ModelPart m_142109_() {
        return this.root;
    }

    /**
     * Ignores the bat's resting state and body tilt, unlike the game, which hangs a resting bat
     * upside down.
     */
    @Override
    public void m_6973_(Bat entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.head.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        this.head.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        this.rightWing.f_104204_ = (float) Math.cos(ageInTicks * 74.48451F * ((float) Math.PI / 180.0F)) * (float) Math.PI * 0.25F;
        this.leftWing.f_104204_ = -this.rightWing.f_104204_;
    }
}
