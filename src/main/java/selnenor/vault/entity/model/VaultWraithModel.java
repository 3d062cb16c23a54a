/*
 * Builds, poses and draws a five-part wraith. createBodyLayer lays out a head, body, tail and two
 * thin arms on a 64 by 32 texture, and the constructor fetches each part by name. The animation
 * method sets rotations every frame from look, walk and age, and rendering draws all five parts.
 * The model has no legs, so walking shows only in the arms.
 */
package selnenor.vault.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.wraith.VaultWraithEntity;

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
 * A wraith: a hooded head and a body that tapers to a tail, with arms that sway as it drifts and bob with its age.
 */
public class VaultWraithModel extends EntityModel<VaultWraithEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(VaultMod.id("vault_wraith"), "main");
    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart tail;
    private final ModelPart right_arm;
    private final ModelPart left_arm;

    public VaultWraithModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.head = root.m_171324_("head");
        this.body = root.m_171324_("body");
        this.tail = root.m_171324_("tail");
        this.right_arm = root.m_171324_("right_arm");
        this.left_arm = root.m_171324_("left_arm");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // The head and body both pivot at y=4. The head's 8-tall cube rises above that point,
        // while the body's 10-tall cube hangs down to y=14, where the tail pivot sits. The 6-tall
        // tail therefore continues the body down to y=20.
        parts.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 4F, 0F));
        parts.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-4F, 0F, -2F, 8F, 10F, 4F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 4F, 0F));
        parts.m_171599_("tail", CubeListBuilder.m_171558_().m_171514_(24, 16).m_171488_(-3F, 0F, -1.5F, 6F, 6F, 3F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 14F, 0F));
        parts.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 0).m_171488_(-2F, -1F, -1F, 2F, 9F, 2F, CubeDeformation.f_171458_), PartPose.m_171419_(-5F, 5F, 0F));
        parts.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(48, 0).m_171488_(0F, -1F, -1F, 2F, 9F, 2F, CubeDeformation.f_171458_), PartPose.m_171419_(5F, 5F, 0F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_6973_(VaultWraithEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Degrees become radians, with yaw going to the head's y rotation and pitch to its x
        // rotation.
        this.head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        this.head.f_104203_ = headPitch * ((float) Math.PI / 180F);
        // One sway value shared by tail and arms, taken from age. sin(age * 0.1) * 0.1 stays
        // within ±0.1 radian and repeats about every 63 ticks (2π/0.1). At age 0 it is 0.
        float sway = Mth.m_14031_(ageInTicks * 0.1F) * 0.1F;
        // Written to the tail's z rotation, so the tail rocks sideways about its top at y=14.
        this.tail.f_104205_ = sway;
        // Both arms start tilted -0.3 radian and take the sway with opposite signs, so one rises
        // as the other falls. Walking adds half a cosine stride in opposite phases. Example:
        // standing, with a sway of 0.1, the right arm sits at -0.2 and the left at -0.4.
        this.right_arm.f_104203_ = -0.3F + sway + Mth.m_14089_(limbSwing * 0.6662F) * limbSwingAmount * 0.5F;
        this.left_arm.f_104203_ = -0.3F - sway + Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * limbSwingAmount * 0.5F;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        this.head.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.body.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.tail.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.right_arm.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.left_arm.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
