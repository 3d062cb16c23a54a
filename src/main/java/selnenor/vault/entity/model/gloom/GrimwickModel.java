/*
 * Defines, animates and draws a three-part model: a body and two arms, each a direct child of the
 * root. createBodyLayer lays the parts out on a 64 by 64 texture, and the constructor looks them
 * up under the same names. m_6973_ poses them each frame, and m_7695_ draws the three in turn. The
 * names "body", "right_arm" and "left_arm" must be spelled the same in createBodyLayer and the
 * constructor.
 */
package selnenor.vault.entity.model.gloom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.gloom.GrimwickEntity;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class GrimwickModel extends EntityModel<GrimwickEntity> {
	private final ModelPart body;
	private final ModelPart right_arm;
	private final ModelPart left_arm;

	public GrimwickModel(ModelPart pRoot) {
		this.body = pRoot.m_171324_("body");
		this.right_arm = pRoot.m_171324_("right_arm");
		this.left_arm = pRoot.m_171324_("left_arm");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// The body stacks three cubes: a 2 by 6 by 2 post from y -12 to -6, a flat 8 by 13 plane
		// of zero depth from y -20 to -7, and a 10 by 23 by 10 main block from y -6 to 17. The
		// pose tilts the whole part by 0.0873, about 5 degrees.
		partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(41, 20).m_171488_(-1.0F, -12.0F, -1.0F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
		.m_171514_(38, 34).m_171488_(-4.0F, -20.0F, 0.0F, 8.0F, 13.0F, 0.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 0).m_171488_(-5.0F, -6.0F, -5.0F, 10.0F, 23.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, -0.5F, 0.0873F, 0.0F, 0.0F));

		// Each arm is a 5 by 12 by 4 block with a 5 by 5 by 2 piece below it from y 10 to 15. The
		// left arm spans x -1 to 4 where the right spans -5 to 0, mirroring them about their
		// pivots at x -5 and 6.
		partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(0, 34).m_171488_(-5.0F, -2.0F, -2.0F, 5.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.m_171514_(43, 12).m_171488_(-5.0F, 10.0F, -1.0F, 5.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-5.0F, 2.0F, -0.5F, -0.9599F, 0.0F, 0.0F));

		partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(19, 34).m_171488_(-1.0F, -2.0F, -2.0F, 5.0F, 12.0F, 4.0F, new CubeDeformation(0.0F))
		.m_171514_(43, 2).m_171488_(-1.0F, 10.0F, -1.0F, 5.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(6.0F, 2.0F, -0.5F, -0.9599F, 0.0F, 0.0F));

		return LayerDefinition.m_171565_(meshdefinition, 64, 64);
	}

	@Override
	public void m_6973_(GrimwickEntity pEntity, float pLimbSwing, float pLimbSwingAmount, float pAgeInTicks, float pNetHeadYaw, float pHeadPitch) {
		// Bobs the body by up to half a unit either way on a sine of age; at 0.1 radians per tick,
		// one full cycle takes about 63 ticks.
		this.body.f_104201_ = (float) (Math.sin(pAgeInTicks * 0.1F) * 0.5F);

		// f_102608_ is an inherited value read once per frame and shared by both arm calculations
		// below.
		float amount = this.f_102608_;
		float f = Mth.m_14031_(amount * (float) Math.PI);
		// f's argument runs linearly from 0 to π as the value goes from 0 to 1. f1's argument uses
		// 1 - (1 - a)², which rises faster early: at a = 0.5 it is 0.75π against f's 0.5π.
		float f1 = Mth.m_14031_((1.0F - (1.0F - amount) * (1.0F - amount)) * (float) Math.PI);
		this.right_arm.f_104205_ = 0.0F;
		this.left_arm.f_104205_ = 0.0F;
		// The arms get opposite signs of the same expression, so they turn by mirrored amounts;
		// with f at 0, the pair sits at -0.1 and 0.1.
		this.right_arm.f_104204_ = -(0.1F - f * 0.6F);
		this.left_arm.f_104204_ = 0.1F - f * 0.6F;
		float f2 = -7.3060293F;
		// The angle is assigned fresh before the += lines, so the offsets below start from the
		// same base each frame instead of piling up across frames.
		this.right_arm.f_104203_ = f2;
		this.left_arm.f_104203_ = f2;
		this.right_arm.f_104203_ += f * 1.2F - f1 * 0.4F;
		this.left_arm.f_104203_ += f * 1.2F - f1 * 0.4F;
		AnimationUtils.m_102082_(this.right_arm, this.left_arm, pAgeInTicks);
	}

	/**
	 * Draws only the three parts held in fields, in the order body, right arm, left arm, each with
	 * the caller's light, overlay and colour.
	 */
	@Override
	public void m_7695_(PoseStack pPoseStack, VertexConsumer pBuffer, int pPackedLight, int pPackedOverlay, float pRed, float pGreen, float pBlue, float pAlpha) {
		this.body.m_104306_(pPoseStack, pBuffer, pPackedLight, pPackedOverlay, pRed, pGreen, pBlue, pAlpha);
		this.right_arm.m_104306_(pPoseStack, pBuffer, pPackedLight, pPackedOverlay, pRed, pGreen, pBlue, pAlpha);
		this.left_arm.m_104306_(pPoseStack, pBuffer, pPackedLight, pPackedOverlay, pRed, pGreen, pBlue, pAlpha);
	}
}
