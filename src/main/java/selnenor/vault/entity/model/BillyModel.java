/*
 * Defines the geometry for a SkeletonModel over BillyEntity and two drawing tweaks.
 * createBodyLayer starts from the humanoid mesh and redefines its root parts. Most become empty
 * holders, with their boxes placed in rotated children. It then packs the mesh into a 128 by 128
 * layer. At draw time the m_7695_ override clears a flag on f_102809_ before delegating, and
 * m_5608_ supplies a fixed list of five parts.
 */
package selnenor.vault.entity.model;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.BillyEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.jetbrains.annotations.NotNull;

public class BillyModel extends SkeletonModel<BillyEntity> {

	public BillyModel(ModelPart root) {
		super(root);
	}

	@NotNull
	public static LayerDefinition createBodyLayer() {
		// Later m_171599_ calls on this root reuse the humanoid names body, head, right_arm,
		// left_arm, right_leg, left_leg and hat, so the finished layer still offers parts under
		// those names.
		MeshDefinition meshdefinition = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// The body holder has no boxes and no offset. All torso geometry sits in its waist child,
		// which is turned by 3.1416 (about π), half a turn about the vertical axis.
		PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// Each m_171514_ pair sets the texture position for the m_171488_ box after it. That box
		// lists three start coordinates and then three extents. For example, (-4, 0, -2.1765, 8,
		// 2, 4) spans x from -4 to -4 + 8 = 4, centred on the part.
		body.m_171599_("waist",
				CubeListBuilder.m_171558_().m_171514_(41, 52)
						.m_171488_(-4.0F, 0.0F, -2.1765F, 8.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(52, 0)
						.m_171488_(-4.0F, 9.0F, -2.1765F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(53, 31)
						.m_171488_(1.0F, 3.0F, 0.8235F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(15, 52)
						.m_171488_(-4.0F, 3.0F, 0.8235F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(39, 44)
						.m_171488_(-4.0F, 5.0F, 0.8235F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(52, 7)
						.m_171488_(1.0F, 5.0F, 0.8235F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(28, 19)
						.m_171488_(-4.0F, 3.0F, -2.1765F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(0, 30)
						.m_171488_(-4.0F, 5.0F, -2.1765F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(16, 41)
						.m_171488_(1.0F, 5.0F, -2.1765F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(24, 41)
						.m_171488_(1.0F, 3.0F, -2.1765F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(15, 54)
						.m_171488_(-4.0F, 3.0F, -1.1765F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(56, 19)
						.m_171488_(-4.0F, 5.0F, -1.1765F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(56, 22)
						.m_171488_(3.0F, 5.0F, -1.1765F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(58, 7)
						.m_171488_(3.0F, 3.0F, -1.1765F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(36, 0)
						.m_171488_(-1.0F, 2.0F, -2.1765F, 2.0F, 8.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(32, 29)
						.m_171488_(-4.0F, 0.0F, -2.6765F, 8.0F, 10.0F, 5.0F, new CubeDeformation(0.0F)).m_171514_(24, 29)
						.m_171488_(-2.0F, 8.5F, 1.8235F, 4.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 3.1416F, 0.0F));

		PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		// The skull is offset by -3.8333 and its boxes use matching fractions. Because the π turn
		// leaves y unchanged, the first box's top lands at -3.8333 + -4.1667 = -8 in head space,
		// and its bottom at -8 + 8 = 0.
		PartDefinition skull = head.m_171599_("skull",
				CubeListBuilder.m_171558_().m_171514_(0, 25)
						.m_171488_(-4.0F, -4.1667F, -4.4167F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F)).m_171514_(0, 13)
						.m_171488_(-5.0F, 0.8333F, -3.9167F, 10.0F, 4.0F, 8.0F, new CubeDeformation(0.0F)).m_171514_(16, 44)
						.m_171488_(-5.0F, 4.8333F, 1.0833F, 10.0F, 4.0F, 3.0F, new CubeDeformation(0.0F)).m_171514_(40, 13)
						.m_171488_(-1.0F, 1.8333F, -6.4167F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, -3.8333F, 0.4167F, 0.0F, 3.1416F, 0.0F));

		// cube_r1 and cube_r2 are flat boxes with zero x extent. They mirror each other across x,
		// with offsets 2.5 and -2.5 and yaws -0.7854 and 0.7854 (about ∓π/4).
		skull.m_171599_("cube_r1",
				CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(0.0F, -3.0F, -3.0F, 0.0F, 6.0F, 6.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(2.5F, 2.8333F, -7.4167F, 0.0F, -0.7854F, 0.0F));

		skull.m_171599_("cube_r2",
				CubeListBuilder.m_171558_().m_171514_(28, 7).m_171488_(0.0F, -3.0F, -3.0F, 0.0F, 6.0F, 6.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(-2.5F, 2.8333F, -7.4167F, 0.0F, 0.7854F, 0.0F));

		// This hat is a child of head and is separate from the root-level hat added at the end.
		// Its own pose rotates it by -3.0107 and 3.1416 before its children add their tilts.
		PartDefinition hat = head.m_171599_("hat", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, -8.2174F, 0.2479F, -3.0107F, 0.0F, 3.1416F));

		hat.m_171599_("cube_r3",
				CubeListBuilder.m_171558_().m_171514_(41, 58).m_171488_(-5.0F, -1.6802F, 2.8853F, 10.0F, 4.0F, 1.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

		hat.m_171599_("cube_r4",
				CubeListBuilder.m_171558_().m_171514_(58, 39).m_171488_(-5.0F, -1.6802F, -3.8853F, 10.0F, 4.0F, 1.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// cube_r5 carries two boxes. The second is a 12 by 1 by 12 slab running from -6 to 6 on
		// both x and z, wider than the 10-wide box above it.
		hat.m_171599_("cube_r5",
				CubeListBuilder.m_171558_().m_171514_(30, 19).m_171488_(-5.0F, -3.25F, -3.0F, 10.0F, 4.0F, 6.0F,
						new CubeDeformation(0.0F)).m_171514_(0, 0)
						.m_171488_(-6.0F, 0.75F, -6.0F, 12.0F, 1.0F, 12.0F, new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		// cube_r6 and cube_r7 are mirror images. One spans x from 3.0052 to 6.0052, the other from
		// -6.0052 to -3.0052, and their second and third rotations swap sign.
		hat.m_171599_("cube_r6",
				CubeListBuilder.m_171558_().m_171514_(36, 0).m_171488_(3.0052F, 4.4801F, -5.0F, 3.0F, 1.0F, 10.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.2849F, -0.274F, -0.7459F));

		hat.m_171599_("cube_r7",
				CubeListBuilder.m_171558_().m_171514_(0, 41).m_171488_(-6.0052F, 4.4801F, -5.0F, 3.0F, 1.0F, 10.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.2849F, 0.274F, 0.7459F));

		// The arms sit at x -5 and 5. Each arm's wider box runs outward: -4 to 1 here and -1 to 4
		// on the left arm, while both thin 2-wide boxes stay centred.
		PartDefinition right_arm = partdefinition.m_171599_("right_arm",
				CubeListBuilder.m_171558_().m_171514_(26, 62)
						.m_171488_(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(21, 51)
						.m_171488_(-4.0F, -2.0F, -2.5F, 5.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)),
				PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

		// The pads mirror each other: this one sits at x -2 with a roll of -0.3927 (about -π/8),
		// and cube_r9 uses 2 and 0.3927.
		right_arm.m_171599_("cube_r8",
				CubeListBuilder.m_171558_().m_171514_(42, 44).m_171488_(-3.0F, -1.0F, -3.0F, 6.0F, 2.0F, 6.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(-2.0F, -2.0F, 0.0F, 0.0F, 0.0F, -0.3927F));

		PartDefinition left_arm = partdefinition.m_171599_("left_arm",
				CubeListBuilder.m_171558_().m_171514_(18, 62)
						.m_171488_(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(0, 52)
						.m_171488_(-1.0F, -2.0F, -2.5F, 5.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)),
				PartPose.m_171419_(5.0F, 2.0F, 0.0F));

		left_arm.m_171599_("cube_r9",
				CubeListBuilder.m_171558_().m_171514_(42, 11).m_171488_(-3.0F, -1.0F, -3.0F, 6.0F, 2.0F, 6.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(2.0F, -2.0F, 0.0F, 0.0F, 0.0F, 0.3927F));

		// An empty child at (1, 7, 1) exists only on left_arm. right_arm has no counterpart.
		left_arm.m_171599_("leftItem", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(1.0F, 7.0F, 1.0F));

		// Each leg holder sits at x ∓2, y 12. Its child moves 8.083 down and turns by π, so a box
		// starting at y -8.083 begins at the holder's origin, since 8.083 + -8.083 = 0.
		PartDefinition right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(-2.0F, 12.0F, 0.0F));

		PartDefinition rightyleg = right_leg.m_171599_("rightyleg",
				CubeListBuilder.m_171558_().m_171514_(0, 63)
						.m_171488_(-1.0F, -8.083F, -0.8577F, 2.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(58, 31)
						.m_171488_(-2.0F, 1.917F, -1.8577F, 4.0F, 2.0F, 6.0F, new CubeDeformation(0.0F)).m_171514_(0, 13)
						.m_171488_(0.0F, -0.083F, -5.8577F, 0.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(60, 7)
						.m_171488_(-2.0F, -2.083F, -1.8577F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(36, 51)
						.m_171488_(-2.0F, -4.083F, -1.3577F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)).m_171514_(0, 46)
						.m_171488_(1.0F, -4.083F, -1.3577F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)).m_171514_(42, 46)
						.m_171488_(-1.0F, 0.917F, -2.8577F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 8.083F, -0.1423F, 0.0F, 3.1416F, 0.0F));

		rightyleg.m_171599_("cube_r10",
				CubeListBuilder.m_171558_().m_171514_(60, 44).m_171488_(-1.5F, -1.0F, -2.0F, 3.0F, 2.0F, 3.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 1.7277F, 4.8574F, 0.7854F, 0.0F, 0.0F));

		PartDefinition left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(2.0F, 12.0F, 0.0F));

		// leftyleg lists the same seven boxes as rightyleg, unmirrored, in a different order and
		// with different texture positions. A change to one leg's shape must be made in both
		// lists.
		PartDefinition leftyleg = left_leg.m_171599_("leftyleg",
				CubeListBuilder.m_171558_().m_171514_(56, 23)
						.m_171488_(-2.0F, 1.917F, -1.8577F, 4.0F, 2.0F, 6.0F, new CubeDeformation(0.0F)).m_171514_(59, 59)
						.m_171488_(-2.0F, -2.083F, -1.8577F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(0, 25)
						.m_171488_(-2.0F, -4.083F, -1.3577F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)).m_171514_(0, 9)
						.m_171488_(0.0F, -0.083F, -5.8577F, 0.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)).m_171514_(24, 25)
						.m_171488_(-1.0F, 0.917F, -2.8577F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(0, 41)
						.m_171488_(1.0F, -4.083F, -1.3577F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)).m_171514_(34, 62)
						.m_171488_(-1.0F, -8.083F, -0.8577F, 2.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 8.083F, -0.1423F, 0.0F, 3.1416F, 0.0F));

		// cube_r11 copies cube_r10's pose exactly, a 0.7854 tilt at (0, 1.7277, 4.8574), and
		// differs only in its texture position.
		leftyleg.m_171599_("cube_r11",
				CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-1.5F, -1.0F, -2.0F, 3.0F, 2.0F, 3.0F,
						new CubeDeformation(0.0F)),
				PartPose.m_171423_(0.0F, 1.7277F, 4.8574F, 0.7854F, 0.0F, 0.0F));

		// empty root-level hat part expected by the humanoid model
		partdefinition.m_171599_("hat", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		// Every m_171514_ position above is read against this 128 by 128 texture area, so each
		// box's texture must fit inside it.
		return LayerDefinition.m_171565_(meshdefinition, 128, 128);
	}

	// hide the humanoid hat part before rendering
	@Override
	public void m_7695_(PoseStack pPoseStack, VertexConsumer pBuffer, int pPackedLight, int pPackedOverlay,
			float pRed, float pGreen, float pBlue, float pAlpha) {
		// The flag is cleared on every call rather than once, so any value set on f_102809_
		// elsewhere is overwritten before each draw.
		this.f_102809_.f_104207_ = false;
		super.m_7695_(pPoseStack, pBuffer, pPackedLight, pPackedOverlay, pRed, pGreen, pBlue, pAlpha);
	}

	@Override
	protected Iterable<ModelPart> m_5608_() {
		// A new immutable list of exactly these five fields is built on each call. f_102809_,
		// whose flag the render override clears, is not among them.
		return ImmutableList.of(this.f_102810_, this.f_102811_, this.f_102812_, this.f_102813_, this.f_102814_);
	}
}
