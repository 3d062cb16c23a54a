/*
 * Builds and poses a humanoid entity model whose body and limbs are bulkier than the parent's
 * layout. createBodyLayer defines head, ears, body, arms and legs as named parts on a 128 by 128
 * texture, and the constructor hands the baked root to HumanoidModel. Each animation frame,
 * m_6973_ lets the parent pose the parts first and then writes fixed position values over some of
 * them.
 */
package selnenor.vault.entity.model.gloom;

import selnenor.vault.entity.entity.gloom.CraftensteinEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class CraftensteinModel extends HumanoidModel<CraftensteinEntity> {

	public CraftensteinModel(ModelPart part) {
		super(part);
	}

	public static LayerDefinition createBodyLayer() {
		// Starts from the parent's mesh rather than an empty MeshDefinition, so the calls below
		// are made on a root that already carries whatever parts HumanoidModel defines.
		MeshDefinition meshDefinition = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
		PartDefinition partDefinition = meshDefinition.m_171576_();
		// The head box is 8 wide, 11 tall and 8 deep, inflated by 0.5. The second cube is a 2 by 1
		// by 9 strip from x 2.5 to 4.5 and y -5.5 to -4.5, so it sits on top of the inflated head
		// along one side and spans its full depth.
		PartDefinition head = partDefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
		.m_171488_(-4.0F, -4.0F, -4.0F, 8.0F, 11.0F, 8.0F, new CubeDeformation(0.5F))
		.m_171514_(38, 56).m_171488_(2.5F, -5.5F, -4.5F, 2.0F, 1.0F, 9.0F, new CubeDeformation(0.0F)),
		PartPose.m_171419_(0.0F, -4.0F, -0.25F));

		partDefinition.m_171599_("hat",
		CubeListBuilder.m_171558_(),
		PartPose.m_171419_(0.0F, 0.0F, 0.0F));


		// Ears are children of head, so their pivots at x ±5.5 are relative to the head pivot and
		// they follow its turns. Each ear's 2 by 2 by 2 cube reaches back toward the head: here it
		// spans x 3.5 to 5.5, which meets the head's inflated side at 4.5.
		head.m_171599_("left_ear",
		CubeListBuilder.m_171558_().m_171514_(61, 56)
		.m_171488_(0.0F, -2.5F, -1.5F,
		1.0F, 3.0F, 3.0F,
		new CubeDeformation(0.0F))
		.m_171514_(38, 67).m_171488_(-2.0F, -2.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
		PartPose.m_171419_(5.5F, 1.0F, 0.0F));

		head.m_171599_("right_ear",
		CubeListBuilder.m_171558_().m_171514_(47, 67)
		.m_171488_(0.0F, -2.0F, -1.0F,
		2.0F, 2.0F, 2.0F,
		new CubeDeformation(0.0F))
		.m_171514_(61, 63).m_171488_(-1.0F, -2.5F, -1.5F, 1.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)),
		PartPose.m_171419_(-5.5F, 1.0F, 0.0F));


		// The body and both arms pair a base cube with a same-sized second cube that has a
		// CubeDeformation above zero, which draws as a slightly larger shell around the first. The
		// shell starts 0.5 higher and comes from a separate texture region.
		partDefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(33, 0)
		.m_171488_(-6.0F, 2.0F, -2.0f, 13.0F, 8.0F, 5.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 20).m_171488_(-6.0F, 1.5F, -2.0f, 13.0F, 9.0F, 5.0F, new CubeDeformation(0.15F)),
		PartPose.m_171419_(-0.5F, 0.0F, -0.25F));

		partDefinition.m_171599_("right_arm", CubeListBuilder.m_171558_()
		.m_171514_(37, 14).m_171488_(-2.0F, 0.0F, -2.5F, 4.0F, 15.0F, 5.0F, new CubeDeformation(0.0F))
		.m_171514_(19, 53).m_171488_(-2.0F, -0.5F, -2.5F, 4.0F, 15.0F, 5.0F, new CubeDeformation(0.2F)),
		PartPose.m_171419_(-8.5F, 2.0F, 0.25F));

		partDefinition.m_171599_("left_arm", CubeListBuilder.m_171558_()
		.m_171514_(50, 35).m_171488_(-2.0F, 0.0F, -2.5F, 4.0F, 15.0F, 5.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 53).m_171488_(-2.0F, -0.5F, -2.5F, 4.0F, 15.0F, 5.0F, new CubeDeformation(0.2F)),
		PartPose.m_171419_(8.5F, 2.0F, 0.25F));

		// Each leg is a 7 by 12 by 5 shaft from y 0 to 12, plus a 7 by 2 by 7 block from y 12 to
		// 14. The block starts at z -4.5 instead of -2.5, so it reaches 2 units further toward
		// negative z.
		partDefinition.m_171599_("right_leg", CubeListBuilder.m_171558_()
		.m_171514_(56, 14).m_171488_(-3.5F, 12.0F, -4.5F, 7.0F, 2.0F, 7.0F, new CubeDeformation(0.0F))
		.m_171514_(25, 35).m_171488_(-3.5F, 0.0F, -2.5F, 7.0F, 12.0F, 5.0F, new CubeDeformation(0.0F)),
		PartPose.m_171419_(-2.9F, 10.0F, 0.25F));

		partDefinition.m_171599_("left_leg", CubeListBuilder.m_171558_()
		.m_171514_(0, 35).m_171488_(-3.5F, 0.0F, -2.5F, 7.0F, 12.0F, 5.0F, new CubeDeformation(0.0F))
		.m_171514_(56, 24).m_171488_(-3.5F, 12.0F, -4.5F, 7.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)),
		PartPose.m_171419_(2.9F, 10.0F, 0.25F));

		partDefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

		// The 128 by 128 size is the space the texture offsets above are measured in; offsets such
		// as 61,63 would not fit on a 64 by 64 sheet.
		return LayerDefinition.m_171565_(meshDefinition, 128, 128);
	}

	/**
	 * super.m_6973_ must run first, because the assignments after it overwrite values the parent
	 * has just set; moved above the call, they would be replaced by the parent's values.
	 */
	@Override
	public void m_6973_(CraftensteinEntity pEntity, float pLimbSwing, float pLimbSwingAmount, float pAgeInTicks, float pNetHeadYaw, float pHeadPitch) {
		super.m_6973_(pEntity, pLimbSwing, pLimbSwingAmount, pAgeInTicks, pNetHeadYaw, pHeadPitch);
		// The ±8.5 pair repeats the arms' first pose coordinate from createBodyLayer, written
		// again after the parent's pass.
		this.f_102812_.f_104200_ = 8.5F; //Left Arm
		this.f_102812_.f_104201_ = 4.0F;
		this.f_102811_.f_104201_ = 4.0F; //Right Arm
		this.f_102811_.f_104200_ = -8.5F;
		this.f_102810_.f_104201_ = 2.0F;
		this.f_102808_.f_104201_ = -2.0F;
	}
}
