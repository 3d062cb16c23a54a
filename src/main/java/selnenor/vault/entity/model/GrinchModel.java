/*
 * Builds and poses a block-style model for GrinchEntity. createBodyLayer assembles a tree of named
 * parts and sub-parts on a 128 by 128 texture sheet. The constructor receives the baked root and
 * looks up the same names to keep the parts it animates and draws. Each frame the animation method
 * rewrites the face rotation from the look angles, swings the legs from limb movement, and resets
 * or raises both arms from an inherited value. The render method then draws the six root-level
 * parts, and their child parts are drawn along with them.
 */
package selnenor.vault.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.GrinchEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public class GrinchModel extends EntityModel<GrinchEntity> {
	/**
	 * Head part whose two rotation fields are overwritten every frame from yaw and pitch; the
	 * eyebrows, hat and bauble hang beneath it, so they turn with it.
	 */
	private final ModelPart face;
	private final ModelPart Eyebrows;
	private final ModelPart SantaHat;
	private final ModelPart Bauble;
	private final ModelPart body;
	/**
	 * Legs and arms are posed every frame; the toe and finger groups are children, so they follow
	 * their limb's rotation.
	 */
	private final ModelPart leftLeg;
	private final ModelPart LeftToes;
	private final ModelPart rightLeg;
	private final ModelPart RightToes;
	private final ModelPart leftArm;
	private final ModelPart LeftFingers;
	private final ModelPart rightArm;
	private final ModelPart RightFingers;

	/**
	 * Expects the root baked from createBodyLayer, because every lookup uses the exact string
	 * given there, so a part renamed in only one place will not be found. Nested parts are fetched
	 * from their parent rather than the root, matching the tree built below: for example, Bauble
	 * is looked up under SantaHat, which is under face.
	 */
	public GrinchModel(ModelPart root) {
		this.face = root.m_171324_("face");
		this.Eyebrows = this.face.m_171324_("Eyebrows");
		this.SantaHat = this.face.m_171324_("SantaHat");
		this.Bauble = this.SantaHat.m_171324_("Bauble");
		this.body = root.m_171324_("body");
		this.leftLeg = root.m_171324_("leftLeg");
		this.LeftToes = this.leftLeg.m_171324_("LeftToes");
		this.rightLeg = root.m_171324_("rightLeg");
		this.RightToes = this.rightLeg.m_171324_("RightToes");
		this.leftArm = root.m_171324_("leftArm");
		this.LeftFingers = this.leftArm.m_171324_("LeftFingers");
		this.rightArm = root.m_171324_("rightArm");
		this.RightFingers = this.rightArm.m_171324_("RightFingers");
	}

	/**
	 * Each part is added either to the root or to a parent part. Each one carries a pair of
	 * texture offsets, then boxes given as origin x, y, z, size w, h, d and an inflation, then a
	 * pose given as a pivot plus, where present, rotations in radians.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// The face has two boxes: an 8x4x8 crown from y -9 to -5, and below it a wider 12x4x9
		// block from y -5 to -1. Both are placed relative to a pivot at (0, 1, 1).
		PartDefinition face = partdefinition.m_171599_("face", CubeListBuilder.m_171558_().m_171514_(0, 28).m_171488_(-4.0F, -9.0F, -5.0F, 8.0F, 4.0F, 8.0F, new CubeDeformation(0.0F)).m_171514_(0, 0).m_171488_(-6.0F, -5.0F, -6.0F, 12.0F, 4.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 1.0F, 1.0F));

		// A small 2x2x2 cube at the front of the face, tilted 0.3927 rad (22.5°) about X.
		PartDefinition cube_r1 = face.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(17, 54).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -5.0F, -5.5F, 0.3927F, 0.0F, 0.0F));

		// Eyebrows, SantaHat, Bauble and the toe and finger groups hold no boxes of their own;
		// they only supply a shared pivot for their child cubes, so the group can be posed as one.
		PartDefinition Eyebrows = face.m_171599_("Eyebrows", CubeListBuilder.m_171558_(), PartPose.m_171419_(-6.0F, -10.0F, -6.11F));

		// Two 10x2 planes with zero depth, rolled +0.3927 and -0.3927 rad so they slope opposite
		// ways; cube_r3 is moved to (6.4567, 2.2961) to sit across from cube_r2.
		PartDefinition cube_r2 = Eyebrows.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(43, 11).m_171488_(-4.0F, -1.0F, 0.0F, 10.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.3927F));

		PartDefinition cube_r3 = Eyebrows.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(66, 34).m_171488_(0.0F, -1.0F, 0.0F, 10.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(6.4567F, 2.2961F, 0.0F, 0.0F, 0.0F, -0.3927F));

		// Every hat box is inflated by 0.05, so each face sits slightly outside the box's nominal
		// size.
		PartDefinition SantaHat = face.m_171599_("SantaHat", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.5F, -12.5825F, 0.2783F));

		// The pivot y of 34.8132 nearly cancels the box's -34 origin, so the 10x3x10 brim spans
		// about 0.81 to 3.81 in the hat's space. Its small -0.0873 rad (about 5°) tilt therefore
		// turns around a point far from the brim itself.
		PartDefinition cube_r4 = SantaHat.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(0, 14).m_171488_(-5.0F, -34.0F, -5.0F, 10.0F, 3.0F, 10.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, 34.8132F, -3.9954F, -0.0873F, 0.0F, 0.0F));

		PartDefinition cube_r5 = SantaHat.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(33, 28).m_171488_(-4.0F, -4.0F, 0.0F, 8.0F, 4.0F, 8.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, 0.594F, -5.0169F, -0.3054F, 0.0F, 0.0F));

		PartDefinition cube_r6 = SantaHat.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(43, 0).m_171488_(-2.0F, -2.6043F, 0.1334F, 4.0F, 3.0F, 7.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, -1.5428F, -1.9524F, -0.0873F, 0.0F, 0.0F));

		PartDefinition Bauble = SantaHat.m_171599_("Bauble", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -0.7594F, 6.3318F));

		// A 5x5x5 cube under Bauble, tilted -0.6981 rad (about 40°) about X.
		PartDefinition cube_r7 = Bauble.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(34, 70).m_171488_(-2.5F, -7.2248F, 4.3496F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.05F)), PartPose.m_171423_(0.0F, -0.7834F, -8.2842F, -0.6981F, 0.0F, 0.0F));

		// Three body boxes. The third is 8x6x6 with 0.5 inflation, so it grows 0.5 on every side
		// and forms an outer layer over the inner boxes.
		PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(29, 41).m_171488_(-4.0F, -6.0F, -2.0F, 8.0F, 7.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(41, 14).m_171488_(-4.0F, 1.0F, -3.0F, 8.0F, 5.0F, 6.0F, new CubeDeformation(0.0F)).m_171514_(0, 41).m_171488_(-4.0F, 0.0F, -3.0F, 8.0F, 6.0F, 6.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(0.0F, 6.0F, 0.0F));

		// Each leg pairs a 4x12x4 box with an identical one inflated by 0.5 as an outer layer,
		// plus a 4x2x2 block at the bottom front (y 10 to 12, z -4 to -2). The pivot at x ±1.9, y
		// 12 sits at the top of the boxes, so the leg swing in the animation method rotates about
		// the hip.
		PartDefinition leftLeg = partdefinition.m_171599_("leftLeg", CubeListBuilder.m_171558_().m_171514_(29, 53).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(70, 17).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.5F)).m_171514_(55, 75).m_171488_(-2.0F, 10.0F, -4.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(1.9F, 12.0F, 0.0F));

		PartDefinition LeftToes = leftLeg.m_171599_("LeftToes", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.83F, 9.5497F, -1.4541F));

		PartDefinition cube_r8 = LeftToes.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(80, 61).m_171488_(-2.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.5708F, -1.3526F, -1.5708F));

		// Three stacked 3x3 zero-depth planes at z -1, 0 and 1, each deflated by 0.01.
		PartDefinition cube_r9 = LeftToes.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(73, 37).m_171488_(-1.5F, -2.5F, -1.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(-0.01F)).m_171514_(80, 65).m_171488_(-1.5F, -2.5F, 1.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(-0.01F)).m_171514_(80, 53).m_171488_(-1.5F, -2.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(1.0F, -0.1105F, -4.1216F, -1.5708F, -0.2618F, -1.5708F));

		PartDefinition cube_r10 = LeftToes.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(80, 57).m_171488_(-2.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.0F, 0.0F, 0.0F, -1.5708F, -1.3526F, -1.5708F));

		PartDefinition cube_r11 = LeftToes.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(55, 80).m_171488_(-2.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.0F, 0.0F, 0.0F, -1.5708F, -1.3526F, -1.5708F));

		PartDefinition rightLeg = partdefinition.m_171599_("rightLeg", CubeListBuilder.m_171558_().m_171514_(46, 53).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(17, 70).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.5F)).m_171514_(0, 71).m_171488_(-2.0F, 10.0F, -4.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));

		// The right toes mirror the left. The pivot and child x values flip sign (0.83 against
		// -0.83), the second and third rotation angles are negated, and the box origin moves from
		// -2.5 to -0.5, so a 3-wide plane spans -0.5 to 2.5 instead of -2.5 to 0.5.
		PartDefinition RightToes = rightLeg.m_171599_("RightToes", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.83F, 9.5497F, -1.4541F));

		PartDefinition cube_r12 = RightToes.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(80, 49).m_171488_(-0.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.5708F, 1.3526F, 1.5708F));

		PartDefinition cube_r13 = RightToes.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(66, 37).m_171488_(-1.5F, -2.5F, -1.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(-0.01F)).m_171514_(62, 80).m_171488_(-1.5F, -2.5F, 1.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(-0.01F)).m_171514_(80, 37).m_171488_(-1.5F, -2.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(-1.0F, -0.1105F, -4.1216F, -1.5708F, 0.2618F, 1.5708F));

		PartDefinition cube_r14 = RightToes.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(80, 45).m_171488_(-0.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.0F, 0.0F, 0.0F, -1.5708F, 1.3526F, 1.5708F));

		PartDefinition cube_r15 = RightToes.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(80, 41).m_171488_(-0.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.0F, 0.0F, 0.0F, -1.5708F, 1.3526F, 1.5708F));

		// Arms pair a 4x12x4 box with a 0.5-inflated copy and pivot at x ±6, y 0, without the
		// extra front block the legs have.
		PartDefinition leftArm = partdefinition.m_171599_("leftArm", CubeListBuilder.m_171558_().m_171514_(0, 54).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(63, 58).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(6.0F, 0.0F, 0.0F));

		// The finger group pivots at y 13.1966, just past the 12-long arm box, and is tilted
		// 1.3963 rad (80°) about X, so every finger plane is turned with it.
		PartDefinition LeftFingers = leftArm.m_171599_("LeftFingers", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.1175F, 13.1966F, -1.3728F, 1.3963F, 0.0F, 0.0F));

		PartDefinition cube_r16 = LeftFingers.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(7, 80).m_171488_(-2.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.3125F, 0.1323F, 2.22F, -1.5708F, -1.3526F, -1.5708F));

		PartDefinition cube_r17 = LeftFingers.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(54, 46).m_171488_(-1.5F, -2.5F, -1.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(-0.3125F, 0.0218F, -1.9016F, -1.5708F, -0.2618F, -1.5708F));

		PartDefinition cube_r18 = LeftFingers.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(0, 80).m_171488_(-2.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.1875F, -0.1177F, 2.32F, -1.5708F, -1.3526F, -1.5708F));

		PartDefinition cube_r19 = LeftFingers.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(68, 75).m_171488_(-1.5F, -2.5F, 1.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(0.1875F, -0.2282F, -1.8016F, -1.5708F, -0.2618F, -1.5708F));

		PartDefinition cube_r20 = LeftFingers.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(75, 79).m_171488_(-2.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.4375F, -0.6177F, 1.97F, -1.5708F, -1.3526F, -1.5708F));

		PartDefinition cube_r21 = LeftFingers.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(17, 64).m_171488_(-1.5F, -2.5F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(0.4375F, -0.7282F, -2.1516F, -1.5708F, -0.2618F, -1.5708F));

		// cube_r22 reuses texture offset (75, 79) from cube_r20, and cube_r23 reuses (17, 64) from
		// cube_r21, so those planes show the same pixels.
		PartDefinition cube_r22 = LeftFingers.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(75, 79).m_171488_(-2.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.3125F, 0.1323F, 2.72F, -1.5708F, -1.3526F, -1.5708F));

		PartDefinition cube_r23 = LeftFingers.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(17, 64).m_171488_(-1.5F, -2.5F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(-0.3125F, 0.0218F, -1.4016F, -1.5708F, -0.2618F, -1.5708F));

		PartDefinition rightArm = partdefinition.m_171599_("rightArm", CubeListBuilder.m_171558_().m_171514_(63, 41).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(70, 0).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(-6.0F, 0.0F, 0.0F));

		PartDefinition RightFingers = rightArm.m_171599_("RightFingers", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.1175F, 13.1966F, -1.3728F, 1.3963F, 0.0F, 0.0F));

		// The right fingers reuse the left fingers' texture offsets one for one (for example 7,80
		// and 54,46), with x positions and the second and third rotations negated. Unlike the
		// toes, each chain also has a builder call before its box and a call passing false after
		// it.
		PartDefinition cube_r24 = RightFingers.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(7, 80).m_171480_().m_171488_(-0.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(1.3125F, 0.1323F, 2.22F, -1.5708F, 1.3526F, 1.5708F));

		PartDefinition cube_r25 = RightFingers.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(54, 46).m_171480_().m_171488_(-1.5F, -2.5F, -1.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(-0.01F)).m_171555_(false), PartPose.m_171423_(0.3125F, 0.0218F, -1.9016F, -1.5708F, 0.2618F, 1.5708F));

		PartDefinition cube_r26 = RightFingers.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(0, 80).m_171480_().m_171488_(-0.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-1.1875F, -0.1177F, 2.32F, -1.5708F, 1.3526F, 1.5708F));

		PartDefinition cube_r27 = RightFingers.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(68, 75).m_171480_().m_171488_(-1.5F, -2.5F, 1.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(-0.01F)).m_171555_(false), PartPose.m_171423_(-0.1875F, -0.2282F, -1.8016F, -1.5708F, 0.2618F, 1.5708F));

		PartDefinition cube_r28 = RightFingers.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(75, 79).m_171480_().m_171488_(-0.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.4375F, -0.6177F, 1.97F, -1.5708F, 1.3526F, 1.5708F));

		PartDefinition cube_r29 = RightFingers.m_171599_("cube_r29", CubeListBuilder.m_171558_().m_171514_(17, 64).m_171480_().m_171488_(-1.5F, -2.5F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(-0.01F)).m_171555_(false), PartPose.m_171423_(-0.4375F, -0.7282F, -2.1516F, -1.5708F, 0.2618F, 1.5708F));

		PartDefinition cube_r30 = RightFingers.m_171599_("cube_r30", CubeListBuilder.m_171558_().m_171514_(75, 79).m_171480_().m_171488_(-0.5F, -1.5F, 0.0F, 3.0F, 3.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(0.3125F, 0.1323F, 2.72F, -1.5708F, 1.3526F, 1.5708F));

		PartDefinition cube_r31 = RightFingers.m_171599_("cube_r31", CubeListBuilder.m_171558_().m_171514_(17, 64).m_171480_().m_171488_(-1.5F, -2.5F, 0.0F, 3.0F, 4.0F, 0.0F, new CubeDeformation(-0.01F)).m_171555_(false), PartPose.m_171423_(0.3125F, 0.0218F, -1.4016F, -1.5708F, 0.2618F, 1.5708F));

		// All texture offsets plus box sizes, reaching to about (80, 65), must fit inside this 128
		// by 128 sheet.
		return LayerDefinition.m_171565_(meshdefinition, 128, 128);
	}

	/**
	 * Every rotation this touches is reassigned on each call, because part rotation fields keep
	 * their values between frames.
	 */
	@Override
	public void m_6973_(GrinchEntity entityIn, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Angles arrive in degrees, and 0.017453292 is π/180, so 90 degrees of yaw becomes about
		// 1.5708 radians.
		this.face.f_104204_ = netHeadYaw * 0.017453292F;
		this.face.f_104203_ = headPitch * 0.017453292F;

		// The arms are zeroed first so that, once the value checked below is 0 or less, they fall
		// back to rest instead of keeping the last swing pose.
		this.leftArm.f_104203_ =  0;
		this.leftArm.f_104204_ = 0;
		this.rightArm.f_104203_ =  0;
		this.rightArm.f_104204_ = 0;

		// Both legs apply the same function to limbSwing times 0.6662, scaled by 1.4 and
		// limbSwingAmount. Adding π shifts the right leg by half a period so the legs move
		// opposite each other. A limbSwingAmount of 0 leaves both legs at 0.
		this.leftLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
		this.rightLeg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;

		// f_102608_ is inherited from the base model, and only a positive value poses the arms.
		// For example, with 0.5 the first call is evaluated at 0.5π and the second at (1 - 0.5 ×
		// 0.5)π = 0.75π.
		if (this.f_102608_ > 0.0F) {
			float swing = Mth.m_14031_(this.f_102608_ * (float) Math.PI);
			float swingScale = Mth.m_14031_((1.0F - (1.0F - this.f_102608_) * (1.0F - this.f_102608_)) * (float) Math.PI);

			// Both terms use negative multipliers (-1.0 and -0.45), and the left arm copies the
			// result, so the arms lift together rather than alternating like the legs.
			this.rightArm.f_104203_ = -1.0F * swingScale +swing* -0.45F;
			this.leftArm.f_104203_ = this.rightArm.f_104203_;
		}
	}

	/**
	 * Draws only the six parts taken from the root; the eyebrows, hat, bauble, toes and fingers
	 * are their children and are drawn through them.
	 */
	@Override
	public void m_7695_(PoseStack matrixStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		this.face.m_104306_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.body.m_104306_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.leftLeg.m_104306_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.rightLeg.m_104306_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.leftArm.m_104306_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
		this.rightArm.m_104306_(matrixStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
