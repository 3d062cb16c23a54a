/*
 * Builds and draws a fixed, unanimated mesh for RuneBossShieldEntity. createBodyLayer makes one
 * root part named "Shield" and hangs four child parts under it. The constructor takes the
 * ModelPart built from that layer and keeps the "Shield" child. Rendering draws only that stored
 * part, passing the pose, light, overlay and colour values through unchanged.
 */
package selnenor.vault.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.boss.RuneBossShieldEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class RuneBossShieldModel extends EntityModel<RuneBossShieldEntity> {
	private final ModelPart shield;

	public RuneBossShieldModel(ModelPart root) {
		// The "Shield" key must match the name given to the part in createBodyLayer, since that is
		// the only named root part defined there.
		this.shield = root.m_171324_("Shield");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		PartDefinition Shield = partdefinition.m_171599_("Shield", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-5.0F, -12.0F, -1.0F, 10.0F, 16.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 14.0F, 0.75F));

		// cube_r1 and cube_r2 mirror each other about x = 0: their pivots sit at x 0.7071 and
		// -0.7071, and their last arguments are 0.7854 and -0.7854. cube_r1 also carries one extra
		// 4 by 4 by 1 box that cube_r2 lacks.
		PartDefinition cube_r1 = Shield.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(25, 13).m_171488_(-2.0F, -1.0F, -1.0F, 4.0F, 4.0F, 1.0F, new CubeDeformation(0.01F))
				.m_171514_(27, 19).m_171488_(-1.0F, 3.0F, -1.0F, 2.0F, 6.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.7071F, -12.0F, -1.0F, 0.0F, 0.0F, 0.7854F));

		PartDefinition cube_r2 = Shield.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(27, 27).m_171488_(-1.0F, 3.0F, -1.0F, 2.0F, 6.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-0.7071F, -12.0F, -1.0F, 0.0F, 0.0F, -0.7854F));

		PartDefinition cube_r3 = Shield.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(0, 19).m_171488_(-5.0F, -5.0F, -1.0F, 11.0F, 11.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		PartDefinition cube_r4 = Shield.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(25, 0).m_171488_(-4.0F, -4.0F, -1.0F, 10.0F, 10.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, 4.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Every offset passed to m_171514_ above is at most 27 on either axis, which fits inside
		// the 64 by 64 given here.
		return LayerDefinition.m_171565_(meshdefinition, 64, 64);
	}

	/**
	 * Left empty, and nothing else here changes the parts, so the shield keeps the poses set in
	 * createBodyLayer on every frame.
	 */
	@Override
	public void m_6973_(RuneBossShieldEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue,
	                    float alpha) {
		shield.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
