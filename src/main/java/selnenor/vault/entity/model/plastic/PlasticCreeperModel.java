/*
 * Describes the shape and pose of the model for PlasticCreeperEntity. createBodyLayer builds a
 * tree of named parts under six roots (head, body, leg1, leg2, leg3 and leg4), hangs outline and
 * decoration parts below them, and returns the result as a LayerDefinition. The constructor takes
 * the six roots out of the ModelPart it receives using the same names, so the strings in both
 * places have to agree. m_6973_ writes head and leg fields from the animation arguments. m_7695_
 * hands the pose stack, vertex consumer, light, overlay and colour values to each root in turn.
 */
package selnenor.vault.entity.model.plastic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.plastic.PlasticCreeperEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Only the six root parts are kept as fields. Every other part created in createBodyLayer is
 * attached under one of them and is never looked up by name again.
 */
public class PlasticCreeperModel extends EntityModel<PlasticCreeperEntity> {
   /**
    * Pairs the resource location the_vault:plastic_creeper with the layer name main. Being public
    * and static, it can be read without an instance of the model.
    */
   public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(new ResourceLocation("the_vault", "plastic_creeper"), "main");
   /**
    * Set once in the constructor and final afterwards. m_6973_ writes to head and the four legs,
    * while body is only passed along in m_7695_.
    */
   private final ModelPart head;
   private final ModelPart body;
   private final ModelPart leg1;
   private final ModelPart leg2;
   private final ModelPart leg3;
   private final ModelPart leg4;

   /**
    * Expects root to hold children named head, body, leg1, leg2, leg3 and leg4, the same six
    * strings createBodyLayer passes to m_171599_ on partdefinition. Renaming a part on one side
    * without the other leaves the two out of step.
    */
   public PlasticCreeperModel(ModelPart root) {
      this.head = root.m_171324_("head");
      this.body = root.m_171324_("body");
      this.leg1 = root.m_171324_("leg1");
      this.leg2 = root.m_171324_("leg2");
      this.leg3 = root.m_171324_("leg3");
      this.leg4 = root.m_171324_("leg4");
   }

