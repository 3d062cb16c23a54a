/*
 * Defines the geometry of a humanoid-shaped model for PlasticTankEntity and poses it each frame.
 * createBodyLayer builds a tree with six named roots (head, body, left_arm, right_arm, left_leg,
 * right_leg). Each root holds solid cubes, angled child cubes and a frame of thin outline bars
 * that follows those cubes' edges. The constructor takes a root part whose children carry those
 * same six names and keeps them in fields. m_6973_ writes look angles, a walking swing and an
 * optional right-arm attack swing into the fields, and m_7695_ then draws the six roots with the
 * caller's buffer, light and colour.
 */
package selnenor.vault.entity.model.plastic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.entity.entity.plastic.PlasticTankEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Only the six root parts are held, because every child cube built in createBodyLayer hangs under
 * one of them and turns with it when that root is rotated. The entity argument that the type
 * parameter brings into m_6973_ is never read, so every instance of this model animates from the
 * numeric arguments alone.
 */
public class PlasticTankModel extends EntityModel<PlasticTankEntity> {
   /**
    * Gets yaw and pitch from the look angles in m_6973_; the head's side pieces and its whole
    * outline frame sit under it and turn together.
    */
   private final ModelPart head;
   /**
    * Never written in m_6973_, so the body keeps the pose it was built with while the limbs and
    * head move around it.
    */
   private final ModelPart body;
   /**
    * Gets only the walking swing; its f_104204_ and f_104205_ are zeroed every frame.
    */
   private final ModelPart left_arm;
   /**
    * Gets the walking swing plus the attack swing, which is added on top after the walking value
    * is set.
    */
   private final ModelPart right_arm;
   /**
    * Swings with the left-arm phase, half a cycle away from the right leg.
    */
   private final ModelPart left_leg;
   private final ModelPart right_leg;

   /**
    * Each lookup string has to match one of the six root names given in createBodyLayer exactly.
    * Nested names such as cube_r1 or outline are not looked up here; they stay inside their parent
    * roots and are drawn and rotated through them.
    */
   public PlasticTankModel(ModelPart root) {
      this.head = root.m_171324_("head");
      this.body = root.m_171324_("body");
      this.left_arm = root.m_171324_("left_arm");
      this.right_arm = root.m_171324_("right_arm");
      this.left_leg = root.m_171324_("left_leg");
      this.right_leg = root.m_171324_("right_leg");
   }

