// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.PlayerModel (only what the mod uses).
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    public final ModelPart f_103376_;
    public final ModelPart f_103377_;
    public final ModelPart f_103378_;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::m_110470_);
        this.slim = slim;
        this.f_103374_ = root.m_171324_("left_sleeve");
        this.f_103375_ = root.m_171324_("right_sleeve");
        this.f_103376_ = root.m_171324_("left_pants");
        this.f_103377_ = root.m_171324_("right_pants");
        // No ear or cloak parts are read, unlike Minecraft's player model, and the mesh builder
        // below adds neither.
        this.f_103378_ = root.m_171324_("jacket");
    }

    public static MeshDefinition m_170825_(CubeDeformation deformation, boolean slim) {
        MeshDefinition mesh = HumanoidModel.m_170681_(deformation, 0.0F);
        PartDefinition root = mesh.m_171576_();
        // For slim arms Minecraft puts the arm and sleeve pivots at y 2.5; this stub uses 2.0 for
        // both widths.
        float armWidth = slim ? 3.0F : 4.0F;
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 48)
                .m_171488_(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, deformation), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        root.m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48)
                .m_171488_(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, deformation.m_171469_(0.25F)), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171488_(1.0F - armWidth, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, deformation), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32)
                .m_171488_(1.0F - armWidth, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, deformation.m_171469_(0.25F)), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(16, 48)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        root.m_171599_("left_pants", CubeListBuilder.m_171558_().m_171514_(0, 48)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation.m_171469_(0.25F)), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        root.m_171599_("right_pants", CubeListBuilder.m_171558_().m_171514_(0, 32)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation.m_171469_(0.25F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        root.m_171599_("jacket", CubeListBuilder.m_171558_().m_171514_(16, 32)
                .m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, deformation.m_171469_(0.25F)), PartPose.f_171404_);
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return ImmutableList.of(this.f_102810_, this.f_102811_, this.f_102812_, this.f_102813_, this.f_102814_,
                this.f_102809_, this.f_103376_, this.f_103377_, this.f_103374_, this.f_103375_, this.f_103378_);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        this.f_103376_.m_104315_(this.f_102814_);
        this.f_103377_.m_104315_(this.f_102813_);
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103375_.m_104315_(this.f_102811_);
        this.f_103378_.m_104315_(this.f_102810_);
    }

    /**
     * Minecraft's version also hides the ear and cloak here; this stub has neither part.
     */
    @Override
    public void m_8009_(boolean visible) {
        super.m_8009_(visible);
        this.f_103374_.f_104207_ = visible;
        this.f_103375_.f_104207_ = visible;
        this.f_103376_.f_104207_ = visible;
        this.f_103377_.f_104207_ = visible;
        this.f_103378_.f_104207_ = visible;
    }
}