   public static LayerDefinition createBodyLayer() {
      // meshdefinition is both the target every part below is built into and the object handed to
      // LayerDefinition at the end, so nothing here is kept beyond the returned value.
      MeshDefinition meshdefinition = new MeshDefinition();
      // The variable each later m_171599_ call is made on decides where a part goes. It is
      // partdefinition for the six roots, and a returned PartDefinition such as head, headDecor or
      // bodyOutline for everything nested under them.
      PartDefinition partdefinition = meshdefinition.m_171576_();
      // The head cube uses CubeDeformation 0.06. Every outline and decoration cube nested below
      // head uses a negative deformation between -0.5 and -0.43.
      PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.0F, -23.0F, -7.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.06F)), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
      // Twelve cubes in three groups of four, one group per texture origin (24,0, 36,0 and 45,0).
      // In each group the 9 sits in the same size slot, and the other two start values take every
      // pairing of two choices, e.g. for 24,0: -15.5/-7.5, -15.5/0.5, -23.5/0.5 and -23.5/-7.5.
      // Those choices are 0.5 below the head cube's bounds: start -4 and -4 + 8 = 4 give -4.5 and
      // 3.5.
      head.m_171599_(
         "head_outline",
         CubeListBuilder.m_171558_()
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -15.5F, -7.5F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.43F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -15.5F, 0.5F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.43F))
            .m_171514_(36, 0)
            .m_171488_(-4.5F, -15.5F, -7.5F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.43F))
            .m_171514_(36, 0)
            .m_171488_(3.5F, -15.5F, -7.5F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.43F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -23.5F, 0.5F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.43F))
            .m_171514_(36, 0)
            .m_171488_(3.5F, -23.5F, -7.5F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.43F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -23.5F, -7.5F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.43F))
            .m_171514_(36, 0)
            .m_171488_(-4.5F, -23.5F, -7.5F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.43F))
            .m_171514_(45, 0)
            .m_171488_(-4.5F, -23.5F, 0.5F, 1.0F, 9.0F, 1.0F, new CubeDeformation(-0.43F))
            .m_171514_(45, 0)
            .m_171488_(3.5F, -23.5F, 0.5F, 1.0F, 9.0F, 1.0F, new CubeDeformation(-0.43F))
            .m_171514_(45, 0)
            .m_171488_(3.5F, -23.5F, -7.5F, 1.0F, 9.0F, 1.0F, new CubeDeformation(-0.43F))
            .m_171514_(45, 0)
            .m_171488_(-4.5F, -23.5F, -7.5F, 1.0F, 9.0F, 1.0F, new CubeDeformation(-0.43F)),
         PartPose.m_171419_(0.0F, 0.0F, 0.0F)
      );
      // head_decor and its cube_r children use deformation -0.5, except two cubes at -0.49. Its
      // pose is all zeros, so its five own cubes are written in the same coordinates as the head
      // cube; for instance, the start -25.2669 lies beyond the head cube's -23.
      PartDefinition headDecor = head.m_171599_(
         "head_decor",
         CubeListBuilder.m_171558_()
            .m_171514_(40, 10)
            .m_171488_(-2.5F, -25.2669F, -8.5F, 5.0F, 4.0F, 10.0F, new CubeDeformation(-0.5F))
            .m_171514_(25, 33)
            .m_171488_(-2.5F, -24.2669F, -8.5F, 6.0F, 3.0F, 10.0F, new CubeDeformation(-0.5F))
            .m_171514_(80, 72)
            .m_171488_(-3.5F, -24.2669F, 0.0F, 7.0F, 10.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171514_(8, 44)
            .m_171488_(-3.2202F, -15.5171F, -0.5F, 6.4851F, 2.0F, 2.5F, new CubeDeformation(-0.5F))
            .m_171514_(0, 26)
            .m_171488_(-2.5F, -25.2669F, 0.0F, 5.0F, 4.0F, 2.0F, new CubeDeformation(-0.5F)),
         PartPose.m_171419_(0.0F, 0.0F, 0.0F)
      );
      // cube_r1 to cube_r6 sit at negative first offsets and wrap their first cube in m_171480_
      // ... m_171555_(false). cube_r7 to cube_r12 repeat those poses with the first offset and
      // last angle negated and without the wrapping, e.g. cube_r1's -2.5747 and 2.5744 against
      // cube_r7's 2.5747 and -2.5744. Editing one side alone breaks that pairing.
      headDecor.m_171599_(
         "cube_r1",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 32)
            .m_171480_()
            .m_171488_(-1.5F, -2.0F, 2.5F, 3.0F, 3.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171555_(false)
            .m_171514_(57, 24)
            .m_171488_(-1.5F, -3.0F, -6.0F, 3.0F, 4.0F, 10.0F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(-2.5747F, -23.8079F, -2.5F, 0.0F, 0.0F, 2.5744F)
      );
      // cube_r2 holds four cubes. The last two share the start -2, -2, -5.5 and differ in the
      // second extent (2 against 3), the texture origin (27,59 against 28,59) and the deformation
      // (-0.49 against -0.5).
      headDecor.m_171599_(
         "cube_r2",
         CubeListBuilder.m_171558_()
            .m_171514_(49, 0)
            .m_171480_()
            .m_171488_(-2.0F, -3.0F, 2.5F, 4.0F, 4.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171555_(false)
            .m_171514_(0, 80)
            .m_171488_(1.0F, -2.0F, -5.5F, 2.3624F, 2.0F, 9.5F, new CubeDeformation(-0.5F))
            .m_171514_(27, 59)
            .m_171488_(-2.0F, -2.0F, -5.5F, 4.0F, 2.0F, 9.5F, new CubeDeformation(-0.49F))
            .m_171514_(28, 59)
            .m_171488_(-2.0F, -2.0F, -5.5F, 4.0F, 3.0F, 9.5F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(-4.1376F, -22.1768F, -2.5F, 0.0F, 0.0F, 2.1817F)
      );
      // cube_r3 repeats that arrangement. Two cubes start at -2, -1, -5.5 with second extents 1
      // and 2, origins 61,38 and 62,38, and deformations -0.49 and -0.5.
      headDecor.m_171599_(
         "cube_r3",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 26)
            .m_171480_()
            .m_171488_(-2.0F, -3.0F, 2.5F, 5.0F, 4.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171555_(false)
            .m_171514_(61, 38)
            .m_171488_(-2.0F, -1.0F, -5.5F, 4.0F, 1.0F, 9.5F, new CubeDeformation(-0.49F))
            .m_171514_(62, 38)
            .m_171488_(-2.0F, -1.0F, -5.5F, 4.0F, 2.0F, 9.5F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(-4.9075F, -19.7348F, -2.5F, 0.0F, 0.0F, 1.5708F)
      );
      // cube_r4 and cube_r5 hold the same cubes apart from the second one's texture origin (28,72
      // against 54,72). They differ in pose: offsets -5.3128, -17.5787 against -5.4062, -16.1539,
      // and last angles 2.0508 against 1.2217.
      headDecor.m_171599_(
         "cube_r4",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 32)
            .m_171480_()
            .m_171488_(-1.5F, -2.0F, 2.5F, 3.0F, 3.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171555_(false)
            .m_171514_(28, 72)
            .m_171488_(-1.5F, -1.0F, -5.5F, 3.0F, 2.0F, 9.5F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(-5.3128F, -17.5787F, -2.5F, 0.0F, 0.0F, 2.0508F)
      );
      headDecor.m_171599_(
         "cube_r5",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 32)
            .m_171480_()
            .m_171488_(-1.5F, -2.0F, 2.5F, 3.0F, 3.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171555_(false)
            .m_171514_(54, 72)
            .m_171488_(-1.5F, -1.0F, -5.5F, 3.0F, 2.0F, 9.5F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(-5.4062F, -16.1539F, -2.5F, 0.0F, 0.0F, 1.2217F)
      );
      // cube_r6 and its counterpart cube_r12 are the only decor children posed at z -7.0 rather
      // than -2.5. Their first cube starts at z 7.0 instead of 2.5, so in both cases the sum is 0
      // (-7.0 + 7.0 and -2.5 + 2.5).
      headDecor.m_171599_(
         "cube_r6",
         CubeListBuilder.m_171558_()
            .m_171514_(49, 0)
            .m_171480_()
            .m_171488_(-2.0F, -3.0F, 7.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171555_(false)
            .m_171514_(0, 68)
            .m_171488_(-2.0F, -1.0F, -1.0F, 4.0F, 2.0F, 9.5F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(-3.9534F, -15.0F, -7.0F, 0.0F, 0.0F, 0.3491F)
      );
      // cube_r7 reuses cube_r1's first cube at origin 0,32. Its second cube starts at -2 instead
      // of -3, with a second extent of 3 instead of 4.
      headDecor.m_171599_(
         "cube_r7",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 32)
            .m_171488_(-1.5F, -2.0F, 2.5F, 3.0F, 3.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171514_(56, 59)
            .m_171488_(-1.5F, -2.0F, -6.0F, 3.0F, 3.0F, 10.0F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(2.5747F, -23.8079F, -2.5F, 0.0F, 0.0F, -2.5744F)
      );
      // cube_r8 replaces cube_r2's two stacked cubes with one cube of extents 4, 3, 10 at 34,46.
      // Its narrow cube runs from -3.3624 to -1.0 (-3.3624 + 2.3624), the mirror of cube_r2's
      // range from 1.0 to 3.3624.
      headDecor.m_171599_(
         "cube_r8",
         CubeListBuilder.m_171558_()
            .m_171514_(49, 0)
            .m_171488_(-2.0F, -3.0F, 2.5F, 4.0F, 4.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171514_(70, 12)
            .m_171488_(-3.3624F, -2.0F, -6.0F, 2.3624F, 2.0F, 10.0F, new CubeDeformation(-0.5F))
            .m_171514_(34, 46)
            .m_171488_(-2.0F, -2.0F, -6.0F, 4.0F, 3.0F, 10.0F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(4.1376F, -22.1768F, -2.5F, 0.0F, 0.0F, -2.1817F)
      );
      // cube_r9's first cube spans x -3.0 to 2.0 (start -3, extent 5), the reverse of cube_r3's
      // -2.0 to 3.0.
      headDecor.m_171599_(
         "cube_r9",
         CubeListBuilder.m_171558_()
            .m_171514_(40, 24)
            .m_171488_(-3.0F, -3.0F, 2.5F, 5.0F, 4.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171514_(0, 56)
            .m_171488_(-2.0F, -1.0F, -6.0F, 4.0F, 2.0F, 10.0F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(4.9075F, -19.7348F, -2.5F, 0.0F, 0.0F, -1.5708F)
      );
      // cube_r10 and cube_r11 carry identical cubes and differ only in pose, matching cube_r4 and
      // cube_r5 with the offset and angle negated.
      headDecor.m_171599_(
         "cube_r10",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 32)
            .m_171488_(-1.5F, -2.0F, 2.5F, 3.0F, 3.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171514_(70, 0)
            .m_171488_(-1.5F, -1.0F, -6.0F, 3.0F, 2.0F, 10.0F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(5.3128F, -17.5787F, -2.5F, 0.0F, 0.0F, -2.0508F)
      );
      headDecor.m_171599_(
         "cube_r11",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 32)
            .m_171488_(-1.5F, -2.0F, 2.5F, 3.0F, 3.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171514_(70, 0)
            .m_171488_(-1.5F, -1.0F, -6.0F, 3.0F, 2.0F, 10.0F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(5.4062F, -16.1539F, -2.5F, 0.0F, 0.0F, -1.2217F)
      );
      // cube_r12's long cube starts at z -1.5 with extent 10, while cube_r6's starts at -1.0 with
      // extent 9.5. Both end at 8.5.
      headDecor.m_171599_(
         "cube_r12",
         CubeListBuilder.m_171558_()
            .m_171514_(49, 0)
            .m_171488_(-2.0F, -3.0F, 7.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(-0.5F))
            .m_171514_(0, 56)
            .m_171488_(-2.0F, -1.0F, -1.5F, 4.0F, 2.0F, 10.0F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(3.9534F, -15.0F, -7.0F, 0.0F, 0.0F, -0.3491F)
      );
      // cube_r13 has no negative-side partner among the decor children. Its pivot is near
      // cube_r7's: 3.5747 against 2.5747 on x, -3.0 against -2.5 on z, and the same angle -2.5744.
      headDecor.m_171599_(
         "cube_r13",
         CubeListBuilder.m_171558_().m_171514_(70, 0).m_171488_(-1.5F, -3.0F, -5.5F, 3.0F, 2.0F, 10.0F, new CubeDeformation(-0.5F)),
         PartPose.m_171423_(3.5747F, -23.8079F, -3.0F, 0.0F, 0.0F, -2.5744F)
      );
      // head_decor_detail and its direct children use deformation -0.45. Most of their cubes use
      // texture origins 25,0 to 28,0, with the last two extents at 1. The five cubes here pair up:
      // two at y -25.25 (z -8.5 and 1.0), two at y -14.5 (z 1.0 and -0.5), and one at y -22.1955.
      PartDefinition headDecorDetail = headDecor.m_171599_(
         "head_decor_detail",
         CubeListBuilder.m_171558_()
            .m_171514_(26, 0)
            .m_171488_(-2.5F, -25.25F, -8.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(25, 0)
            .m_171488_(-1.6649F, -22.1955F, -8.5F, 4.3324F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(26, 0)
            .m_171488_(-2.5F, -25.25F, 1.0F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(26, 0)
            .m_171488_(-3.25F, -14.5F, 1.0F, 6.5F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(26, 0)
            .m_171488_(-3.25F, -14.5F, -0.5F, 6.5F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(0.0F, 0.0F, 0.0F)
      );
      // cube_r14 and cube_r15 sit at x -3.65 and 3.65 with last angles 0.3491 and -0.3491. All
      // three of cube_r14's cubes are wrapped in m_171480_ ... m_171555_(false) and cube_r15's are
      // not, the same split as cube_r1 against cube_r7. Their x ranges mirror each other: 0.5 to
      // 1.5 against -1.5 to -0.5.
      headDecorDetail.m_171599_(
         "cube_r14",
         CubeListBuilder.m_171558_()
            .m_171514_(109, 10)
            .m_171480_()
            .m_171488_(0.5F, -1.5F, 0.05F, 1.0F, 1.0F, 1.45F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(102, 3)
            .m_171480_()
            .m_171488_(0.5F, -0.5F, 0.05F, 1.0F, 1.0F, 8.45F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(45, 0)
            .m_171480_()
            .m_171488_(0.5F, -1.5F, 0.0F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-3.65F, -14.4F, -8.0F, 0.0F, 0.0F, 0.3491F)
      );
      headDecorDetail.m_171599_(
         "cube_r15",
         CubeListBuilder.m_171558_()
            .m_171514_(44, 7)
            .m_171488_(-1.5F, -1.5F, -0.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(36, 0)
            .m_171488_(-1.5F, -0.5F, -0.5F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-1.5F, -1.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.65F, -14.4F, -8.0F, 0.0F, 0.0F, -0.3491F)
      );
      // cube_r16 to cube_r20 each hold one cube twice, at z -0.5 and 8.5, pivoting at z -7.5.
      // Their positive-side partners, cube_r29 to cube_r33, use the same x and y with the angle
      // negated, cubes at z -0.5 and -10.0, and a pivot at z 1.5.
      headDecorDetail.m_171599_(
         "cube_r16",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-1.8413F, -0.5F, -0.5F, 3.8413F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-1.8413F, -0.5F, 8.5F, 3.8413F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-4.5206F, -22.5468F, -7.5F, 0.0F, 0.0F, 2.1817F)
      );
      headDecorDetail.m_171599_(
         "cube_r17",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-2.0F, -0.5F, -0.5F, 3.6994F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-2.0F, -0.5F, 8.5F, 3.6994F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-5.4006F, -20.0564F, -7.5F, 0.0F, 0.0F, -1.5708F)
      );
      headDecorDetail.m_171599_(
         "cube_r18",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-0.7194F, -0.5F, -0.5F, 2.7194F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-0.7194F, -0.5F, 8.5F, 2.7194F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-5.5194F, -18.2906F, -7.5F, 0.0F, 0.0F, 2.0508F)
      );
      headDecorDetail.m_171599_(
         "cube_r19",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-1.4056F, -0.5F, -0.5F, 2.9056F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-1.4056F, -0.5F, 8.5F, 2.9056F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-5.9056F, -16.0579F, -7.5F, 0.0F, 0.0F, 1.2217F)
      );
      headDecorDetail.m_171599_(
         "cube_r20",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-2.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-2.0F, -0.5F, 8.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-4.1198F, -14.571F, -7.5F, 0.0F, 0.0F, 0.3491F)
      );
      // cube_r21 to cube_r25 each hold a single cube and pivot at z -7.5. Their partners,
      // cube_r26, cube_r39, cube_r34, cube_r35 and cube_r36 in that order, negate x and the angle
      // and pivot at z -8.0 instead.
      headDecorDetail.m_171599_(
         "cube_r21",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-2.008F, -0.5F, -0.5F, 3.508F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-3.308F, -15.3397F, -7.5F, 0.0F, 0.0F, 0.3491F)
      );
      headDecorDetail.m_171599_(
         "cube_r22",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-0.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-5.1012F, -16.8294F, -7.5F, 0.0F, 0.0F, 1.2217F)
      );
      headDecorDetail.m_171599_(
         "cube_r23",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171480_()
            .m_171488_(-0.5246F, -0.5F, -0.5F, 2.5246F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-4.4053F, -18.211F, -7.5F, 0.0F, 0.0F, 2.0508F)
      );
      headDecorDetail.m_171599_(
         "cube_r24",
         CubeListBuilder.m_171558_()
            .m_171514_(28, 0)
            .m_171480_()
            .m_171488_(-2.0F, -0.5F, -0.5F, 1.8994F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-4.4006F, -19.7564F, -7.5F, 0.0F, 0.0F, -1.5708F)
      );
      headDecorDetail.m_171599_(
         "cube_r25",
         CubeListBuilder.m_171558_()
            .m_171514_(25, 0)
            .m_171480_()
            .m_171488_(-3.0F, -0.5F, -0.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-3.5206F, -20.4468F, -7.5F, 0.0F, 0.0F, 2.1817F)
      );
      // cube_r26 matches cube_r21 at 3.308 against -3.308 with the same y -15.3397. Both cubes
      // have extent 3.508, but this one starts at -1.5 and cube_r21's at -2.008.
      headDecorDetail.m_171599_(
         "cube_r26",
         CubeListBuilder.m_171558_().m_171514_(27, 0).m_171488_(-1.5F, -0.5F, -0.5F, 3.508F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.308F, -15.3397F, -8.0F, 0.0F, 0.0F, -0.3491F)
      );
      // cube_r27 and cube_r28 sit at x -3.3304 and 3.3304, both pivoting at z 1.5. cube_r27 adds a
      // long middle cube, from -9.95 with extent 10.45 ending at 0.5, between its short cubes at z
      // -0.5 and -10.0; cube_r28 has no such cube.
      headDecorDetail.m_171599_(
         "cube_r27",
         CubeListBuilder.m_171558_()
            .m_171514_(28, 0)
            .m_171480_()
            .m_171488_(-2.0F, -0.5F, -0.5F, 2.9696F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(100, 0)
            .m_171480_()
            .m_171488_(-0.0304F, -0.5F, -9.95F, 1.0F, 1.0F, 10.45F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(28, 0)
            .m_171480_()
            .m_171488_(-2.0F, -0.5F, -10.0F, 2.9696F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-3.3304F, -23.925F, 1.5F, 0.0F, 0.0F, 2.5744F)
      );
      // cube_r28's short cubes run from -0.9696 to 2.0 (-0.9696 + 2.9696), the mirror of
      // cube_r27's -2.0 to 0.9696.
      headDecorDetail.m_171599_(
         "cube_r28",
         CubeListBuilder.m_171558_()
            .m_171514_(28, 0)
            .m_171488_(-0.9696F, -0.5F, -0.5F, 2.9696F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(28, 0)
            .m_171488_(-0.9696F, -0.5F, -10.0F, 2.9696F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.3304F, -23.925F, 1.5F, 0.0F, 0.0F, -2.5744F)
      );
      // The positive-side cubes mirror their partners' x ranges. cube_r16 spans -1.8413 to 2.0 and
      // cube_r29 spans -2.0 to 1.8413 with the same extent 3.8413.
      headDecorDetail.m_171599_(
         "cube_r29",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171488_(-2.0F, -0.5F, -0.5F, 3.8413F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(27, 0)
            .m_171488_(-2.0F, -0.5F, -10.0F, 3.8413F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.5206F, -22.5468F, 1.5F, 0.0F, 0.0F, -2.1817F)
      );
      // The same holds here. cube_r17 spans -2.0 to 1.6994 and cube_r30 spans -1.6994 to 2.0.
      // Below, cube_r18's -0.7194 to 2.0 is mirrored by cube_r31's -2.0 to 0.7194.
      headDecorDetail.m_171599_(
         "cube_r30",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171488_(-1.6994F, -0.5F, -0.5F, 3.6994F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(27, 0)
            .m_171488_(-1.6994F, -0.5F, -10.0F, 3.6994F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(5.4006F, -20.0564F, 1.5F, 0.0F, 0.0F, 1.5708F)
      );
      headDecorDetail.m_171599_(
         "cube_r31",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171488_(-2.0F, -0.5F, -0.5F, 2.7194F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(27, 0)
            .m_171488_(-2.0F, -0.5F, -10.0F, 2.7194F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(5.5194F, -18.2906F, 1.5F, 0.0F, 0.0F, -2.0508F)
      );
      headDecorDetail.m_171599_(
         "cube_r32",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171488_(-1.5F, -0.5F, -0.5F, 2.9056F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(27, 0)
            .m_171488_(-1.5F, -0.5F, -10.0F, 2.9056F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(5.9056F, -16.0579F, 1.5F, 0.0F, 0.0F, -1.2217F)
      );
      headDecorDetail.m_171599_(
         "cube_r33",
         CubeListBuilder.m_171558_()
            .m_171514_(27, 0)
            .m_171488_(-2.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(27, 0)
            .m_171488_(-2.0F, -0.5F, -10.0F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.1198F, -14.571F, 1.5F, 0.0F, 0.0F, -0.3491F)
      );
      // cube_r34 spans -2.0 to 0.5246, the mirror of cube_r23's -0.5246 to 2.0. Next, cube_r35's
      // 0.1006 to 2.0 mirrors cube_r24's -2.0 to -0.1006.
      headDecorDetail.m_171599_(
         "cube_r34",
         CubeListBuilder.m_171558_().m_171514_(27, 0).m_171488_(-2.0F, -0.5F, -0.5F, 2.5246F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.4053F, -18.211F, -8.0F, 0.0F, 0.0F, -2.0508F)
      );
      headDecorDetail.m_171599_(
         "cube_r35",
         CubeListBuilder.m_171558_().m_171514_(28, 0).m_171488_(0.1006F, -0.5F, -0.5F, 1.8994F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.4006F, -19.7564F, -8.0F, 0.0F, 0.0F, 1.5708F)
      );
      headDecorDetail.m_171599_(
         "cube_r36",
         CubeListBuilder.m_171558_().m_171514_(27, 0).m_171488_(-2.0F, -0.5F, -0.5F, 3.3619F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.5206F, -20.4468F, -8.0F, 0.0F, 0.0F, -2.1817F)
      );
      // cube_r37 and cube_r38 sit at x -2.5734 and 2.5734, z -8.0, with last angles 2.5744 and
      // -2.5744. cube_r37 has three wrapped cubes, while cube_r38 has one unwrapped cube.
      headDecorDetail.m_171599_(
         "cube_r37",
         CubeListBuilder.m_171558_()
            .m_171514_(45, 0)
            .m_171480_()
            .m_171488_(0.0962F, -0.5F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(44, 7)
            .m_171480_()
            .m_171488_(0.0962F, -0.5F, -0.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(28, 0)
            .m_171480_()
            .m_171488_(-0.9038F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-2.5734F, -21.4595F, -8.0F, 0.0F, 0.0F, 2.5744F)
      );
      headDecorDetail.m_171599_(
         "cube_r38",
         CubeListBuilder.m_171558_().m_171514_(28, 0).m_171488_(-0.9696F, -0.5F, -0.5F, 1.8734F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(2.5734F, -21.4595F, -8.0F, 0.0F, 0.0F, -2.5744F)
      );
      // cube_r39 spans -1.5 to 0.5, the mirror of cube_r22's -0.5 to 1.5.
      headDecorDetail.m_171599_(
         "cube_r39",
         CubeListBuilder.m_171558_().m_171514_(27, 0).m_171488_(-1.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(5.1012F, -16.8294F, -8.0F, 0.0F, 0.0F, -1.2217F)
      );
      // head_decor_detail2 and its children use deformation -0.48. Several children reuse a decor
      // child's pivot exactly: cube_r40 takes cube_r6's -3.9534, -15.0, -7.0 and 0.3491, cube_r43
      // takes cube_r3's, and cube_r44 takes cube_r2's.
      PartDefinition headDecorDetail2 = headDecorDetail.m_171599_(
         "head_decor_detail2",
         CubeListBuilder.m_171558_().m_171514_(93, 26).m_171488_(-2.0496F, -22.6988F, -8.5F, 5.0504F, 1.5169F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171419_(0.0F, 0.0F, 0.0F)
      );
      headDecorDetail2.m_171599_(
         "cube_r40",
         CubeListBuilder.m_171558_()
            .m_171514_(97, 20)
            .m_171480_()
            .m_171488_(-1.5534F, -1.0F, -1.0F, 3.5534F, 1.5F, 2.0F, new CubeDeformation(-0.48F))
            .m_171555_(false),
         PartPose.m_171423_(-3.9534F, -15.0F, -7.0F, 0.0F, 0.0F, 0.3491F)
      );
      headDecorDetail2.m_171599_(
         "cube_r41",
         CubeListBuilder.m_171558_()
            .m_171514_(76, 26)
            .m_171480_()
            .m_171488_(-1.5F, -1.0F, -5.5F, 2.8379F, 1.3922F, 2.0F, new CubeDeformation(-0.48F))
            .m_171555_(false),
         PartPose.m_171423_(-5.3621F, -16.0911F, -2.5F, 0.0F, 0.0F, 1.2217F)
      );
      headDecorDetail2.m_171599_(
         "cube_r42",
         CubeListBuilder.m_171558_()
            .m_171514_(76, 26)
            .m_171480_()
            .m_171488_(-2.0519F, -1.0894F, -0.5F, 2.5872F, 1.5213F, 2.0F, new CubeDeformation(-0.48F))
            .m_171555_(false),
         PartPose.m_171423_(-5.6469F, -17.1304F, -7.5F, 0.0F, 0.0F, 2.0508F)
      );
      headDecorDetail2.m_171599_(
         "cube_r43",
         CubeListBuilder.m_171558_()
            .m_171514_(97, 20)
            .m_171480_()
            .m_171488_(0.0F, -1.0F, -5.5F, 2.0F, 1.5152F, 2.0F, new CubeDeformation(-0.48F))
            .m_171555_(false),
         PartPose.m_171423_(-4.9075F, -19.7348F, -2.5F, 0.0F, 0.0F, 1.5708F)
      );
      headDecorDetail2.m_171599_(
         "cube_r44",
         CubeListBuilder.m_171558_()
            .m_171514_(56, 27)
            .m_171480_()
            .m_171488_(1.0F, -2.0F, -5.5F, 2.3624F, 1.5232F, 2.0F, new CubeDeformation(-0.48F))
            .m_171555_(false)
            .m_171514_(83, 38)
            .m_171480_()
            .m_171488_(-2.0F, -2.0F, -5.5F, 4.0F, 1.5232F, 2.0F, new CubeDeformation(-0.48F))
            .m_171555_(false),
         PartPose.m_171423_(-4.1376F, -22.1768F, -2.5F, 0.0F, 0.0F, 2.1817F)
      );
      // cube_r45 takes cube_r12's x and angle (3.9534, -0.3491) but pivots at z -7.5. Its cube
      // runs from -2.0 to 1.5534, the mirror of cube_r40's -1.5534 to 2.0.
      headDecorDetail2.m_171599_(
         "cube_r45",
         CubeListBuilder.m_171558_().m_171514_(97, 20).m_171488_(-2.0F, -1.0F, -1.0F, 3.5534F, 1.5F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171423_(3.9534F, -15.0F, -7.5F, 0.0F, 0.0F, -0.3491F)
      );
      // cube_r46 and cube_r47 hold the same cube at 97,20 and differ only in pivot x and y:
      // 4.9641, -19.7718 against 4.9075, -19.7348. cube_r47's pivot equals cube_r9's apart from z
      // -3.0.
      headDecorDetail2.m_171599_(
         "cube_r46",
         CubeListBuilder.m_171558_().m_171514_(97, 20).m_171488_(-2.0F, -1.0F, -5.5F, 2.0F, 1.5152F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171423_(4.9641F, -19.7718F, -3.0F, 0.0F, 0.0F, -1.5708F)
      );
      headDecorDetail2.m_171599_(
         "cube_r47",
         CubeListBuilder.m_171558_().m_171514_(97, 20).m_171488_(-2.0F, -1.0F, -5.5F, 2.0F, 1.5152F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171423_(4.9075F, -19.7348F, -3.0F, 0.0F, 0.0F, -1.5708F)
      );
      // cube_r48's narrow cube runs from -3.3624 to -1.0, the mirror of cube_r44's 1.0 to 3.3624.
      headDecorDetail2.m_171599_(
         "cube_r48",
         CubeListBuilder.m_171558_()
            .m_171514_(83, 37)
            .m_171488_(-2.0F, -2.0F, -5.5F, 2.5376F, 1.5232F, 2.0F, new CubeDeformation(-0.48F))
            .m_171514_(56, 27)
            .m_171488_(-3.3624F, -2.0F, -5.5F, 2.3624F, 1.5232F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171423_(4.1376F, -22.1768F, -3.0F, 0.0F, 0.0F, -2.1817F)
      );
      // cube_r49's two cubes overlap between 0.0253 and 1.0253. The first runs from -0.5 to 1.0253
      // (-0.5 + 1.5253) and the second from 0.0253 to 1.5 (0.0253 + 1.4747), so together they
      // cover -0.5 to 1.5.
      headDecorDetail2.m_171599_(
         "cube_r49",
         CubeListBuilder.m_171558_()
            .m_171514_(87, 30)
            .m_171488_(-0.5F, -3.0F, -5.5F, 1.5253F, 1.5921F, 2.0F, new CubeDeformation(-0.48F))
            .m_171514_(87, 30)
            .m_171488_(0.0253F, -3.0F, -5.5F, 1.4747F, 3.9721F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171423_(-2.5747F, -23.8079F, -3.0F, 0.0F, 0.0F, 2.5744F)
      );
      // cube_r50 and cube_r51 mirror cube_r41 and cube_r42. The x ranges are -1.3379 to 1.5
      // against -1.5 to 1.3379, and -0.5353 to 2.0519 against -2.0519 to 0.5353. The pivots are at
      // ±5.3621 and ±5.6469, with z 0.5 further negative on this side.
      headDecorDetail2.m_171599_(
         "cube_r50",
         CubeListBuilder.m_171558_()
            .m_171514_(76, 26)
            .m_171488_(-1.3379F, -1.0F, -5.5F, 2.8379F, 1.3922F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171423_(5.3621F, -16.0911F, -3.0F, 0.0F, 0.0F, -1.2217F)
      );
      headDecorDetail2.m_171599_(
         "cube_r51",
         CubeListBuilder.m_171558_()
            .m_171514_(76, 26)
            .m_171488_(-0.5353F, -1.0894F, -0.5F, 2.5872F, 1.5213F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171423_(5.6469F, -17.1304F, -8.0F, 0.0F, 0.0F, -2.0508F)
      );
      // cube_r52 and cube_r53 hold the same cube and differ only in pivot: 3.5796, -23.8922
      // against 3.5747, -23.8079. cube_r53 uses cube_r7's x, y and angle with z -3.0.
      headDecorDetail2.m_171599_(
         "cube_r52",
         CubeListBuilder.m_171558_().m_171514_(76, 26).m_171488_(-1.5F, -3.0F, -5.5F, 2.0F, 1.4921F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171423_(3.5796F, -23.8922F, -3.0F, 0.0F, 0.0F, -2.5744F)
      );
      headDecorDetail2.m_171599_(
         "cube_r53",
         CubeListBuilder.m_171558_().m_171514_(76, 26).m_171488_(-1.5F, -3.0F, -5.5F, 2.0F, 1.4921F, 2.0F, new CubeDeformation(-0.48F)),
         PartPose.m_171423_(3.5747F, -23.8079F, -3.0F, 0.0F, 0.0F, -2.5744F)
      );
      // body, head and the four legs are all posed at 0, 24, 0 with no angles, so the six roots
      // share one origin and their cube values are relative to the same point. The body cube spans
      // -4 to 4, -10 to -6 and -2 to 2.
      PartDefinition body = partdefinition.m_171599_(
         "body",
         CubeListBuilder.m_171558_().m_171514_(101, 32).m_171488_(-4.0F, -10.0F, -2.0F, 8.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171419_(0.0F, 24.0F, 0.0F)
      );
      // body_r1 and body_r2 share the pivot 4, -10, 2 and differ in first angle (0.5672 against
      // 0.2618). Of the cubes on body, body_r1 and body_r2, only body_r1's uses a non-zero
      // deformation, 0.001.
      body.m_171599_(
         "body_r1",
         CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-8.0F, -7.8611F, -3.0979F, 8.0F, 5.0F, 4.0F, new CubeDeformation(0.001F)),
         PartPose.m_171423_(4.0F, -10.0F, 2.0F, 0.5672F, 0.0F, 0.0F)
      );
      body.m_171599_(
         "body_r2",
         CubeListBuilder.m_171558_().m_171514_(16, 26).m_171488_(-8.0F, -3.0F, -4.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(4.0F, -10.0F, 2.0F, 0.2618F, 0.0F, 0.0F)
      );
      // The first four cubes trace the body cube's base at y -6.5, and the last four are uprights.
      // The two uprights at z -2.5 start at -9.95 with extent 4.45, rather than -10.5 with 5, yet
      // end at the same -5.5 (-9.95 + 4.45 = -10.5 + 5).
      PartDefinition bodyOutline = body.m_171599_(
         "body_outline",
         CubeListBuilder.m_171558_()
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -6.5F, -2.5F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -6.5F, 1.5F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(3.5F, -6.5F, -2.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-4.5F, -6.5F, -2.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-4.5F, -10.5F, 1.5F, 1.0F, 5.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(3.5F, -10.5F, 1.5F, 1.0F, 5.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-4.5F, -9.95F, -2.5F, 1.0F, 4.45F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(3.5F, -9.95F, -2.5F, 1.0F, 4.45F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(0.0F, 0.0F, 0.0F)
      );
      // The rotated outline children share a first angle with body_r1 or body_r2. cube_r54, r55,
      // r56, r60, r61, r62 and r63 use 0.5672, and cube_r57, r58 and r59 use 0.2618. Here the
      // pivot x -8 moves the end uprights at 3.5 and 11.5 to -4.5 and 3.5, the x values of the
      // unrotated bars.
      bodyOutline.m_171599_(
         "cube_r54",
         CubeListBuilder.m_171558_()
            .m_171514_(45, 0)
            .m_171488_(3.5F, -2.5F, -0.5F, 1.0F, 5.322F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 0)
            .m_171488_(3.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 0)
            .m_171488_(6.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 0)
            .m_171488_(8.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 0)
            .m_171488_(10.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 0)
            .m_171488_(7.5F, -1.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 0)
            .m_171488_(4.5F, 0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 0)
            .m_171488_(9.5F, 0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 0)
            .m_171488_(5.5F, 1.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(5.5F, 0.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(6.5F, -0.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(4.5F, -0.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(7.5F, -1.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(8.5F, -1.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(9.5F, -0.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(10.5F, -0.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(11.5F, -2.5F, -0.5F, 1.0F, 5.322F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(-8.0F, -13.264F, -3.749F, 0.5672F, 0.0F, 0.0F)
      );
      // cube_r55 pivots at x 0, so its end uprights already sit at -4.5 and 3.5. The seven cubes
      // between them use texture origins 30,0 and 45,0.
      bodyOutline.m_171599_(
         "cube_r55",
         CubeListBuilder.m_171558_()
            .m_171514_(45, 0)
            .m_171488_(-4.5F, -2.5F, -0.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(30, 0)
            .m_171488_(1.5F, 0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(30, 0)
            .m_171488_(-3.5F, 0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-3.5F, -0.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(2.5F, -0.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-2.5F, 0.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-1.5F, 1.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(1.5F, 0.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(3.5F, -2.5F, -0.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(0.0F, -15.4132F, -0.3754F, 0.5672F, 0.0F, 0.0F)
      );
      // With pivot x -6, this single cube's start of 3.5 lands at -2.5, and its extent of 2 ends
      // it at -0.5.
      bodyOutline.m_171599_(
         "cube_r56",
         CubeListBuilder.m_171558_().m_171514_(30, 0).m_171488_(3.5F, 0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(-6.0F, -14.5698F, 0.1619F, 0.5672F, 0.0F, 0.0F)
      );
      // cube_r57 reuses cube_r54's x layout (pivot -8, end uprights at 3.5 and 11.5) with extents
      // of 3.8094 at the ends and 1.9094 at 6.5 and 9.5.
      bodyOutline.m_171599_(
         "cube_r57",
         CubeListBuilder.m_171558_()
            .m_171514_(45, 0)
            .m_171488_(3.5F, -1.5F, -0.5F, 1.0F, 3.8094F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(6.5F, -1.5F, -0.5F, 1.0F, 1.9094F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(9.5F, -1.5F, -0.5F, 1.0F, 1.9094F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(11.5F, -1.5F, -0.5F, 1.0F, 3.8094F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(-8.0F, -11.8406F, 1.529F, 0.2618F, 0.0F, 0.0F)
      );
      // cube_r58 keeps only the two end uprights, with extent 2.7868, which the -8 pivot places at
      // x -4.5 and 3.5.
      bodyOutline.m_171599_(
         "cube_r58",
         CubeListBuilder.m_171558_()
            .m_171514_(45, 0)
            .m_171488_(3.5F, -1.5F, -0.5F, 1.0F, 2.7868F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(11.5F, -1.5F, -0.5F, 1.0F, 2.7868F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(-8.0F, -10.2632F, -2.2089F, 0.2618F, 0.0F, 0.0F)
      );
      // Pivot x -3 keeps these cubes between -1.5 and 2.5. The start 1.5 lands at -1.5, and the
      // start 3.5 plus extent 2 lands at 2.5.
      bodyOutline.m_171599_(
         "cube_r59",
         CubeListBuilder.m_171558_()
            .m_171514_(44, 8)
            .m_171488_(2.5F, 1.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 6)
            .m_171488_(3.5F, -0.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 6)
            .m_171488_(2.5F, -0.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 8)
            .m_171488_(1.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 8)
            .m_171488_(3.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(-3.0F, -11.9281F, 1.5055F, 0.2618F, 0.0F, 0.0F)
      );
      // Pivot x -2 maps the two columns, at -2.5 and at 4.5 or 5.5, to -4.5 and 2.5 or 3.5. Only
      // the eight cubes in the -2.5 column are wrapped in m_171480_ ... m_171555_(false), the same
      // negative-side pattern the head decor follows.
      bodyOutline.m_171599_(
         "cube_r60",
         CubeListBuilder.m_171558_()
            .m_171514_(43, 8)
            .m_171480_()
            .m_171488_(-2.5F, -3.5F, 1.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(43, 7)
            .m_171480_()
            .m_171488_(-2.5F, -3.5F, 0.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(43, 8)
            .m_171488_(4.5F, -3.5F, 1.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 7)
            .m_171480_()
            .m_171488_(-2.5F, -1.5F, -1.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(43, 7)
            .m_171480_()
            .m_171488_(-2.5F, -2.5F, -2.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(45, 6)
            .m_171480_()
            .m_171488_(-2.5F, -2.5F, -1.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(45, 6)
            .m_171480_()
            .m_171488_(-2.5F, -2.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(43, 7)
            .m_171480_()
            .m_171488_(-2.5F, -2.5F, -0.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(45, 6)
            .m_171480_()
            .m_171488_(-2.5F, -3.5F, 0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(45, 6)
            .m_171488_(5.5F, -2.5F, -1.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(43, 7)
            .m_171488_(5.5F, -2.5F, -2.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(44, 7)
            .m_171488_(5.5F, -1.5F, -1.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 6)
            .m_171488_(5.5F, -2.5F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(43, 7)
            .m_171488_(5.5F, -2.5F, -0.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 6)
            .m_171488_(5.5F, -3.5F, 0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(43, 7)
            .m_171488_(5.5F, -3.5F, 0.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(-2.0F, -11.8452F, -0.4749F, 0.5672F, 0.0F, 0.0F)
      );
      // Pivot x 2 maps the cubes at 1.5 and -6.5 to 3.5 and -4.5. These are the x values of the
      // unrotated 40,4 bars, whose texture origin and extents 1, 1, 5 they share.
      bodyOutline.m_171599_(
         "cube_r61",
         CubeListBuilder.m_171558_()
            .m_171514_(40, 4)
            .m_171488_(1.5F, -3.5F, -2.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-6.5F, -3.5F, -2.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(2.0F, -13.4952F, -1.5249F, 0.5672F, 0.0F, 0.0F)
      );
      // cube_r62 and cube_r63 each hold one cube at 24,0 with extent 9, the size of the unrotated
      // 24,0 bars. Each is centred on x 0 (-4.5 + 9 / 2).
      bodyOutline.m_171599_(
         "cube_r62",
         CubeListBuilder.m_171558_().m_171514_(24, 0).m_171488_(-4.5F, -0.5F, -0.5F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(0.0F, -14.9508F, -4.8236F, 0.5672F, 0.0F, 0.0F)
      );
      bodyOutline.m_171599_(
         "cube_r63",
         CubeListBuilder.m_171558_().m_171514_(24, 0).m_171488_(-4.5F, -0.5F, -0.5F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(0.0F, -17.1F, -1.45F, 0.5672F, 0.0F, 0.0F)
      );
      // Each leg cube has extents 4, 6, 4 at texture origin 0,16. leg1 spans x -4 to 0 and z 2 to
      // 6, leg2 x 0 to 4 and z 2 to 6, leg3 x -4 to 0 and z -6 to -2, and leg4 x 0 to 4 and z -6
      // to -2. leg1 and leg4, like leg2 and leg3, sit at opposite corners.
      PartDefinition leg1 = partdefinition.m_171599_(
         "leg1",
         CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-4.0F, -6.0F, 2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171419_(0.0F, 24.0F, 0.0F)
      );
      // Thirteen bars: one per edge of the leg cube, placed 0.5 below its bounds as for the head,
      // plus an extra 5-long bar at y -2.5, z 1.5. The other leg outlines use this layout shifted
      // by +4 on x for leg2, -8 on z for leg3, and both for leg4.
      leg1.m_171599_(
         "leg1_outline",
         CubeListBuilder.m_171558_()
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -0.5F, 1.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-4.5F, -6.5F, 5.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -6.5F, 1.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -2.5F, 1.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -6.5F, 5.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -0.5F, 5.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-0.5F, -6.5F, 1.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-0.5F, -0.5F, 1.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-4.5F, -6.5F, 1.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-4.5F, -0.5F, 1.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-4.5F, -6.5F, 1.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-0.5F, -6.5F, 1.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-0.5F, -6.5F, 5.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(0.0F, 0.0F, 0.0F)
      );
      PartDefinition leg2 = partdefinition.m_171599_(
         "leg2",
         CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(0.0F, -6.0F, 2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171419_(0.0F, 24.0F, 0.0F)
      );
      // The extra bar here sits at x -0.5, y -2.5, z 1.5, leg1's extra bar moved 4 along x.
      leg2.m_171599_(
         "leg2_outline",
         CubeListBuilder.m_171558_()
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -0.5F, 1.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-0.5F, -6.5F, 5.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -6.5F, 1.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -2.5F, 1.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -6.5F, 5.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -0.5F, 5.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(3.5F, -6.5F, 1.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(3.5F, -0.5F, 1.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-0.5F, -6.5F, 1.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-0.5F, -0.5F, 1.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-0.5F, -6.5F, 1.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(3.5F, -6.5F, 1.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(3.5F, -6.5F, 5.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(0.0F, 0.0F, 0.0F)
      );
      PartDefinition leg3 = partdefinition.m_171599_(
         "leg3",
         CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-4.0F, -6.0F, -6.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171419_(0.0F, 24.0F, 0.0F)
      );
      // The extra bar here sits at x -4.5, y -2.5, z -6.5, leg1's extra bar moved 8 along negative
      // z.
      leg3.m_171599_(
         "leg3_outline",
         CubeListBuilder.m_171558_()
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -0.5F, -6.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-4.5F, -6.5F, -2.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -6.5F, -6.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -2.5F, -6.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -6.5F, -2.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-4.5F, -0.5F, -2.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-0.5F, -6.5F, -6.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-0.5F, -0.5F, -6.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-4.5F, -6.5F, -6.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-4.5F, -0.5F, -6.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-4.5F, -6.5F, -6.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-0.5F, -6.5F, -6.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-0.5F, -6.5F, -2.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(0.0F, 0.0F, 0.0F)
      );
      PartDefinition leg4 = partdefinition.m_171599_(
         "leg4",
         CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(0.0F, -6.0F, -6.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171419_(0.0F, 24.0F, 0.0F)
      );
      // The extra bar here sits at x -0.5, y -2.5, z -6.5, combining the leg2 and leg3 shifts.
      leg4.m_171599_(
         "leg4_outline",
         CubeListBuilder.m_171558_()
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -0.5F, -6.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-0.5F, -6.5F, -2.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -6.5F, -6.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -2.5F, -6.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -6.5F, -2.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(24, 0)
            .m_171488_(-0.5F, -0.5F, -2.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(3.5F, -6.5F, -6.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(3.5F, -0.5F, -6.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-0.5F, -6.5F, -6.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(40, 4)
            .m_171488_(-0.5F, -0.5F, -6.5F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(-0.5F, -6.5F, -6.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(3.5F, -6.5F, -6.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(45, 0)
            .m_171488_(3.5F, -6.5F, -2.5F, 1.0F, 7.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(0.0F, 0.0F, 0.0F)
      );
      // Both 128s are larger than every texture-origin number used above. The largest values are
      // 109 (cube_r14's first cube) and 80 (cube_r2's 0,80 and the 80,72 origin).
      return LayerDefinition.m_171565_(meshdefinition, 128, 128);
   }

   /**
    * Recomputes the head and leg fields from the arguments on every call, overwriting what the
    * previous call wrote. In this method, body and every nested part keep the pose given in
    * createBodyLayer.
    */
   @Override
   public void m_6973_(
      PlasticCreeperEntity entity,
      float limbSwing,
      float limbSwingAmount,
      float ageInTicks,
      float netHeadYaw,
      float headPitch
   ) {
      // Multiplying by PI / 180 converts degrees to radians. A netHeadYaw of 45 gives about
      // 0.7854.
      this.head.f_104204_ = netHeadYaw * (float) (Math.PI / 180.0);
      // headPitch goes through the same conversion into a second head field, so -30 gives about
      // -0.5236.
      this.head.f_104203_ = headPitch * (float) (Math.PI / 180.0);
      // Each leg value is m_14089_ of limbSwing * 0.6662, times 1.4 and times limbSwingAmount. It
      // therefore grows in proportion to limbSwingAmount, and for any finite m_14089_ result a
      // limbSwingAmount of 0 gives 0 for all four legs.
      this.leg1.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
      // leg2 and leg3 add PI to the argument and leg1 and leg4 do not, so each opposite-corner
      // pair from createBodyLayer shares one value. With limbSwing 0 and limbSwingAmount 1, leg1
      // and leg4 get 1.4 * m_14089_(0), while leg2 and leg3 get 1.4 * m_14089_(PI).
      this.leg2.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
      this.leg3.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
      this.leg4.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
   }

   /**
    * Passes its arguments unchanged to each root's m_104306_ in the fixed order head, body, leg1
    * to leg4. Nested parts are reached only through their root, so a new root in createBodyLayer
    * also needs a field, a constructor lookup and a call here.
    */
   @Override
   public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
      this.head.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.body.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.leg1.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.leg2.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.leg3.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.leg4.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
   }
}
