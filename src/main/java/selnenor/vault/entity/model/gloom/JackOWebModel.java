/*
 * Builds and animates a spider-shaped model with two extra egg parts, on top of SpiderModel.
 * createBodyLayer defines a "bone" part holding the body pieces, plus eight legs and a head with
 * eyes, on a 64 by 64 texture. The constructor passes the root to SpiderModel, then keeps body1
 * and both eggs, found by walking from bone to body1 to each egg. Each frame, m_6973_ lets the
 * parent run first, then sways body1 with limb swing and pulses the eggs' scale through
 * IScalablePart.
 */
package selnenor.vault.entity.model.gloom;

import selnenor.vault.client.gui.helper.Easing;
import selnenor.vault.entity.entity.gloom.JackOWebEntity;
import selnenor.vault.util.IScalablePart;

import javax.annotation.Nonnull;

import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class JackOWebModel extends SpiderModel<JackOWebEntity> {

	private final ModelPart body1;
	private final ModelPart egg1;
	private final ModelPart egg2;


	/**
	 * These lookups follow the nesting in createBodyLayer, so renaming "bone", "body1", "egg1" or
	 * "egg2" there needs the same change here.
	 */
	public JackOWebModel(ModelPart root) {
		super(root);
		this.body1 = root.m_171324_("bone").m_171324_("body1");
		this.egg1 = this.body1.m_171324_("egg1");
		this.egg2 = this.body1.m_171324_("egg2");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// Bone sits at y 23.6897 and body0 sits 7.59 above it, at 16.0997 in root space. The legs
		// and head use that same 16.0997, so their pivots line up with body0 without being
		// children of bone.
		PartDefinition bone = partdefinition.m_171599_("bone", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 23.6897F, 0.2359F));

		bone.m_171599_("body0", CubeListBuilder.m_171558_().m_171514_(41, 4).m_171488_(-1.93F, -1.93F, -2.07F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
		, PartPose.m_171419_(0.0F, -7.59F, 0.0F));

		PartDefinition body1 = bone.m_171599_("body1", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -7.59F, 6.21F));

		// body1's pivot is 6.21 behind body0, and this child's offset of (0, 6.21, -6.21) brings
		// its pivot back to (0, -1.38, 0) relative to bone. The 0.2182 tilt, about 12.5 degrees,
		// turns the 10-unit cube about that point. The sway in m_6973_ instead turns body1 about
		// its own pivot, 6.21 behind body0.
		body1.m_171599_("body1_r1", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-5.17F, -13.45F, 2.76F, 10.0F, 10.0F, 10.0F, new CubeDeformation(0.0F))
		, PartPose.m_171423_(0.0F, 6.21F, -6.21F, 0.2182F, 0.0F, 0.0F));

		// egg1 and egg2 hold no cubes of their own and sit at body1's pivot; m_6973_ sets their
		// scale each frame.
		body1.m_171599_("egg1", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		body1.m_171599_("egg2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// Each leg is an 8 by 1 by 1 rod plus an 11 by 3 flat plane. Right legs sit at x -2.76 and
		// left legs at 2.76, with the signs of the last two angles flipped. The four pairs step by
		// 0.69 in z each, from 1.6159 at the hind pair to -0.4541 at the front pair.
		partdefinition.m_171599_("right_hind_leg", CubeListBuilder.m_171558_().m_171514_(40, 12).m_171488_(-7.31F, -0.31F, -0.69F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(30, 0).m_171488_(-10.31F, 0.45F, 0.0F, 11.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.76F, 16.0997F, 1.6159F, 0.0F, 0.7854F, -0.7854F));

		partdefinition.m_171599_("left_hind_leg", CubeListBuilder.m_171558_().m_171514_(25, 21).m_171488_(-0.65F, -0.31F, -0.69F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(25, 24).m_171488_(-0.65F, 0.45F, 0.0F, 11.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.76F, 16.0997F, 1.6159F, 0.0F, -0.7854F, 0.7854F));

		// The middle pairs spread by 0.2618, about 15 degrees, instead of the outer pairs' 0.7854,
		// and the hind and front middle legs turn in opposite directions.
		partdefinition.m_171599_("right_middle_hind_leg", CubeListBuilder.m_171558_().m_171514_(40, 12).m_171488_(-7.31F, -0.31F, -0.69F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(30, 0).m_171488_(-10.31F, 0.45F, 0.0F, 11.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.76F, 16.0997F, 0.9259F, 0.0F, 0.2618F, -0.6109F));

		partdefinition.m_171599_("left_middle_hind_leg", CubeListBuilder.m_171558_().m_171514_(25, 21).m_171488_(-0.65F, -0.31F, -0.69F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(25, 24).m_171488_(-0.65F, 0.45F, 0.0F, 11.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.76F, 16.0997F, 0.9259F, 0.0F, -0.2618F, 0.6109F));

		partdefinition.m_171599_("right_middle_front_leg", CubeListBuilder.m_171558_().m_171514_(40, 12).m_171488_(-7.31F, -0.31F, -0.69F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(30, 0).m_171488_(-10.31F, 0.45F, 0.0F, 11.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.76F, 16.0997F, 0.2359F, 0.0F, -0.2618F, -0.6109F));

		partdefinition.m_171599_("left_middle_front_leg", CubeListBuilder.m_171558_().m_171514_(25, 21).m_171488_(-0.65F, -0.31F, -0.69F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(25, 24).m_171488_(-0.65F, 0.45F, 0.0F, 11.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.76F, 16.0997F, 0.2359F, 0.0F, 0.2618F, 0.6109F));

		partdefinition.m_171599_("right_front_leg", CubeListBuilder.m_171558_().m_171514_(40, 12).m_171488_(-7.31F, -0.31F, -0.69F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(30, 0).m_171488_(-10.31F, 0.45F, 0.0F, 11.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.76F, 16.0997F, -0.4541F, 0.0F, -0.7854F, -0.7854F));

		// This leg lists its two cubes in the reverse order from the other left legs, with the
		// same sizes, offsets and texture regions.
		partdefinition.m_171599_("left_front_leg", CubeListBuilder.m_171558_().m_171514_(25, 24).m_171488_(-0.65F, 0.45F, 0.0F, 11.0F, 3.0F, 0.0F, new CubeDeformation(0.0F))
		.m_171514_(25, 21).m_171488_(-0.65F, -0.31F, -0.69F, 8.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.76F, 16.0997F, -0.4541F, 0.0F, 0.7854F, 0.7854F));

		// The head's pivot z of -1.8341 is bone's 0.2359 minus 2.07, the depth where body0's front
		// face starts, so the head hangs from the front of body0.
		PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 21).m_171488_(-3.24F, -3.24F, -5.52F, 6.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 16.0997F, -1.8341F));

		// Eyes is a child of head and follows its turns. Its pivot at z -5.85 puts the cubes 0.33
		// in front of the head cube's face at -5.52. The two tilted children lean by ±0.3927,
		// about 22.5 degrees.
		PartDefinition eyes = head.m_171599_("eyes", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-1.25F, -4.25F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 2).m_171488_(-4.25F, -4.25F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(4, 2).m_171488_(-5.5F, -3.25F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 4).m_171488_(0.0F, -3.25F, 0.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(2.0F, 1.25F, -5.85F));

		eyes.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 20).m_171488_(-0.75F, -1.0F, -0.5F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
		, PartPose.m_171423_(-1.0F, -1.0F, 0.5F, 0.0F, 0.0F, -0.3927F));

		eyes.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(0, 7).m_171488_(-1.25F, -1.0F, -0.5F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
		, PartPose.m_171423_(-3.5F, -1.0F, 0.5F, 0.0F, 0.0F, 0.3927F));

		return LayerDefinition.m_171565_(meshdefinition, 64, 64);
	}

	/**
	 * super.m_6973_ runs first so the parent's pose is in place before body1 and the eggs are
	 * changed here.
	 */
	@Override
	public void m_6973_(@Nonnull JackOWebEntity pEntity, float limbSwing, float pLimbSwingAmount, float ageInTicks, float pNetHeadYaw, float pHeadPitch) {
		super.m_6973_(pEntity, limbSwing, pLimbSwingAmount, ageInTicks, pNetHeadYaw, pHeadPitch);

		// Sways body1 about two axes by the same amount, scaled by pLimbSwingAmount, so an amount
		// of 0 gives no sway whatever limbSwing is.
		this.body1.f_104203_ = -(Mth.m_14089_(limbSwing * 0.6662F) * 0.15F) * pLimbSwingAmount;
		this.body1.f_104205_ = -(Mth.m_14089_(limbSwing * 0.6662F) * 0.15F) * pLimbSwingAmount;

		// Egg1's scale is (Easing value + 3.5) / 4 across and (Easing value + 4.5) / 4 tall, and
		// the height input runs four times faster (divisor 5 against 20). An Easing result of 0.5
		// gives 1.0 across and 1.25 tall.
		var eggScaleX = (Easing.EASE_IN_OUT_SINE.calc(ageInTicks / 20.0F) + 3.5F) / 4F;
		var eggScaleY = (Easing.EASE_IN_OUT_SINE.calc(ageInTicks / 5.0F) + 4.5F) / 4F;
		// Z copies X so the egg scales evenly in its horizontal plane. The cast below needs each
		// egg ModelPart to implement IScalablePart at runtime, or it throws ClassCastException.
		var eggScaleZ = eggScaleX;

		((IScalablePart)this.egg1).getScale().m_122245_(eggScaleX, eggScaleY, eggScaleZ);

		// Egg2 adds 4 instead, so an Easing result of 0 gives exactly 1.0, and it uses divisors 10
		// and 3. Both inputs are offset by pEntity.m_142049_(), so entities of the same age sit at
		// different points of the pulse when that value differs.
		eggScaleX = (Easing.EASE_IN_OUT_SINE.calc((ageInTicks / 10.0F) + pEntity.m_142049_()) + 4F) / 4F;
		eggScaleY = (Easing.EASE_IN_OUT_SINE.calc((ageInTicks / 3.0F)+ pEntity.m_142049_()) + 4F) / 4F;
		eggScaleZ = eggScaleX;

		((IScalablePart)this.egg2).getScale().m_122245_(eggScaleX, eggScaleY, eggScaleZ);
	}

}
