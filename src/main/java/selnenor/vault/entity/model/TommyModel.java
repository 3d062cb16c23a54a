/*
 * Builds, poses and draws a six-part humanoid for TommyEntity. createBodyLayer lays out a head,
 * body, two arms and two legs on a 64 by 64 texture, and the constructor looks each part up by
 * those names. The animation method writes rotations into the parts from the walk and look values
 * it receives, and rendering draws all six parts. The animation method must run before rendering
 * in a frame, because rendering only reads the angles left on the parts.
 */
package selnenor.vault.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.TommyEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

/**
 * Tommy, the royale drafter: a plain humanoid whose head follows the look and whose legs swing as he walks.
 */
public class TommyModel extends EntityModel<TommyEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(VaultMod.id("tommy"), "main");
    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart right_arm;
    private final ModelPart left_arm;
    private final ModelPart right_leg;
    private final ModelPart left_leg;

    public TommyModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.head = root.m_171324_("head");
        this.body = root.m_171324_("body");
        this.right_arm = root.m_171324_("right_arm");
        this.left_arm = root.m_171324_("left_arm");
        this.right_leg = root.m_171324_("right_leg");
        this.left_leg = root.m_171324_("left_leg");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        parts.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        parts.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4F, 0F, -2F, 8F, 12F, 4F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        // The arm pivots sit at x=±5, y=2, at the shoulders. Each arm cube starts 2 above its
        // pivot and hangs 12 down, so an x rotation swings the arm from the shoulder.
        parts.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-3F, -2F, -2F, 4F, 12F, 4F, CubeDeformation.f_171458_), PartPose.m_171419_(-5F, 2F, 0F));
        parts.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 48).m_171488_(-1F, -2F, -2F, 4F, 12F, 4F, CubeDeformation.f_171458_), PartPose.m_171419_(5F, 2F, 0F));
        // The legs pivot at y=12, the bottom of the 12-tall body, and 1.9 either side of centre.
        // The right leg therefore spans -3.9 to 0.1 and the left -0.1 to 3.9, overlapping by 0.2
        // in the middle.
        parts.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, CubeDeformation.f_171458_), PartPose.m_171419_(-1.9F, 12F, 0F));
        parts.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(16, 48).m_171488_(-2F, 0F, -2F, 4F, 12F, 4F, CubeDeformation.f_171458_), PartPose.m_171419_(1.9F, 12F, 0F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(TommyEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Look angles arrive in degrees and are turned into radians. Yaw goes to the head's y
        // rotation and pitch to its x rotation, so a 90 degree yaw becomes about 1.571.
        this.head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        this.head.f_104203_ = headPitch * ((float) Math.PI / 180F);
        // The legs swing in opposite phase because the left adds pi inside the cosine. When the
        // right leg is at +1.4 * amount, the left is at -1.4 * amount. At amount 1 that is about
        // 80 degrees each way; at amount 0 both legs hang straight.
        this.right_leg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        this.left_leg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
        // Each arm moves in phase with the opposite leg, the right arm following the left leg. The
        // arms have no 1.4 factor, so they reach at most 1 radian.
        this.right_arm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * limbSwingAmount;
        this.left_arm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        this.head.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.body.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.right_arm.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.left_arm.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.right_leg.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.left_leg.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