   /**
    * The mesh is built as a tree: calls on partdefinition add the six roots, and calls on a
    * returned definition nest children under it, so a child's pose offsets count from its parent's
    * pivot. Solid cubes use deformation 0, or 0.2 and -0.2 on a few, while every outline bar uses
    * -0.45. That trims 0.45 from each face, so a 1-unit bar renders 0.1 thick and a 9-long bar 8.1
    * long. The returned layer is pure static data built from literals and holds no entity state.
    * The two 128 values at the end are passed alongside the mesh.
    */
   public static LayerDefinition createBodyLayer() {
      MeshDefinition meshdefinition = new MeshDefinition();
      PartDefinition partdefinition = meshdefinition.m_171576_();
      // The head pivot is (0, 1.75, -0.5), and its 8×8×8 cubes run from y -9.6 to -1.6 above it.
      // The second cube repeats the same box with deformation 0.25 and m_171514_(0, 16), so it
      // wraps the first one 0.25 out on every face as an outer shell.
      PartDefinition head = partdefinition.m_171599_(
         "head",
         CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.0F, -9.6F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.0F)).m_171514_(0, 16).m_171488_(-4.0F, -9.6F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.25F)),
         PartPose.m_171419_(0.0F, 1.75F, -0.5F)
      );
      // cube_r1 and cube_r2 are a mirrored pair. r1 spans x -1.1012 to 2.8988 and r2 spans -2.8988
      // to 1.1012, and r2's second and third rotation values are r1's negated. A change to one
      // side therefore needs the same change, with the signs flipped, on the other.
      head.m_171599_(
         "cube_r1",
         CubeListBuilder.m_171558_().m_171514_(0, 53).m_171488_(-1.1012F, -3.5074F, -1.7064F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(0.0F, 0.4897F, 0.0F, 0.1231F, 0.0447F, -0.3463F)
      );
      head.m_171599_(
         "cube_r2",
         CubeListBuilder.m_171558_().m_171514_(40, 44).m_171488_(-2.8988F, -3.5074F, -1.7064F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(0.0F, 0.4897F, 0.0F, 0.1231F, -0.0447F, 0.3463F)
      );
      // The outline frame is offset by (-4.5, -0.75, -4.5) from the head pivot. A bar placed from
      // x 0 to 1 is trimmed to 0.45 to 0.55 and then shifted to -4.05 to -3.95, which puts it on
      // the head box's face at -4. Bars on the near side at x 0 or -0.25 have copies on the far
      // side at 8 or 8.25. Only the far-side copies along x 8.25 are wrapped between m_171480_()
      // and m_171555_(false), so a new bar added on one side needs its counterpart on the other.
      PartDefinition outline = head.m_171599_(
         "outline",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171488_(0.0F, -9.35F, 0.0F, 1.0F, 9.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(8.0F, -9.35F, 0.0F, 1.0F, 9.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(8.0F, -9.35F, 8.0F, 1.0F, 9.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.0F, -9.35F, 8.0F, 1.0F, 9.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(78, 5)
            .m_171488_(8.0F, -1.35F, 0.0F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.45F))
            .m_171514_(78, 5)
            .m_171488_(0.0F, -1.35F, 0.0F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.45F))
            .m_171514_(78, 5)
            .m_171488_(8.0F, -9.35F, 0.0F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.45F))
            .m_171514_(78, 5)
            .m_171488_(0.0F, -9.35F, 0.0F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(0.0F, -9.35F, 8.0F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(0.0F, -9.35F, 0.0F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(0.0F, -1.35F, 0.0F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -9.6F, -0.25F, 9.5F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(2.9F, -8.5F, -0.25F, 3.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(2.9F, -8.5F, -0.25F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 13)
            .m_171488_(0.9F, -7.45F, -0.25F, 3.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 13)
            .m_171488_(0.8F, -7.45F, -0.25F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.2F, -6.4F, -0.25F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(82, 12)
            .m_171488_(-0.25F, -6.4F, -0.25F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -9.6F, -0.25F, 1.0F, 4.2F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171480_()
            .m_171488_(8.25F, -9.6F, -0.25F, 1.0F, 4.2F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(82, 12)
            .m_171488_(-0.25F, -6.4F, 1.85F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(82, 12)
            .m_171488_(-0.25F, -5.3F, 2.95F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(82, 12)
            .m_171488_(-0.25F, -5.3F, 5.15F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(82, 12)
            .m_171488_(-0.25F, -4.3F, 3.95F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 11)
            .m_171488_(-0.25F, -4.3F, 6.15F, 1.0F, 1.0F, 3.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -7.4F, 0.8F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(82, 12)
            .m_171488_(-0.25F, -7.5F, 0.8F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -7.5F, 1.85F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -6.4F, 2.95F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -5.3F, 3.95F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -5.3F, 5.05F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -5.3F, 6.15F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 11)
            .m_171480_()
            .m_171488_(8.25F, -4.3F, 6.15F, 1.0F, 1.0F, 3.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(83, 13)
            .m_171480_()
            .m_171488_(8.25F, -5.3F, 6.15F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(82, 12)
            .m_171480_()
            .m_171488_(8.25F, -5.3F, 5.15F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(83, 13)
            .m_171480_()
            .m_171488_(8.25F, -5.3F, 5.05F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(82, 12)
            .m_171480_()
            .m_171488_(8.25F, -4.3F, 3.95F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(83, 13)
            .m_171480_()
            .m_171488_(8.25F, -5.3F, 3.95F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(82, 12)
            .m_171480_()
            .m_171488_(8.25F, -5.3F, 2.95F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(83, 13)
            .m_171480_()
            .m_171488_(8.25F, -6.4F, 2.95F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(82, 12)
            .m_171480_()
            .m_171488_(8.25F, -6.4F, 1.85F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(83, 13)
            .m_171480_()
            .m_171488_(8.25F, -7.5F, 1.85F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(82, 12)
            .m_171480_()
            .m_171488_(8.25F, -7.5F, 0.8F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(83, 13)
            .m_171480_()
            .m_171488_(8.25F, -7.4F, 0.8F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(82, 12)
            .m_171480_()
            .m_171488_(8.25F, -6.4F, -0.25F, 1.0F, 1.0F, 2.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(83, 13)
            .m_171480_()
            .m_171488_(7.2F, -6.4F, -0.25F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 13)
            .m_171480_()
            .m_171488_(7.2F, -7.45F, -0.25F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 13)
            .m_171480_()
            .m_171488_(5.1F, -7.45F, -0.25F, 3.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(5.1F, -8.5F, -0.25F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(3.1F, -8.5F, -0.25F, 3.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -9.6F, 8.25F, 9.5F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-0.25F, -4.3F, 8.25F, 9.5F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-0.25F, -9.6F, 8.25F, 1.0F, 6.3F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(8.25F, -9.6F, 8.25F, 1.0F, 6.3F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(0.0F, -1.35F, 8.0F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(78, 5)
            .m_171488_(0.0F, -1.35F, 0.0F, 1.0F, 1.0F, 9.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(-4.5F, -0.75F, -4.5F)
      );
      // cube_r3 to cube_r6 put thin edges on the head's side pieces. r3 and r4 repeat cube_r1's
      // rotation (0.1231, 0.0447, -0.3463), and r5 and r6 repeat cube_r2's sign-flipped one, at z
      // 8 and z 4. Their pivots count from the outline offset, not from the head pivot, so moving
      // the outline part moves them as well.
      outline.m_171599_(
         "cube_r3",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 7)
            .m_171480_()
            .m_171488_(1.8988F, -4.5074F, -1.7065F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(5.1F, 1.0397F, 8.0F, 0.1231F, 0.0447F, -0.3463F)
      );
      // Same bar as cube_r3 but at z 4 and y 1.5397, half a unit lower; r6 below matches it on the
      // other side.
      outline.m_171599_(
         "cube_r4",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 7)
            .m_171480_()
            .m_171488_(1.8988F, -4.5074F, -1.7064F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(5.15F, 1.5397F, 4.0F, 0.1231F, 0.0447F, -0.3463F)
      );
      // Mirror of cube_r3: pivot x 3.9 against 5.1, both 0.6 from the frame centre at 4.5, with
      // the box corner and the last two rotation values negated.
      outline.m_171599_(
         "cube_r5",
         CubeListBuilder.m_171558_().m_171514_(84, 7).m_171488_(-2.8988F, -4.5074F, -1.7065F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.9F, 1.0397F, 8.0F, 0.1231F, -0.0447F, 0.3463F)
      );
      outline.m_171599_(
         "cube_r6",
         CubeListBuilder.m_171558_().m_171514_(84, 7).m_171488_(-2.8988F, -4.5074F, -1.7064F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.85F, 1.5397F, 4.0F, 0.1231F, -0.0447F, 0.3463F)
      );
      // cube_r7 is turned 1.5708, which is π/2 to four places, about its second axis, so its two
      // 9.5-long bars, written along x, come to run along z. Its pivot x and z of 4.5 cancel the
      // outline's -4.5 offset, which centres it on the head's axis; its y of -8.75 plus the
      // outline's -0.75 puts it at -9.5 on the head.
      outline.m_171599_(
         "cube_r7",
         CubeListBuilder.m_171558_()
            .m_171514_(83, 13)
            .m_171488_(-4.75F, -0.85F, -4.75F, 9.5F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 13)
            .m_171488_(-4.75F, -0.85F, 3.75F, 9.5F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.5F, -8.75F, 4.5F, 0.0F, 1.5708F, 0.0F)
      );
      // The body pivot is at y 7.0, 5.25 below the head pivot. Its two root boxes stack without
      // overlap: the 8×3×4 box spans y 1.6 to 4.6 and the 9×3×5 box spans 4.6 to 7.6, meeting at
      // 4.6.
      PartDefinition body = partdefinition.m_171599_(
         "body",
         CubeListBuilder.m_171558_().m_171514_(32, 9).m_171488_(-4.5F, 4.6F, -2.25F, 9.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)).m_171514_(32, 17).m_171488_(-4.0F, 1.6F, -1.75F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171419_(0.0F, 7.0F, 0.0F)
      );
      // cube_r8 and cube_r9 mirror each other: r8 spans x -2.8988 to 0.1012 and r9 spans -0.1013
      // to 2.8987. They share a pivot, and r9's last two rotation values are r8's negated.
      body.m_171599_(
         "cube_r8",
         CubeListBuilder.m_171558_().m_171514_(60, 8).m_171488_(-2.8988F, 1.8702F, -1.1778F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(0.0F, -1.0393F, -1.3222F, 0.0435F, -0.0038F, 0.0872F)
      );
      body.m_171599_(
         "cube_r9",
         CubeListBuilder.m_171558_().m_171514_(60, 10).m_171488_(-0.1013F, 1.8702F, -1.1778F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(0.0F, -1.0393F, -1.3222F, 0.0435F, 0.0038F, -0.0872F)
      );
      // cube_r10 to cube_r13 are four 3×1×1 bars at x ±1.6, y 2.6 and 3.9, and z -1.5. At each
      // height the left and right bar tilt by 0.0873 about the third axis with opposite signs,
      // giving two symmetric rows.
      body.m_171599_(
         "cube_r10",
         CubeListBuilder.m_171558_().m_171514_(32, 58).m_171488_(-1.5F, -0.5F, -0.5F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(-1.6F, 2.6F, -1.5F, 0.0F, 0.0F, 0.0873F)
      );
      body.m_171599_(
         "cube_r11",
         CubeListBuilder.m_171558_().m_171514_(60, 6).m_171488_(-1.5F, -0.5F, -0.5F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(1.6F, 2.6F, -1.5F, 0.0F, 0.0F, -0.0873F)
      );
      body.m_171599_(
         "cube_r12",
         CubeListBuilder.m_171558_().m_171514_(32, 56).m_171488_(-1.5F, -0.5F, -0.5F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(1.6F, 3.9F, -1.5F, 0.0F, 0.0F, -0.0873F)
      );
      body.m_171599_(
         "cube_r13",
         CubeListBuilder.m_171558_().m_171514_(32, 54).m_171488_(-1.5F, -0.5F, -0.5F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(-1.6F, 3.9F, -1.5F, 0.0F, 0.0F, 0.0873F)
      );
      // cube_r8, r9, r14, r15, r16 and r17 all share the pivot (0, -1.0393, -1.3222). Changing
      // that pivot on one of them alone would pull it away from the rest of the torso. r14 is
      // tilted 0.0436 and r17 0.1309 about the first axis, so the two blocks lean by different
      // amounts.
      body.m_171599_(
         "cube_r14",
         CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4.5F, -1.1107F, -0.9278F, 9.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(0.0F, -1.0393F, -1.3222F, 0.0436F, 0.0F, 0.0F)
      );
      // Deformation -0.2 trims this 5×5×1 panel to 4.6×4.6×0.6. It spans x 0.5893 to 5.5893, and
      // cube_r16 spans -5.5892 to -0.5892 with its last two rotation values sign-flipped.
      body.m_171599_(
         "cube_r15",
         CubeListBuilder.m_171558_().m_171514_(60, 0).m_171488_(0.5893F, -4.4788F, -1.8935F, 5.0F, 5.0F, 1.0F, new CubeDeformation(-0.2F)),
         PartPose.m_171423_(0.0F, -1.0393F, -1.3222F, 0.1308F, 0.0057F, -0.0433F)
      );
      body.m_171599_(
         "cube_r16",
         CubeListBuilder.m_171558_().m_171514_(56, 17).m_171488_(-5.5892F, -4.4788F, -1.8935F, 5.0F, 5.0F, 1.0F, new CubeDeformation(-0.2F)),
         PartPose.m_171423_(0.0F, -1.0393F, -1.3222F, 0.1308F, -0.0057F, 0.0433F)
      );
      // At 11 wide, spanning x -5.5 to 5.5, this block is the widest in the body, 2 wider than the
      // 9-wide cube_r14.
      body.m_171599_(
         "cube_r17",
         CubeListBuilder.m_171558_().m_171514_(0, 32).m_171488_(-5.5F, -4.6116F, -1.4435F, 11.0F, 5.0F, 6.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(0.0F, -1.0393F, -1.3222F, 0.1309F, 0.0F, 0.0F)
      );
      // outline2 is offset by (-4.5, -6, -7) from the body pivot. The bars at y 10.1 and 13.1 are
      // trimmed to 10.55–10.65 and 13.55–13.65 and then shifted by -6 to 4.55–4.65 and 7.55–7.65.
      // That puts them on the top and bottom faces of the lower body box, 4.6 to 7.6. Its bars at
      // x -0.5 and 8.5 map to -5 and 4, around that 9-wide box.
      PartDefinition outline2 = body.m_171599_(
         "outline2",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171488_(-0.5F, 10.1F, 4.25F, 1.0F, 4.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.0F, 7.1F, 4.75F, 1.0F, 4.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(8.0F, 7.1F, 4.75F, 1.0F, 4.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(8.0F, 7.1F, 8.75F, 1.0F, 4.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.0F, 7.1F, 8.75F, 1.0F, 4.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(80, 1)
            .m_171488_(0.0F, 10.1F, 4.75F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(80, 1)
            .m_171488_(8.0F, 10.1F, 4.75F, 1.0F, 1.0F, 5.0F, new CubeDeformation(-0.45F))
            .m_171514_(76, 5)
            .m_171488_(0.0F, 10.1F, 4.75F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(76, 5)
            .m_171488_(0.0F, 10.1F, 8.75F, 9.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(8.5F, 10.1F, 4.25F, 1.0F, 4.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(8.5F, 10.1F, 9.25F, 1.0F, 4.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-0.5F, 10.1F, 9.25F, 1.0F, 4.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(79, 0)
            .m_171488_(8.5F, 10.1F, 4.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(79, 0)
            .m_171488_(-0.5F, 10.1F, 4.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(79, 0)
            .m_171488_(8.5F, 13.1F, 4.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(79, 0)
            .m_171488_(-0.5F, 13.1F, 4.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-0.5F, 13.1F, 9.25F, 10.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-0.5F, 10.1F, 9.25F, 10.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-0.5F, 10.1F, 4.25F, 10.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-0.5F, 13.1F, 4.25F, 10.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(-4.5F, -6.0F, -7.0F)
      );
      // cube_r18 is tilted 0.1309 about the first axis, the same as cube_r17, so its 12-long bar
      // and two 7-long side bars follow that slanted block's edges. cube_r30 and cube_r31 use the
      // same tilt.
      outline2.m_171599_(
         "cube_r18",
         CubeListBuilder.m_171558_()
            .m_171514_(78, 13)
            .m_171488_(-4.5F, -0.5F, -0.5F, 12.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 7)
            .m_171488_(6.5F, -0.5F, -6.5F, 1.0F, 1.0F, 7.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 7)
            .m_171488_(-4.5F, -0.5F, -6.5F, 1.0F, 1.0F, 7.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.0F, 4.7999F, 10.2504F, 0.1309F, 0.0F, 0.0F)
      );
      // cube_r19 is tilted 0.0436, the value cube_r14 uses, so these eight bars frame that block
      // rather than cube_r17. Its pivot x of 4.5 cancels the frame's -4.5 offset and centres the
      // bars on the body.
      outline2.m_171599_(
         "cube_r19",
         CubeListBuilder.m_171558_()
            .m_171514_(79, 0)
            .m_171488_(4.0F, 1.5F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-5.0F, 1.5F, 2.0F, 10.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(4.0F, -2.5F, 2.0F, 1.0F, 5.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-5.0F, -2.5F, 2.0F, 1.0F, 5.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(79, 5)
            .m_171488_(-5.0F, 1.5F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(4.0F, -2.5F, -3.0F, 1.0F, 5.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-5.0F, -2.5F, -3.0F, 1.0F, 5.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-5.0F, 1.5F, -3.0F, 10.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.5F, 5.8F, 7.3F, 0.0436F, 0.0F, 0.0F)
      );
      // cube_r20 to cube_r25 come in left/right pairs at y 10.4731, 9.1731 and 7.8231. Each pair
      // has pivot x 4.4007 and 4.5993, which are 4.5 ∓ 0.0993 and so sit just either side of the
      // body centre once the frame offset applies. The rotation values are sign-flipped between
      // the two members, and the last pair adds a 0.0435 first-axis tilt, close to cube_r8 and
      // cube_r9.
      outline2.m_171599_(
         "cube_r20",
         CubeListBuilder.m_171558_()
            .m_171514_(86, 5)
            .m_171488_(-3.55F, -0.45F, -0.55F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(89, 5)
            .m_171488_(-0.55F, -1.45F, -0.55F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.4007F, 10.4731F, 5.0761F, 0.0F, -0.0038F, 0.0872F)
      );
      // Right-hand member of the pair: its box starts at -0.45 instead of -3.55, so the 4-long bar
      // extends the other way from the pivot. Both of its boxes are the wrapped kind.
      outline2.m_171599_(
         "cube_r21",
         CubeListBuilder.m_171558_()
            .m_171514_(86, 5)
            .m_171480_()
            .m_171488_(-0.45F, -0.45F, -0.55F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(89, 5)
            .m_171480_()
            .m_171488_(-0.45F, -1.45F, -0.55F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(4.5993F, 10.4731F, 5.0761F, 0.0F, 0.0038F, -0.0872F)
      );
      outline2.m_171599_(
         "cube_r22",
         CubeListBuilder.m_171558_()
            .m_171514_(86, 5)
            .m_171488_(-3.55F, -0.45F, -0.55F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(89, 5)
            .m_171488_(-0.55F, -1.45F, -0.55F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.4007F, 9.1731F, 5.0761F, 0.0F, -0.0038F, 0.0872F)
      );
      outline2.m_171599_(
         "cube_r23",
         CubeListBuilder.m_171558_()
            .m_171514_(86, 5)
            .m_171480_()
            .m_171488_(-0.45F, -0.45F, -0.55F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(89, 5)
            .m_171480_()
            .m_171488_(-0.45F, -1.45F, -0.55F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(4.5993F, 9.1731F, 5.0761F, 0.0F, 0.0038F, -0.0872F)
      );
      outline2.m_171599_(
         "cube_r24",
         CubeListBuilder.m_171558_()
            .m_171514_(86, 5)
            .m_171480_()
            .m_171488_(-0.45F, -0.45F, -0.55F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(89, 5)
            .m_171480_()
            .m_171488_(-0.45F, -1.45F, -0.55F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(4.5993F, 7.8231F, 4.6761F, 0.0435F, 0.0038F, -0.0872F)
      );
      outline2.m_171599_(
         "cube_r25",
         CubeListBuilder.m_171558_()
            .m_171514_(89, 5)
            .m_171488_(-0.55F, -1.45F, -0.55F, 1.0F, 2.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 5)
            .m_171488_(-3.55F, -0.45F, -0.55F, 4.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.4007F, 7.8231F, 4.6761F, 0.0435F, -0.0038F, 0.0872F)
      );
      // cube_r26 to cube_r29 use cube_r15 and cube_r16's rotation (0.1308, ±0.0057, ∓0.0433), so
      // they trace those two angled panels. Their pivots are symmetric about 4.5: 5.3025 and
      // 3.6975 are each 0.8025 from it, and 5.2025 and 3.7975 are each 0.7025 from it.
      outline2.m_171599_(
         "cube_r26",
         CubeListBuilder.m_171558_()
            .m_171514_(78, 13)
            .m_171480_()
            .m_171488_(-0.45F, -0.45F, -0.55F, 5.5025F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(5.3025F, 5.4658F, 4.0862F, 0.1308F, 0.0057F, -0.0433F)
      );
      outline2.m_171599_(
         "cube_r27",
         CubeListBuilder.m_171558_()
            .m_171514_(82, 13)
            .m_171480_()
            .m_171488_(-0.45F, -5.0842F, -0.55F, 1.0F, 5.6342F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(5.2025F, 5.4658F, 4.0862F, 0.1308F, 0.0057F, -0.0433F)
      );
      outline2.m_171599_(
         "cube_r28",
         CubeListBuilder.m_171558_().m_171514_(82, 13).m_171488_(-0.55F, -5.0842F, -0.55F, 1.0F, 5.6342F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.7975F, 5.4658F, 4.0862F, 0.1308F, -0.0057F, 0.0433F)
      );
      outline2.m_171599_(
         "cube_r29",
         CubeListBuilder.m_171558_().m_171514_(78, 13).m_171488_(-5.0525F, -0.45F, -0.55F, 5.5025F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.6975F, 5.4658F, 4.0862F, 0.1308F, -0.0057F, 0.0433F)
      );
      // A single 12-long bar at cube_r17's 0.1309 tilt. At 4.5 below its start it lands centred on
      // the body once the frame's -4.5 is added.
      outline2.m_171599_(
         "cube_r30",
         CubeListBuilder.m_171558_().m_171514_(78, 13).m_171488_(-4.5F, -0.5F, -0.5F, 12.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.0F, 5.583F, 4.3017F, 0.1309F, 0.0F, 0.0F)
      );
      // Combines two 6-tall uprights, two 7-long side bars and a 12-long cross bar, all with the
      // 0.1309 tilt, at y -0.2001 and z 9.6004 in frame coordinates.
      outline2.m_171599_(
         "cube_r31",
         CubeListBuilder.m_171558_()
            .m_171514_(89, 13)
            .m_171488_(6.5F, -0.5F, -0.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(89, 13)
            .m_171488_(-4.5F, -0.5F, -0.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 7)
            .m_171488_(-4.5F, -0.5F, -6.5F, 1.0F, 1.0F, 7.0F, new CubeDeformation(-0.45F))
            .m_171514_(83, 7)
            .m_171488_(6.5F, -0.5F, -6.5F, 1.0F, 1.0F, 7.0F, new CubeDeformation(-0.45F))
            .m_171514_(78, 13)
            .m_171488_(-4.5F, -0.5F, -0.5F, 12.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(3.0F, -0.2001F, 9.6004F, 0.1309F, 0.0F, 0.0F)
      );
      // The pivot x of 14 brings boxes written at -15.5 and -4.5 to -1.5 and 9.5 in frame
      // coordinates. The frame's -4.5 then brings them to -6 and 5 on the body, so the 12-long bar
      // spans x -6 to 6.
      outline2.m_171599_(
         "cube_r32",
         CubeListBuilder.m_171558_()
            .m_171514_(78, 13)
            .m_171488_(-4.5F, -0.5F, -0.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(78, 13)
            .m_171488_(-15.5F, -0.5F, -0.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(78, 13)
            .m_171488_(-15.5F, -0.5F, -0.5F, 12.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(14.0F, 0.583F, 3.6517F, 0.1309F, 0.0F, 0.0F)
      );
      // The left arm pivot is (6, 4, 0) and its shoulder box runs from x -1 to 4, so the pivot
      // lies 1 unit in from the box's inner face. m_6973_ swings the whole arm about that point.
      // The right arm mirrors this with pivot -6 and a box from -4 to 1.
      PartDefinition left_arm = partdefinition.m_171599_(
         "left_arm",
         CubeListBuilder.m_171558_().m_171514_(34, 24).m_171488_(-1.0F, -2.35F, -2.75F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)),
         PartPose.m_171419_(6.0F, 4.0F, 0.0F)
      );
      // The first-axis tilt of -0.1309 is kept unchanged on the right arm's cube_r39, since only
      // values about the other two axes flip between the sides. The box starts at x -2.125 here
      // against -1.875 there, so each is the other's mirror.
      left_arm.m_171599_(
         "cube_r33",
         CubeListBuilder.m_171558_().m_171514_(40, 53).m_171488_(-2.125F, -5.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(1.375F, 7.15F, -0.75F, -0.1309F, 0.0F, 0.0F)
      );
      // cube_r40 repeats this rotation with its last two values negated and its pivot x negated.
      left_arm.m_171599_(
         "cube_r34",
         CubeListBuilder.m_171558_().m_171514_(34, 34).m_171488_(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(1.1F, 9.1286F, -1.3263F, -0.2174F, 0.0189F, 0.0852F)
      );
      // outline6 is offset by (1.5, -3, 3) from the arm pivot. Bars written at x 2 to 3 and -3 to
      // -2 are trimmed and shifted to 3.95–4.05 and -1.05 to -0.95, the faces of the shoulder box
      // at 4 and -1. In the arms, the left arm's bars are the wrapped ones; in the legs, the right
      // leg's are.
      PartDefinition outline6 = left_arm.m_171599_(
         "outline6",
         CubeListBuilder.m_171558_()
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(2.0F, 0.15F, -6.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(-3.0F, 0.15F, -6.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(-3.0F, 5.15F, -6.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(2.0F, 5.15F, -6.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171419_(1.5F, -3.0F, 3.0F)
      );
      // The shared pivot (-0.4, 12.15, -4.35) plus the outline offset (1.5, -3, 3) gives (1.1,
      // 9.15, -1.35) in arm coordinates, within 0.03 of cube_r34's pivot (1.1, 9.1286, -1.3263).
      // So cube_r35 and cube_r36 frame that block from the same point with different rotations.
      // cube_r41 copies cube_r35 with its second and third rotation values negated.
      outline6.m_171599_(
         "cube_r35",
         CubeListBuilder.m_171558_()
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(-3.0F, -3.0F, 2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(2.0F, -3.0F, 2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(2.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(-3.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-0.4F, 12.15F, -4.35F, -1.6059F, 1.3528F, -1.5182F)
      );
      // Shares cube_r35's pivot. Its rotation (-0.2178, 0.0076, 0.0869) is close to cube_r34's
      // (-0.2174, 0.0189, 0.0852), so its four long bars lie along that block.
      outline6.m_171599_(
         "cube_r36",
         CubeListBuilder.m_171558_()
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(2.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(-3.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-0.4F, 12.15F, -4.35F, -0.2178F, 0.0076F, 0.0869F)
      );
      // The pivot (0, 3.15, -3.25) plus the outline offset gives (1.5, 0.15, -0.25), which is
      // exactly the centre of the shoulder box (x -1 to 4, y -2.35 to 2.65, z -2.75 to 2.25). Its
      // eight bars therefore frame that box after the quarter turn.
      outline6.m_171599_(
         "cube_r37",
         CubeListBuilder.m_171558_()
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(-3.0F, -3.0F, 2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(2.0F, -3.0F, 2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(2.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(81, 8)
            .m_171480_()
            .m_171488_(-3.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(0.0F, 3.15F, -3.25F, 0.0F, 1.5708F, 0.0F)
      );
      // The pivot plus the outline offset is (1.25, 4.4, -0.4), between the shoulder box and the
      // forearm block. Its four 6-long uprights stand close to cube_r33.
      outline6.m_171599_(
         "cube_r38",
         CubeListBuilder.m_171558_()
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(-2.5F, -2.5F, 1.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(-2.5F, -2.5F, -2.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(1.5F, -2.5F, -2.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(86, 13)
            .m_171480_()
            .m_171488_(1.5F, -2.5F, 1.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-0.25F, 7.4F, -3.4F, -1.5708F, 1.4399F, -1.5708F)
      );
      // The right arm mirrors the left arm's pivot and box about x 0, and m_6973_ drives it
      // separately, including the attack swing.
      PartDefinition right_arm = partdefinition.m_171599_(
         "right_arm",
         CubeListBuilder.m_171558_().m_171514_(0, 43).m_171488_(-4.0F, -2.35F, -2.75F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)),
         PartPose.m_171419_(-6.0F, 4.0F, 0.0F)
      );
      right_arm.m_171599_(
         "cube_r39",
         CubeListBuilder.m_171558_().m_171514_(16, 54).m_171488_(-1.875F, -5.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(-1.375F, 7.15F, -0.75F, -0.1309F, 0.0F, 0.0F)
      );
      right_arm.m_171599_(
         "cube_r40",
         CubeListBuilder.m_171558_().m_171514_(20, 44).m_171488_(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(-1.1F, 9.1286F, -1.3263F, -0.2174F, -0.0189F, -0.0852F)
      );
      // outline5 uses offset x -1.5 against outline6's 1.5, and its bars are not wrapped while the
      // left arm's are. Its pivot-based children cube_r41 to cube_r44 mirror cube_r35 to cube_r38
      // by negating the pivot x and the last two rotation values.
      PartDefinition outline5 = right_arm.m_171599_(
         "outline5",
         CubeListBuilder.m_171558_()
            .m_171514_(81, 8)
            .m_171488_(-3.0F, 0.15F, -6.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(2.0F, 0.15F, -6.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(2.0F, 5.15F, -6.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(-3.0F, 5.15F, -6.25F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(-1.5F, -3.0F, 3.0F)
      );
      outline5.m_171599_(
         "cube_r41",
         CubeListBuilder.m_171558_()
            .m_171514_(81, 8)
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(2.0F, -3.0F, 2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(-3.0F, -3.0F, 2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(-3.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(2.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(0.4F, 12.15F, -4.35F, -1.6059F, -1.3528F, 1.5182F)
      );
      outline5.m_171599_(
         "cube_r42",
         CubeListBuilder.m_171558_()
            .m_171514_(81, 8)
            .m_171488_(-3.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(2.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(0.4F, 12.15F, -4.35F, -0.2178F, -0.0076F, -0.0869F)
      );
      // Uses -1.5708 where cube_r37 uses 1.5708, the quarter turn in the opposite direction, so
      // its eight bars land on the mirrored shoulder box.
      outline5.m_171599_(
         "cube_r43",
         CubeListBuilder.m_171558_()
            .m_171514_(81, 8)
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(2.0F, -3.0F, 2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(2.0F, -3.0F, -3.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(-3.0F, -3.0F, 2.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(-3.0F, -3.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(-3.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F))
            .m_171514_(81, 8)
            .m_171488_(2.0F, 2.0F, -3.0F, 1.0F, 1.0F, 6.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(0.0F, 3.15F, -3.25F, 0.0F, -1.5708F, 0.0F)
      );
      // Rotation (-1.5708, -1.4399, 1.5708) is cube_r38's with the last two values negated, and
      // its pivot x is 0.25 against -0.25.
      outline5.m_171599_(
         "cube_r44",
         CubeListBuilder.m_171558_()
            .m_171514_(86, 13)
            .m_171488_(1.5F, -2.5F, 1.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(1.5F, -2.5F, -2.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(-2.5F, -2.5F, -2.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(86, 13)
            .m_171488_(-2.5F, -2.5F, 1.5F, 1.0F, 6.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(0.25F, 7.4F, -3.4F, -1.5708F, -1.4399F, 1.5708F)
      );
      // Both legs share the pivot (0, 14, 0) and are told apart only by their boxes: x 0.8245 to
      // 4.8245 here and -4.8245 to -0.8245 on the right leg. Both therefore swing about the same
      // hinge line through x 0. Deformation 0.2 grows this 4×5×4 box to 4.4×5.4×4.4, spanning y
      // 4.5717 to 9.9717.
      PartDefinition left_leg = partdefinition.m_171599_(
         "left_leg",
         CubeListBuilder.m_171558_().m_171514_(54, 33).m_171488_(0.8245F, 4.7717F, -2.091F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.2F)),
         PartPose.m_171419_(0.0F, 14.0F, 0.0F)
      );
      // The thigh block is tilted -0.0873 about both the first and third axes; cube_r53 flips only
      // the third, which mirrors the outward lean.
      left_leg.m_171599_(
         "cube_r45",
         CubeListBuilder.m_171558_().m_171514_(54, 24).m_171488_(-2.0F, -1.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(2.5F, 1.15F, 0.25F, -0.0873F, 0.0F, -0.0873F)
      );
      // outline3 is offset by (0.1, 18.8, -2.75) from the leg pivot. Bars at y -14.7 and -9.35 are
      // trimmed to -14.25/-14.15 and -8.9/-8.8 and then shifted to 4.55–4.65 and 9.9–10.0. Those
      // heights bracket the grown lower-leg box at 4.5717 to 9.9717.
      PartDefinition outline3 = left_leg.m_171599_(
         "outline3",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171488_(0.0F, -9.35F, 0.0F, 5.4F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.0F, -14.7F, 0.0F, 5.4F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.2F, -14.7F, 0.2F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.2F, -14.7F, 4.2F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.0F, -14.7F, 0.0F, 1.0F, 6.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(4.45F, -14.7F, 0.0F, 1.0F, 6.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(4.45F, -14.7F, 4.35F, 1.0F, 6.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.0F, -14.7F, 4.35F, 5.4F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.0F, -14.7F, 4.35F, 1.0F, 6.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(0.0F, -9.35F, 4.35F, 5.4F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171419_(0.1F, 18.8F, -2.75F)
      );
      // cube_r46 and cube_r47 are quarter-turned so their 5.325-long bars run along z. Their
      // pivots differ by 0.1 in x, and their boxes sit at z -2.675 and 1.675, giving the two
      // opposite sides of the frame.
      outline3.m_171599_(
         "cube_r46",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171488_(-2.625F, 2.175F, -2.675F, 5.325F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-2.625F, -3.175F, -2.675F, 5.325F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(2.675F, -11.525F, 2.7F, 0.0F, 1.5708F, 0.0F)
      );
      outline3.m_171599_(
         "cube_r47",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171488_(-2.625F, 2.175F, 1.675F, 5.325F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-2.625F, -3.175F, 1.675F, 5.325F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(2.775F, -11.525F, 2.7F, 0.0F, 1.5708F, 0.0F)
      );
      // cube_r48 to cube_r51 are uprights at the four corners, x and z 0.75 or 4.75, with lengths
      // 5.05, 5.35, 5.75 and 5.35. All four are tilted (-0.0873, 0, -0.0873) like cube_r45, so
      // they lean with the thigh.
      outline3.m_171599_(
         "cube_r48",
         CubeListBuilder.m_171558_().m_171514_(84, 5).m_171488_(-0.55F, -4.6F, -0.55F, 1.0F, 5.05F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(0.75F, -14.25F, 4.75F, -0.0873F, 0.0F, -0.0873F)
      );
      outline3.m_171599_(
         "cube_r49",
         CubeListBuilder.m_171558_().m_171514_(84, 5).m_171488_(-0.55F, -4.9F, -0.55F, 1.0F, 5.35F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.75F, -14.25F, 4.75F, -0.0873F, 0.0F, -0.0873F)
      );
      outline3.m_171599_(
         "cube_r50",
         CubeListBuilder.m_171558_().m_171514_(84, 5).m_171488_(-0.55F, -5.3F, -0.55F, 1.0F, 5.75F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(4.75F, -14.25F, 0.75F, -0.0873F, 0.0F, -0.0873F)
      );
      outline3.m_171599_(
         "cube_r51",
         CubeListBuilder.m_171558_().m_171514_(84, 5).m_171488_(-0.55F, -4.9F, -0.55F, 1.0F, 5.35F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(0.75F, -14.25F, 0.75F, -0.0873F, 0.0F, -0.0873F)
      );
      // Quarter turn of -1.5708, while the right leg's cube_r60 uses 1.5708.
      outline3.m_171599_(
         "cube_r52",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171488_(-2.5F, -0.5F, -2.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171514_(84, 5)
            .m_171488_(-2.5F, -0.5F, 1.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F)),
         PartPose.m_171423_(2.7F, -14.2F, 2.7F, 0.0F, -1.5708F, 0.0F)
      );
      // Same pivot as the left leg, with its box at the negated x span, so a single hinge line
      // serves both legs.
      PartDefinition right_leg = partdefinition.m_171599_(
         "right_leg",
         CubeListBuilder.m_171558_().m_171514_(56, 51).m_171488_(-4.8245F, 4.7717F, -2.091F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.2F)),
         PartPose.m_171419_(0.0F, 14.0F, 0.0F)
      );
      right_leg.m_171599_(
         "cube_r53",
         CubeListBuilder.m_171558_().m_171514_(56, 42).m_171488_(-2.0F, -1.0F, -2.0F, 4.0F, 5.0F, 4.0F, new CubeDeformation(0.0F)),
         PartPose.m_171423_(-2.5F, 1.15F, 0.25F, -0.0873F, 0.0F, 0.0873F)
      );
      // outline4 mirrors outline3: offset x -0.1 against 0.1 and every bar's x span negated. Here
      // every bar is wrapped between m_171480_() and m_171555_(false).
      PartDefinition outline4 = right_leg.m_171599_(
         "outline4",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-5.4F, -9.35F, 0.0F, 5.4F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-5.4F, -14.7F, 0.0F, 5.4F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-5.2F, -14.7F, 0.2F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-5.2F, -14.7F, 4.2F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-1.0F, -14.7F, 0.0F, 1.0F, 6.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-5.45F, -14.7F, 0.0F, 1.0F, 6.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-5.45F, -14.7F, 4.35F, 1.0F, 6.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-5.4F, -14.7F, 4.35F, 5.4F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-1.0F, -14.7F, 4.35F, 1.0F, 6.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-5.4F, -9.35F, 4.35F, 5.4F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171419_(-0.1F, 18.8F, -2.75F)
      );
      // Pivot x and the quarter turn are both negated from cube_r46, and the boxes start at -2.7
      // instead of -2.625.
      outline4.m_171599_(
         "cube_r54",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-2.7F, 2.175F, -2.675F, 5.325F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-2.7F, -3.175F, -2.675F, 5.325F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-2.675F, -11.525F, 2.7F, 0.0F, -1.5708F, 0.0F)
      );
      outline4.m_171599_(
         "cube_r55",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-2.7F, 2.175F, 1.675F, 5.325F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-2.7F, -3.175F, 1.675F, 5.325F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-2.775F, -11.525F, 2.7F, 0.0F, -1.5708F, 0.0F)
      );
      // cube_r56 to cube_r59 match cube_r48 to cube_r51 with pivot x and the third rotation value
      // negated. Their boxes start at -0.45 instead of -0.55, so each upright stays on the
      // mirrored side of its pivot.
      outline4.m_171599_(
         "cube_r56",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-0.45F, -4.6F, -0.55F, 1.0F, 5.05F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-0.75F, -14.25F, 4.75F, -0.0873F, 0.0F, 0.0873F)
      );
      outline4.m_171599_(
         "cube_r57",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-0.45F, -4.9F, -0.55F, 1.0F, 5.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-4.75F, -14.25F, 4.75F, -0.0873F, 0.0F, 0.0873F)
      );
      outline4.m_171599_(
         "cube_r58",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-0.45F, -5.3F, -0.55F, 1.0F, 5.75F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-4.75F, -14.25F, 0.75F, -0.0873F, 0.0F, 0.0873F)
      );
      outline4.m_171599_(
         "cube_r59",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-0.45F, -4.9F, -0.55F, 1.0F, 5.35F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-0.75F, -14.25F, 0.75F, -0.0873F, 0.0F, 0.0873F)
      );
      outline4.m_171599_(
         "cube_r60",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-2.5F, -0.5F, -2.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false)
            .m_171514_(84, 5)
            .m_171480_()
            .m_171488_(-2.5F, -0.5F, 1.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(-0.45F))
            .m_171555_(false),
         PartPose.m_171423_(-2.7F, -14.2F, 2.7F, 0.0F, 1.5708F, 0.0F)
      );
      // The two 128 values are passed with the mesh; every m_171514_ pair above stays below 128.
      return LayerDefinition.m_171565_(meshdefinition, 128, 128);
   }

   /**
    * Runs before each draw. It overwrites the head's two look angles and each limb's f_104203_
    * every call, so nothing from the previous frame carries over except body and leg values it
    * never touches.
    */
   @Override
   public void m_6973_(PlasticTankEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
      // Look angles come in as degrees and are scaled by π/180: a netHeadYaw of 90 becomes about
      // 1.5708. Nothing clamps them here, so any range limit has to come from the caller.
      this.head.f_104204_ = netHeadYaw * (float) (Math.PI / 180.0);
      this.head.f_104203_ = headPitch * (float) (Math.PI / 180.0);
      // Both arms' f_104204_ and f_104205_ are reset every call because the attack branch adds to
      // right_arm.f_104205_ with +=. Without this reset the addition would pile up frame after
      // frame; the left arm is reset too so both arms start from the same values.
      this.right_arm.f_104204_ = 0.0F;
      this.right_arm.f_104205_ = 0.0F;
      this.left_arm.f_104204_ = 0.0F;
      this.left_arm.f_104205_ = 0.0F;
      // All four limbs use the rate 0.6662. Adding π puts the right arm half a cycle from the left
      // arm, and the legs take the opposite offsets, so each leg moves against the arm on its own
      // side. Arm amplitude is 2.0 × 0.5 = 1.0 times limbSwingAmount and leg amplitude 1.4 times,
      // so at limbSwingAmount 0 every limb's f_104203_ becomes 0.
      this.right_arm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 2.0F * limbSwingAmount * 0.5F;
      this.left_arm.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 2.0F * limbSwingAmount * 0.5F;
      this.right_leg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
      this.left_leg.f_104203_ = Mth.m_14089_(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
      // Swing the right arm while attacking
      if (this.f_102608_ > 0.0F) {
         // Eases the progress p as 1 - (1 - p)^4. At p = 0.5, 1 - p is 0.5, squaring twice gives
         // 0.0625, and f ends at 0.9375. At p = 1, f is exactly 1.
         float f = 1.0F - this.f_102608_;
         f *= f;
         f *= f;
         f = 1.0F - f;
         // As f goes from 0 to 1 the input goes from 0 to π. The result, times 1.2, is subtracted
         // from the walking value assigned above, so this must stay after that assignment or the
         // walking swing would overwrite it.
         float sinF = Mth.m_14031_(f * (float) Math.PI);
         this.right_arm.f_104203_ -= sinF * 1.2F;
         // The sideways term uses the raw progress times π, not the eased f, scaled by -0.4. It
         // adds onto the f_104205_ that was zeroed at the top of this call.
         this.right_arm.f_104205_ += Mth.m_14031_(this.f_102608_ * (float) Math.PI) * -0.4F;
      }
   }

   /**
    * Draws only the six roots, in a fixed order, each with the same pose stack, buffer, light,
    * overlay and colour. The nested cubes from createBodyLayer reach the buffer through these
    * roots, and the colour and alpha pass through unchanged.
    */
   @Override
   public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
      this.head.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.body.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.left_arm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.right_arm.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.left_leg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
      this.right_leg.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
   }
}
