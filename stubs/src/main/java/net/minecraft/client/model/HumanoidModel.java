// Stand-in for Minecraft 1.18.2: net.minecraft.client.model.HumanoidModel (only what the mod uses).
package net.minecraft.client.model;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends AgeableListModel<T> implements ArmedModel, HeadedModel {
    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;
    public ArmPose f_102815_ = ArmPose.EMPTY;
    public ArmPose f_102816_ = ArmPose.EMPTY;
    public boolean f_102817_;
    public float f_102818_;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::m_110458_);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType, true, 16.0F, 0.0F, 2.0F, 2.0F, 24.0F);
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    public static MeshDefinition m_170681_(CubeDeformation deformation, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, deformation), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0)
                .m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, deformation.m_171469_(0.5F)), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16)
                .m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(0.0F, yOffset, 0.0F));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16)
                .m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(-5.0F, 2.0F + yOffset, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_()
                .m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(5.0F, 2.0F + yOffset, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(-1.9F, 12.0F + yOffset, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_()
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation), PartPose.m_171419_(1.9F, 12.0F + yOffset, 0.0F));
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> m_5607_() {
        return ImmutableList.of(this.f_102808_);
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return ImmutableList.of(this.f_102810_, this.f_102811_, this.f_102812_, this.f_102813_, this.f_102814_, this.f_102809_);
    }

    /**
     * Applies only the walk swing, the riding pose, the crouch tilt and the arm bob, using
     * Math.cos where Minecraft uses its table-based Mth.cos. Minecraft's version also poses the
     * arms from the two arm-pose fields, plays the attack swing and blends in swimming; this stub
     * reads none of those fields.
     */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        this.f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        this.f_102810_.f_104204_ = 0.0F;
        this.f_102811_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + (float) Math.PI) * 2.0F * limbSwingAmount * 0.5F;
        this.f_102812_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F) * 2.0F * limbSwingAmount * 0.5F;
        this.f_102811_.f_104205_ = 0.0F;
        this.f_102812_.f_104205_ = 0.0F;
        this.f_102813_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        this.f_102814_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        this.f_102813_.f_104204_ = 0.0F;
        this.f_102814_.f_104204_ = 0.0F;
        if (this.f_102609_) {
            this.f_102811_.f_104203_ += -((float) Math.PI / 5.0F);
            this.f_102812_.f_104203_ += -((float) Math.PI / 5.0F);
            // Minecraft also turns the legs outward while riding, through their y and z rotations.
            // Here only their x rotation is set.
            this.f_102813_.f_104203_ = -1.4137167F;
            this.f_102814_.f_104203_ = -1.4137167F;
        }
        // Only the body and arms tilt here. Minecraft also lowers the head, body and arms and
        // moves the legs back while crouching, then resets those positions when not crouching.
        if (this.f_102817_) {
            this.f_102810_.f_104203_ = 0.5F;
            this.f_102811_.f_104203_ += 0.4F;
            this.f_102812_.f_104203_ += 0.4F;
        } else {
            this.f_102810_.f_104203_ = 0.0F;
        }
        // Both arms are bobbed on every call. Minecraft skips an arm whose pose is SPYGLASS.
        AnimationUtils.m_102082_(this.f_102811_, this.f_102812_, ageInTicks);
        this.f_102809_.m_104315_(this.f_102808_);
    }

    public void m_102872_(HumanoidModel<T> model) {
        super.m_102624_(model);
        model.f_102815_ = this.f_102815_;
        model.f_102816_ = this.f_102816_;
        model.f_102817_ = this.f_102817_;
        model.f_102808_.m_104315_(this.f_102808_);
        model.f_102809_.m_104315_(this.f_102809_);
        model.f_102810_.m_104315_(this.f_102810_);
        model.f_102811_.m_104315_(this.f_102811_);
        model.f_102812_.m_104315_(this.f_102812_);
        model.f_102813_.m_104315_(this.f_102813_);
        model.f_102814_.m_104315_(this.f_102814_);
    }

    public void m_8009_(boolean visible) {
        this.f_102808_.f_104207_ = visible;
        this.f_102809_.f_104207_ = visible;
        this.f_102810_.f_104207_ = visible;
        this.f_102811_.f_104207_ = visible;
        this.f_102812_.f_104207_ = visible;
        this.f_102813_.f_104207_ = visible;
        this.f_102814_.f_104207_ = visible;
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack poseStack) {
        this.m_102851_(arm).m_104299_(poseStack);
    }

    protected ModelPart m_102851_(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? this.f_102812_ : this.f_102811_;
    }

    @Override
    public ModelPart m_5585_() {
        return this.f_102808_;
    }

    public enum ArmPose {
        EMPTY(false),
        ITEM(false),
        BLOCK(false),
        BOW_AND_ARROW(true),
        THROW_SPEAR(false),
        CROSSBOW_CHARGE(true),
        CROSSBOW_HOLD(true),
        SPYGLASS(false);

        /**
         * Minecraft's enum exposes this through isTwoHanded(); nothing here reads it.
         */
        private final boolean twoHanded;

        ArmPose(boolean twoHanded) {
            this.twoHanded = twoHanded;
        }

    }
}
