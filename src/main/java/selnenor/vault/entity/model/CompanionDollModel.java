/*
 * Builds and draws a six-part figure model with a head, body, two arms and two legs.
 * createBodyLayer registers those parts under string names, and the constructor looks the same
 * names up again in the root it receives. Rendering draws the six parts one after another with the
 * same pose stack, light, overlay and colour. The class sets no per-entity pose.
 */
package selnenor.vault.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Entity;

public class CompanionDollModel<T extends Entity> extends EntityModel<T> {
	public static final ModelLayerLocation MODEL_LOCATION = new ModelLayerLocation(VaultMod.id("companion"), "main");
	private final ModelPart head;
	private final ModelPart body;
	private final ModelPart left_arm;
	private final ModelPart right_arm;
	private final ModelPart left_leg;
	private final ModelPart right_leg;

	/**
	 * root must hold children named head, body, left_arm, right_arm, left_leg and right_leg, which
	 * are the names createBodyLayer registers, so renaming a part there needs the same change
	 * here.
	 */
	public CompanionDollModel(ModelPart root) {
		this.head = root.m_171324_("head");
		this.body = root.m_171324_("body");
		this.left_arm = root.m_171324_("left_arm");
		this.right_arm = root.m_171324_("right_arm");
		this.left_leg = root.m_171324_("left_leg");
		this.right_leg = root.m_171324_("right_leg");
	}

	/**
	 * Every top-level part gets the offset 8, 24, -8, so moving the whole figure means changing
	 * that triple on all six parts.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// In the first head cube, each of the first three values is 0.2 lower and each of the last
		// three is 0.4 larger than in the second cube (-11.2 vs -11.0, 7.4 vs 7.0). The body, arms
		// and left leg use the same spacing but list the smaller cube first.
		partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(1, 1).m_171488_(-11.2F, -13.2F, 4.8F, 7.4F, 7.4F, 7.4F, CubeDeformation.f_171458_)
		.m_171514_(0, 0).m_171488_(-11.0F, -13.0F, 5.0F, 7.0F, 7.0F, 7.0F, CubeDeformation.f_171458_), PartPose.m_171419_(8.0F, 24.0F, -8.0F));

		partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(5, 4).m_171480_().m_171488_(-10.0F, -6.0F, 7.0F, 5.0F, 6.0F, 3.0F, CubeDeformation.f_171458_).m_171555_(false)
		.m_171514_(7, 7).m_171480_().m_171488_(-10.2F, -6.2F, 6.8F, 5.4F, 6.4F, 3.4F, CubeDeformation.f_171458_).m_171555_(false), PartPose.m_171419_(8.0F, 24.0F, -8.0F));

		// Each limb part gets a bare builder with nothing chained, and its cubes sit on one child
		// part whose pose has a single nonzero value.
		PartDefinition left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(8.0F, 24.0F, -8.0F));

		// cube_r1 and cube_r2 put 0.7854 and -0.7854 in the same slot. Keep the signs opposite so
		// the arms stay mirrored.
		left_arm.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(9, 13).m_171488_(-7.6F, -1.0F, 7.5F, 4.0F, 2.0F, 2.0F, CubeDeformation.f_171458_)
		.m_171514_(13, 13).m_171488_(-7.8F, -1.2F, 7.3F, 4.4F, 2.4F, 2.4F, CubeDeformation.f_171458_), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(8.0F, 24.0F, -8.0F));

		right_arm.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(12, 8).m_171488_(-7.1F, -11.4F, 7.5F, 4.0F, 2.0F, 2.0F, CubeDeformation.f_171458_)
		.m_171514_(12, 12).m_171488_(-7.3F, -11.6F, 7.3F, 4.4F, 2.4F, 2.4F, CubeDeformation.f_171458_), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		PartDefinition left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(8.0F, 24.0F, -8.0F));

		// The legs use -0.3927 and 0.3927, which is half the arms' magnitude, and they put it in
		// the fifth slot instead of the sixth.
		left_leg.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(0, 5).m_171480_().m_171488_(-3.9F, -2.0F, 5.0F, 2.0F, 2.0F, 4.0F, CubeDeformation.f_171458_).m_171555_(false)
		.m_171514_(0, 13).m_171480_().m_171488_(-4.1F, -2.2F, 4.8F, 2.4F, 2.4F, 4.4F, CubeDeformation.f_171458_).m_171555_(false), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.3927F, 0.0F));

		PartDefinition right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(8.0F, 24.0F, -8.0F));

		right_leg.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(0, 9).m_171480_().m_171488_(-12.2F, -2.2F, -0.8F, 2.4F, 2.4F, 4.4F, CubeDeformation.f_171458_).m_171555_(false)
		.m_171514_(4, 13).m_171480_().m_171488_(-12.0F, -2.0F, -0.5F, 2.0F, 2.0F, 4.0F, CubeDeformation.f_171458_).m_171555_(false), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.3927F, 0.0F));

		return LayerDefinition.m_171565_(meshdefinition, 64, 64);
	}

	/**
	 * Every parameter is ignored, so this class never changes a part's pose from the entity or its
	 * motion values.
	 */
	@Override
	public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// cube_r1 to cube_r4 get no call of their own here and are drawn only as children of the
		// four limb parts.
		head.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		body.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		left_arm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		right_arm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		left_leg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		right_leg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
