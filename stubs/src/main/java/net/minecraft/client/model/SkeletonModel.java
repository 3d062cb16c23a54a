// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.SkeletonModel (only what the mod uses).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

/**
 * Unlike Minecraft's SkeletonModel, this stub overrides none of HumanoidModel's pose hooks, so it
 * never sets a bow-aiming or attacking arm pose of its own; any arm pose comes from HumanoidModel
 * alone.
 */
public class SkeletonModel<T extends Mob & RangedAttackMob> extends HumanoidModel<T> {
    public SkeletonModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition m_170942_() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171481_(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_()
                .m_171481_(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F), PartPose.m_171419_(-2.0F, 12.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_()
                .m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F), PartPose.m_171419_(2.0F, 12.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
