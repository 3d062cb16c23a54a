/*
 * Builds the yeti's model for the client and drives its pose. createBodyLayer assembles a tree of
 * named parts and boxes, and the constructor reads back the parts it needs by the same string
 * names. m_6973_ writes head, arm and leg angles from movement, look direction and attack
 * progress, and m_7695_ draws the six top-level parts. Angles are stored on the part objects, so
 * they carry over from one call to the next unless they are written again.
 */
package selnenor.vault.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.YetiEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class YetiModel extends EntityModel<YetiEntity> {
	/**
	 * Each field is read once in the constructor. head, body, both arms and both legs sit on the
	 * root, and the others are nested under head, SantaHat or right_arm. cube_r1 to cube_r6 have
	 * no field.
	 */
	private final ModelPart head;
	private final ModelPart Face;
	private final ModelPart Horns;
	private final ModelPart SantaHat;
	private final ModelPart Bauble;
	private final ModelPart Fangs;
	private final ModelPart body;
	private final ModelPart left_arm;
	private final ModelPart right_arm;
	private final ModelPart bone;
	private final ModelPart left_leg;
	private final ModelPart right_leg;
	/**
	 * Each string must equal a name given in createBodyLayer under the same parent. Bauble is read
	 * from SantaHat and bone from right_arm, matching how they are nested there, so renaming a
	 * part means changing both places.
	 */
	public YetiModel(ModelPart root) {
		this.head = root.m_171324_("head");
		this.Face = this.head.m_171324_("Face");
		this.Horns = this.head.m_171324_("Horns");
		this.SantaHat = this.head.m_171324_("SantaHat");
		this.Bauble = this.SantaHat.m_171324_("Bauble");
		this.Fangs = this.head.m_171324_("Fangs");
		this.body = root.m_171324_("body");
		this.left_arm = root.m_171324_("left_arm");
		this.right_arm = root.m_171324_("right_arm");
		this.bone = this.right_arm.m_171324_("bone");
		this.left_leg = root.m_171324_("left_leg");
		this.right_leg = root.m_171324_("right_leg");
	}

	/**
	 * Static and holds no state, so it can run before any model instance exists. head, SantaHat,
	 * Bauble and Fangs get an empty cube list and only carry child parts.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.5F, 8.0F, -8.0F, 0.0F, 0.0F, 0.0F));

		// Face stacks a flat 12 by 12 by 0 panel with two identical 8-unit boxes. They differ only
		// in CubeDeformation (-0.6 and -0.3) and in texture offset, (53,0) and (85,0).
		head.m_171599_("Face", CubeListBuilder.m_171558_().m_171514_(34, 70).m_171488_(-5.0F, -33.5F, -3.0F, 12.0F, 12.0F, 0.0F, new CubeDeformation(0.0F))
		.m_171514_(53, 0).m_171488_(-3.0F, -31.5F, -6.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(-0.6F))
		.m_171514_(85, 0).m_171488_(-3.0F, -31.5F, -6.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(-0.3F)), PartPose.m_171419_(-1.0F, 24.0F, 1.0F));

		// The four horn boxes mirror across x = 0. The thin pieces span -5.5 to -4.5 and 4.5 to
		// 5.5, and the square bases span -5.5 to -3.5 and 3.5 to 5.5.
		head.m_171599_("Horns", CubeListBuilder.m_171558_().m_171514_(9, 84).m_171488_(-5.5F, -4.75F, -1.0F, 1.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 84).m_171488_(-5.5F, -1.75F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.m_171514_(43, 83).m_171488_(3.5F, -1.75F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.m_171514_(52, 83).m_171488_(4.5F, -4.75F, -1.0F, 1.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.25F, -2.0F, 0.9599F, 0.0F, 0.0F));

		PartDefinition SantaHat = head.m_171599_("SantaHat", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -9.5825F, 1.2783F));

		// Every hat and bauble box uses CubeDeformation 0.05, so each is drawn slightly larger
		// than its listed size.
		SantaHat.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(41, 47).m_171488_(-5.0F, -34.0F, -5.0F, 10.0F, 3.0F, 10.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, 34.8132F, -3.9954F, -0.0873F, 0.0F, 0.0F));

		SantaHat.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(53, 17).m_171488_(-4.0F, -4.0F, 0.0F, 8.0F, 4.0F, 8.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, 0.594F, -5.0169F, -0.3054F, 0.0F, 0.0F));

		SantaHat.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(80, 30).m_171488_(-2.0F, -2.6043F, 0.1334F, 4.0F, 3.0F, 7.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, -1.5428F, -1.9524F, -0.0873F, 0.0F, 0.0F));

		PartDefinition Bauble = SantaHat.m_171599_("Bauble", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -0.7594F, 6.3318F));

		Bauble.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(82, 41).m_171488_(-2.5F, -7.2248F, 4.3496F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, -0.7834F, -8.2842F, -0.6981F, 0.0F, 0.0F));

		PartDefinition Fangs = head.m_171599_("Fangs", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.0F, -1.0F, -4.0F));

		// cube_r5 and cube_r6 are the same 1 by 2 by 1 box placed 4 units apart on x. The second
		// and third rotation values are negated, which makes the two fangs a mirrored pair.
		Fangs.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(0, 4).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.7835F, 0.0617F, -0.0618F));

		Fangs.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(0, 4).m_171488_(-0.5F, -2.0F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.0F, 0.0F, 0.0F, 0.7835F, -0.0617F, 0.0618F));

		partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-7.0F, -7.0F, -6.0F, 14.0F, 13.0F, 12.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 26).m_171488_(-8.0F, -5.0F, -5.0F, 16.0F, 10.0F, 10.0F, new CubeDeformation(0.0F))
		.m_171514_(65, 61).m_171488_(-5.0F, -4.0F, -8.0F, 10.0F, 8.0F, 3.0F, new CubeDeformation(0.0F))
		.m_171514_(0, 47).m_171488_(-6.0F, 3.0F, -4.0F, 12.0F, 5.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 6.5F, 0.0F, 0.1745F, 0.0F, 0.0F));

		// The arms use different pose y values (7 and 4) and different box starts (-2 and 1), yet
		// pose plus box gives the same 5 to 23 range for both. For the left arm 7 - 2 = 5 and 7 +
		// 16 = 23; for the right arm 4 + 1 = 5 and 4 + 19 = 23.
		partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(0, 61).m_171488_(-1.0F, -2.0F, -3.0F, 4.0F, 18.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(9.0F, 7.0F, 0.0F));

		PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(17, 61).m_171488_(-3.0F, 1.0F, -3.0F, 4.0F, 18.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-9.0F, 4.0F, 0.0F));

		// bone is placed at y 18, inside right_arm's 1-to-19 box, so it sits near the lower end of
		// that arm and follows right_arm's rotation as its child.
		right_arm.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(53, 30).m_171488_(-3.0F, -4.0F, -10.0F, 6.0F, 6.0F, 7.0F, new CubeDeformation(0.0F))
		.m_171514_(53, 44).m_171488_(-0.5F, -1.5F, -11.0F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
		.m_171514_(82, 52).m_171488_(-1.0F, -2.0F, -3.0F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-1.0F, 18.0F, -4.0F));

		// The legs mirror each other: the left box spans -1.65 to 3.35 at x 2.9, and the right
		// spans -3.35 to 1.65 at x -2.9.
		partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(59, 73).m_171488_(-1.65F, 0.0F, -1.0F, 5.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(2.9F, 12.0F, 0.0F));

		partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(78, 73).m_171488_(-3.35F, 0.0F, -1.0F, 5.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-2.9F, 12.0F, 0.0F));

		return LayerDefinition.m_171565_(meshdefinition, 128, 128);
	}

	@Override
	public void m_6973_(YetiEntity yetiEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// 0.017453292 is pi/180 and turns the degree inputs into radians; a netHeadYaw of 90 gives
		// about 1.5708.
		this.head.f_104204_ = netHeadYaw * 0.017453292F;
		this.head.f_104203_ = headPitch * 0.017453292F;
		// The arms are zeroed on every call so that they drop back once the attack branch below
		// stops running, instead of keeping the last swing value. This reset must come before that
		// branch, which overwrites the first angle.
		this.left_arm.f_104203_ = 0;
		this.left_arm.f_104204_ = 0;
		this.right_arm.f_104203_ = 0;
		this.right_arm.f_104204_ = 0;
		// Both legs use the same expression, except that pi is added to the right leg's argument.
		// With limbSwingAmount 0, both come out 0 whatever limbSwing is.
		this.left_leg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
		this.right_leg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float)Math.PI) * 1.4F * limbSwingAmount;
		// both arms swing down together while attacking
		if (this.f_102608_ > 0.0F) {
			// With f_102608_ = 0.5 the two arguments are 0.5π and (1 - 0.5 × 0.5)π = 0.75π. The
			// result is -1.1 times the second value plus -0.5 times the first. Only the first
			// angle of each arm changes; the second stays 0 from the reset above.
			float ySwing = Mth.m_14031_(this.f_102608_ * (float) Math.PI);
			float xRot1 = Mth.m_14031_((1.0F - (1.0F - this.f_102608_) * (1.0F - this.f_102608_)) * (float) Math.PI);
			float swingResult = -1.1f * xRot1 + ySwing * -0.5f;
			right_arm.f_104203_ = swingResult;
			left_arm.f_104203_ = swingResult;
		}
	}
	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Only the six root-level parts get a call, each with the same light, overlay and colour.
		// Face, Horns, SantaHat, Bauble, Fangs and bone are never passed here directly.
		head.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		body.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		left_arm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		right_arm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		left_leg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		right_leg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
