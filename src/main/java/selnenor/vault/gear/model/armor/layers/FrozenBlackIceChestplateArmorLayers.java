/*
 * Builds and animates the client-side geometry of a chestplate: a fixed mesh of named boxes hung
 * under body, right_arm and left_arm, plus a bone subtree under body whose f_104203_ value sways
 * over time. ArmorLayers gets the mesh builder from getGeometrySupplier and a layer factory from
 * getLayerSupplier. The factory's MainLayer then looks up the part named "bone" in the tree built
 * from that mesh, so the two must agree on that name. On each m_7695_ call the bone value is
 * recomputed from the system clock before the parent's m_7695_ runs. Most right and left details
 * are built as sign-flipped pairs, so changing one side breaks the pairing unless its partner
 * changes too.
 */
package selnenor.vault.gear.model.armor.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.dynamodel.model.armor.ArmorLayers;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;
import selnenor.vault.util.ModelPartHelper;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public class FrozenBlackIceChestplateArmorLayers extends ArmorLayers {

    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        // The slot argument is ignored, so every slot gets the same mesh. The method reference
        // delays the build of that mesh until the supplier is called.
        return MainLayer::createBodyLayer;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(
            EquipmentSlot equipmentSlot) {
        // The constructor is returned as the factory. The layer it makes needs the part tree
        // produced by createBodyLayer, because its constructor fetches the child named "bone",
        // which only that mesh defines.
        return MainLayer::new;
    }

    public static class MainLayer extends ArmorLayers.MainLayer {

        /**
         * The only part this layer changes per frame. Its children cube_r6 to cube_r8 are attached
         * beneath it, so they move with it while body and the arm pieces stay fixed.
         */
        private final ModelPart bone;

        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
            // This name must equal the "bone" name used when the part is added in createBodyLayer.
            // Renaming one without the other breaks this lookup for every instance.
            this.bone = f_102810_.m_171324_("bone");
        }

        public static LayerDefinition createBodyLayer() {
            // Starts from the mesh returned by the inherited createBaseLayer. The body and arm
            // children below are added to the part returned by m_171576_.
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();

            // body carries two boxes. The first grows by CubeDeformation(1.01F) and the second has
            // no growth. Its pose is all zeros, so every child below is placed directly in body's
            // own frame.
            PartDefinition body =
                    partdefinition.m_171599_(
                            "body",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(64, 0)
                                    .m_171488_(
                                            -4.0F,
                                            1.1F,
                                            -2.45F,
                                            8.0F,
                                            12.0F,
                                            5.0F,
                                            new CubeDeformation(1.01F))
                                    .m_171514_(0, 0)
                                    .m_171488_(
                                            -6.0F,
                                            0.0F,
                                            -6.35F,
                                            12.0F,
                                            5.0F,
                                            9.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // cube_r1 and cube_r3 form a pair. Their poses share the second, third and fourth
            // numbers and negate the first, fifth and sixth (-7.0468 against 7.0468, 0.3796
            // against -0.3796, -0.5468 against 0.5468). Each box's first-value span is also
            // flipped: -1.99 to -0.99 here (-1.99 + 1.0) against 0.99 to 1.99 there, and -2.986 to
            // 0.014 against -0.014 to 2.986. Both use offsets (53,10), (40,67) and (18,73) in the
            // same order. The m_171480_/m_171555_(false) wrapping is swapped between them: here it
            // surrounds the second and third boxes, while in cube_r3 it surrounds only the first.
            PartDefinition cube_r1 =
                    body.m_171599_(
                            "cube_r1",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(53, 10)
                                    .m_171488_(
                                            -1.99F,
                                            -5.6957F,
                                            -0.7613F,
                                            1.0F,
                                            3.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(40, 67)
                                    .m_171480_()
                                    .m_171488_(
                                            -2.986F,
                                            0.2679F,
                                            -1.7613F,
                                            3.0F,
                                            4.0F,
                                            3.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false)
                                    .m_171514_(18, 73)
                                    .m_171480_()
                                    .m_171488_(
                                            -2.4596F,
                                            -2.7299F,
                                            -1.2613F,
                                            2.0F,
                                            3.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false),
                            PartPose.m_171423_(
                                    -7.0468F, -1.8558F, -5.5887F, 0.5468F, 0.3796F, -0.5468F));

            // cube_r2 pairs with cube_r4. The first, fifth and sixth pose numbers are negated, and
            // the shared 0.7624 stays the same. The spans are flipped: 1.997 to 2.997 against
            // -2.997 to -1.997, and 1.497 to 3.497 against -3.497 to -1.497. Its first three pose
            // numbers equal cube_r1's, so both pieces start from the same point and differ only in
            // their last three numbers.
            PartDefinition cube_r2 =
                    body.m_171599_(
                            "cube_r2",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(72, 73)
                                    .m_171488_(
                                            1.997F,
                                            -3.9686F,
                                            -1.7188F,
                                            1.0F,
                                            4.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(27, 47)
                                    .m_171488_(
                                            1.497F,
                                            0.0314F,
                                            -2.2188F,
                                            2.0F,
                                            7.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(
                                    -7.0468F, -1.8558F, -5.5887F, 0.7624F, -0.1071F, -0.5422F));

            // This is the partner of cube_r1. Keep the negated pose numbers and flipped spans in
            // step with it when either one changes.
            PartDefinition cube_r3 =
                    body.m_171599_(
                            "cube_r3",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(53, 10)
                                    .m_171480_()
                                    .m_171488_(
                                            0.99F,
                                            -5.6957F,
                                            -0.7613F,
                                            1.0F,
                                            3.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false)
                                    .m_171514_(40, 67)
                                    .m_171488_(
                                            -0.014F,
                                            0.2679F,
                                            -1.7613F,
                                            3.0F,
                                            4.0F,
                                            3.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(18, 73)
                                    .m_171488_(
                                            0.4596F,
                                            -2.7299F,
                                            -1.2613F,
                                            2.0F,
                                            3.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(
                                    7.0468F, -1.8558F, -5.5887F, 0.5468F, -0.3796F, 0.5468F));

            // This is the partner of cube_r2. Here m_171480_/m_171555_(false) wraps both boxes,
            // while cube_r2 wraps neither.
            PartDefinition cube_r4 =
                    body.m_171599_(
                            "cube_r4",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(72, 73)
                                    .m_171480_()
                                    .m_171488_(
                                            -2.997F,
                                            -3.9686F,
                                            -1.7188F,
                                            1.0F,
                                            4.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false)
                                    .m_171514_(27, 47)
                                    .m_171480_()
                                    .m_171488_(
                                            -3.497F,
                                            0.0314F,
                                            -2.2188F,
                                            2.0F,
                                            7.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false),
                            PartPose.m_171423_(7.0468F, -1.8558F, -5.5887F, 0.7624F, 0.1071F, 0.5422F));

            // This is a single box at offset (64,64), posed at (0, 8, -4.35) with only the fourth
            // pose number set to 0.3927. It hangs on body, not on bone, so the sway never moves
            // it.
            PartDefinition cube_r5 =
                    body.m_171599_(
                            "cube_r5",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(64, 64)
                                    .m_171488_(
                                            -3.0F,
                                            -3.25F,
                                            0.0F,
                                            6.0F,
                                            6.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(0.0F, 8.0F, -4.35F, 0.3927F, 0.0F, 0.0F));

            // bone has an empty builder and no boxes of its own. It serves only as the point at
            // (0.5, 1.5916, 4.7) under body that cube_r6 to cube_r8 hang from. The per-frame value
            // written in animateParts therefore moves all three sheets together around that point.
            PartDefinition bone =
                    body.m_171599_(
                            "bone",
                            CubeListBuilder.m_171558_(),
                            PartPose.m_171419_(0.5F, 1.5916F, 4.7F));

            // All three sheets under bone have a third extent of 0 (13, 25, 0), so each is a flat
            // plane, and they share the pose position (0, 11.2232, 3.5294). cube_r6 and cube_r8
            // negate each other's fifth and sixth pose numbers (0.1393 and -0.4608 against -0.1393
            // and 0.4608). cube_r7 has 0 for both and a larger fourth number (0.3054 against
            // 0.2727). Their deformations also differ: 0.01, 0.1 and 0.
            PartDefinition cube_r6 =
                    bone.m_171599_(
                            "cube_r6",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(0, 47)
                                    .m_171488_(
                                            -1.0436F,
                                            -10.4847F,
                                            -0.0841F,
                                            13.0F,
                                            25.0F,
                                            0.0F,
                                            new CubeDeformation(0.01F)),
                            PartPose.m_171423_(
                                    0.0F, 11.2232F, 3.5294F, 0.2727F, 0.1393F, -0.4608F));

            PartDefinition cube_r7 =
                    bone.m_171599_(
                            "cube_r7",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(37, 15)
                                    .m_171488_(
                                            -6.5F,
                                            -11.7681F,
                                            0.084F,
                                            13.0F,
                                            25.0F,
                                            0.0F,
                                            new CubeDeformation(0.1F)),
                            PartPose.m_171423_(
                                    0.0F, 11.2232F, 3.5294F, 0.3054F, 0.0F, 0.0F));

            PartDefinition cube_r8 =
                    bone.m_171599_(
                            "cube_r8",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(37, 41)
                                    .m_171488_(
                                            -11.9445F,
                                            -10.4617F,
                                            -0.0126F,
                                            13.0F,
                                            25.0F,
                                            0.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(
                                    0.0F, 11.2232F, 3.5294F, 0.2727F, -0.1393F, 0.4608F));

            // right_arm and left_arm are empty carriers at (-5, 2, 0) and (5, 2, 0). They are
            // added to the root, not to body. Every arm detail below is a child of one of them, so
            // its pose numbers are relative to that carrier and not to body.
            PartDefinition right_arm =
                    partdefinition.m_171599_(
                            "right_arm",
                            CubeListBuilder.m_171558_(),
                            PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

            // This pairs with cube_r17 on left_arm. Both use the same two boxes, listed in reverse
            // order there, and the poses negate the first, fifth and sixth numbers (-4.1629,
            // -0.4084, -0.3819 against 4.1629, 0.4084, 0.3819).
            PartDefinition cube_r9 =
                    right_arm.m_171599_(
                            "cube_r9",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(72, 73)
                                    .m_171488_(
                                            -0.5F,
                                            -4.75F,
                                            -0.5F,
                                            1.0F,
                                            4.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(27, 47)
                                    .m_171488_(
                                            -1.0F,
                                            -0.75F,
                                            -1.0F,
                                            2.0F,
                                            7.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(
                                    -4.1629F, -10.9755F, 0.4113F, 0.1582F, -0.4084F, -0.3819F));

            // This pairs with cube_r19. The poses are ±7.9009 with the sixth at ∓0.6545, and the
            // spans are -2.25 to -0.25 against 0.25 to 2.25. The offsets differ: (9,73) here and
            // (18,73) there.
            PartDefinition cube_r10 =
                    right_arm.m_171599_(
                            "cube_r10",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(9, 73)
                                    .m_171488_(
                                            -2.25F,
                                            -1.6F,
                                            -0.5F,
                                            2.0F,
                                            3.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(
                                    -7.9009F, -11.6246F, -0.35F, 0.0F, 0.0F, -0.6545F));

            // This pairs with cube_r20. The poses are ±6.7528 with the sixth at ∓0.6545, and the
            // spans are -2.0 to 1.0 against -1.0 to 2.0. The offsets are (27,67) here and (40,67)
            // there.
            PartDefinition cube_r11 =
                    right_arm.m_171599_(
                            "cube_r11",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(27, 67)
                                    .m_171488_(
                                            -2.0F,
                                            -1.5F,
                                            -1.0F,
                                            3.0F,
                                            4.0F,
                                            3.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(-6.7528F, -8.853F, -0.35F, 0.0F, 0.0F, -0.6545F));

            // This pairs with cube_r21. The spans are -1.85 to 2.15 against -2.15 to 1.85, and the
            // offsets are (43,0) here and (64,54) there.
            PartDefinition cube_r12 =
                    right_arm.m_171599_(
                            "cube_r12",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(43, 0)
                                    .m_171488_(
                                            -1.85F,
                                            -1.5F,
                                            -2.0F,
                                            4.0F,
                                            4.0F,
                                            5.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(-5.6048F, -6.0813F, -0.35F, 0.0F, 0.0F, -0.6545F));

            // This lines up with cube_r18. The first pose numbers are ±9.7297 and the last three
            // are sign-flipped. However, the second numbers differ (-5.8816 against -5.4293), and
            // so do the boxes (-0.5 to 0.5 here against -0.8465 to 0.1535 there). The offsets are
            // (53,10) and (53,67) here, against (58,10) and (0,73) there.
            PartDefinition cube_r13 =
                    right_arm.m_171599_(
                            "cube_r13",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(53, 10)
                                    .m_171488_(
                                            -0.5F,
                                            -3.15F,
                                            -0.5F,
                                            1.0F,
                                            3.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(53, 67)
                                    .m_171488_(
                                            -1.0F,
                                            -0.15F,
                                            -1.0F,
                                            2.0F,
                                            4.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(
                                    -9.7297F, -5.8816F, -0.35F, -0.1343F, 0.1119F, -0.8802F));

            // This pairs exactly with cube_r16. Both use the same box and offset (53,10), and the
            // pose differs only in the sign of the first and sixth numbers (-9.7786 and -0.6545
            // against 9.7786 and 0.6545).
            PartDefinition cube_r14 =
                    right_arm.m_171599_(
                            "cube_r14",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(53, 10)
                                    .m_171488_(
                                            -0.5F,
                                            -3.15F,
                                            -0.5F,
                                            1.0F,
                                            3.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(-9.7786F, -11.9684F, 0.15F, 0.0F, 0.0F, -0.6545F));

            // This pairs with cube_r22. The two boxes are identical, and the poses differ only by
            // ∓3.5 and ∓0.3927. The offsets differ: (64,36) and (0,15) here, against (64,45) and
            // (0,31) there.
            PartDefinition cube_r15 =
                    right_arm.m_171599_(
                            "cube_r15",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(64, 36)
                                    .m_171488_(
                                            -4.5F,
                                            -4.0F,
                                            -3.0F,
                                            9.0F,
                                            1.0F,
                                            7.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(0, 15)
                                    .m_171488_(
                                            -4.5F,
                                            -3.0F,
                                            -4.0F,
                                            9.0F,
                                            6.0F,
                                            9.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(-3.5F, -1.0F, -0.35F, 0.0F, 0.0F, -0.3927F));

            PartDefinition left_arm =
                    partdefinition.m_171599_(
                            "left_arm",
                            CubeListBuilder.m_171558_(),
                            PartPose.m_171419_(5.0F, 2.0F, 0.0F));

            PartDefinition cube_r16 =
                    left_arm.m_171599_(
                            "cube_r16",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(53, 10)
                                    .m_171480_()
                                    .m_171488_(
                                            -0.5F,
                                            -3.15F,
                                            -0.5F,
                                            1.0F,
                                            3.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false),
                            PartPose.m_171423_(9.7786F, -11.9684F, 0.15F, 0.0F, 0.0F, 0.6545F));

            PartDefinition cube_r17 =
                    left_arm.m_171599_(
                            "cube_r17",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(27, 47)
                                    .m_171480_()
                                    .m_171488_(
                                            -1.0F,
                                            -0.75F,
                                            -1.0F,
                                            2.0F,
                                            7.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false)
                                    .m_171514_(72, 73)
                                    .m_171480_()
                                    .m_171488_(
                                            -0.5F,
                                            -4.75F,
                                            -0.5F,
                                            1.0F,
                                            4.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false),
                            PartPose.m_171423_(4.1629F, -10.9755F, 0.4113F, 0.1582F, 0.4084F, 0.3819F));

            PartDefinition cube_r18 =
                    left_arm.m_171599_(
                            "cube_r18",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(58, 10)
                                    .m_171488_(
                                            -0.8465F,
                                            -3.4408F,
                                            -0.5F,
                                            1.0F,
                                            3.0F,
                                            1.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(0, 73)
                                    .m_171488_(
                                            -1.3465F,
                                            -0.4408F,
                                            -1.0F,
                                            2.0F,
                                            4.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(9.7297F, -5.4293F, -0.35F, -0.1343F, -0.1119F, 0.8802F));

            PartDefinition cube_r19 =
                    left_arm.m_171599_(
                            "cube_r19",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(18, 73)
                                    .m_171488_(
                                            0.25F,
                                            -1.6F,
                                            -0.5F,
                                            2.0F,
                                            3.0F,
                                            2.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(7.9009F, -11.6246F, -0.35F, 0.0F, 0.0F, 0.6545F));

            PartDefinition cube_r20 =
                    left_arm.m_171599_(
                            "cube_r20",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(40, 67)
                                    .m_171488_(
                                            -1.0F,
                                            -1.5F,
                                            -1.0F,
                                            3.0F,
                                            4.0F,
                                            3.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(6.7528F, -8.853F, -0.35F, 0.0F, 0.0F, 0.6545F));

            PartDefinition cube_r21 =
                    left_arm.m_171599_(
                            "cube_r21",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(64, 54)
                                    .m_171488_(
                                            -2.15F,
                                            -1.5F,
                                            -2.0F,
                                            4.0F,
                                            4.0F,
                                            5.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(5.6048F, -6.0813F, -0.35F, 0.0F, 0.0F, 0.6545F));

            PartDefinition cube_r22 =
                    left_arm.m_171599_(
                            "cube_r22",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(64, 45)
                                    .m_171488_(
                                            -4.5F,
                                            -4.0F,
                                            -3.0F,
                                            9.0F,
                                            1.0F,
                                            7.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(0, 31)
                                    .m_171488_(
                                            -4.5F,
                                            -3.0F,
                                            -4.0F,
                                            9.0F,
                                            6.0F,
                                            9.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(3.5F, -1.0F, -0.35F, 0.0F, 0.0F, 0.3927F));

            // The mesh is finished with the two 128 values. Every offset pair passed to m_171514_
            // in this method stays below 128, the largest being (72,73).
            return LayerDefinition.m_171565_(meshdefinition, 128, 128);
        }

        /**
         * Writes a sine sway into bone's f_104203_. The amplitude is Math.toRadians(5), about
         * 0.0873, and the phase is System.nanoTime() / 1e10 × π, so one full cycle takes 2e10 ns,
         * or 20 s. For example, a clock reading of 5e9 gives sin(0.5π) = 1 and a value of about
         * 0.0873, while 1e10 gives sin(π), about 0. Math.toRadians(0) adds nothing, so the value
         * stays within ±0.0873 around zero. Only the clock feeds it, so every layer drawn at the
         * same instant gets the same value.
         */
        private void animateParts() {
            this.bone.f_104203_ =
                    (float)
                            (Math.toRadians(0)
                                    + Math.toRadians(5)
                                    * (float)
                                    Math.sin(
                                            (System.nanoTime() / 1e10) * Math.PI));
        }

        @Override
        public void m_7695_(
                @Nonnull PoseStack poseStack,
                @Nonnull VertexConsumer vertexConsumer,
                int packedLight,
                int packedOverlay,
                float red,
                float green,
                float blue,
                float alpha) {
            // The sway is set before the parent m_7695_ runs, so the drawing call reads this
            // frame's bone value. Both steps run as the callback given to
            // ModelPartHelper.runPreservingTransforms, together with bone.
            ModelPartHelper.runPreservingTransforms(
                    () -> {
                        animateParts();
                        super.m_7695_(
                                poseStack,
                                vertexConsumer,
                                packedLight,
                                packedOverlay,
                                red,
                                green,
                                blue,
                                alpha);
                    },
                    bone);
        }
    }
}
