/*
 * Builds and animates client-side chestplate geometry: a fixed mesh of boxes under body, right_arm
 * and left_arm, plus a bone subtree under body whose f_104203_ value is recomputed from the clock
 * before each m_7695_ call. getGeometrySupplier hands ArmorLayers the mesh builder and
 * getLayerSupplier hands it the MainLayer constructor. That constructor finds the bone part under
 * the same name createBodyLayer gives it. The body boxes, the three bone sheets, the shoulder
 * pieces and the sway match FrozenBlackIceChestplateArmorLayers number for number. Here each arm
 * carries only a shoulder piece and one piece of three stacked flat sheets.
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

public class FrozenSnowflakeChestplateArmorLayers extends ArmorLayers {

    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        // The slot is ignored, and the same mesh is returned for every slot. It is built only when
        // the supplier is called.
        return MainLayer::createBodyLayer;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(
            EquipmentSlot equipmentSlot) {
        // The factory's layers look up "bone" by name, so they need trees built from
        // createBodyLayer.
        return MainLayer::new;
    }

    public static class MainLayer extends ArmorLayers.MainLayer {

        /**
         * This is the part rewritten each frame. cube_r2 to cube_r4 are attached beneath it and
         * move with it.
         */
        private final ModelPart bone;

        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
            // The name must match the "bone" name given in createBodyLayer, or this lookup breaks.
            this.bone = f_102810_.m_171324_("bone");
        }

        public static LayerDefinition createBodyLayer() {
            // The inherited createBaseLayer supplies the starting mesh, and the parts below are
            // added to the part returned by m_171576_.
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();

            // These are the same two body boxes as the other chestplate, with
            // CubeDeformation(1.01F) on the first only. The zero pose puts body's children
            // directly in its frame.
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

            // This is fixed on body, not bone, so the sway leaves it still. It uses offset (64,64)
            // and a single nonzero fourth pose number, 0.3927.
            PartDefinition cube_r1 =
                    body.m_171599_(
                            "cube_r1",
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

            // bone is an empty pivot at (0.5, 1.5916, 4.7) under body. It has no boxes, and exists
            // so the three sheets below can be turned as one by animateParts.
            PartDefinition bone =
                    body.m_171599_(
                            "bone",
                            CubeListBuilder.m_171558_(),
                            PartPose.m_171419_(0.5F, 1.5916F, 4.7F));

            // Each sheet is 13 by 25 by 0, so flat, and all three share the pose position (0,
            // 11.2232, 3.5294). cube_r2 and cube_r4 negate each other's fifth and sixth numbers
            // (0.1393 and -0.4608 against -0.1393 and 0.4608), and cube_r3 has 0 for both.
            PartDefinition cube_r2 =
                    bone.m_171599_(
                            "cube_r2",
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

            PartDefinition cube_r3 =
                    bone.m_171599_(
                            "cube_r3",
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

            PartDefinition cube_r4 =
                    bone.m_171599_(
                            "cube_r4",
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

            // The arm carriers sit at (-5, 2, 0) and (5, 2, 0) on the root, not on body, so the
            // arm pieces' poses are relative to these points.
            PartDefinition right_arm =
                    partdefinition.m_171599_(
                            "right_arm",
                            CubeListBuilder.m_171558_(),
                            PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

            // This holds three 11 by 11 by 0 sheets at third coordinates 0, -0.5 and -0.25, all
            // using offset (0,73), so the same flat shape is stacked at three depths. cube_r7
            // mirrors it with pose 6.5 and 1.2654 in place of -6.5 and -1.2654. That copy wraps
            // each sheet in m_171480_()/m_171555_(false), and this one wraps none.
            PartDefinition cube_r5 =
                    right_arm.m_171599_(
                            "cube_r5",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(0, 73)
                                    .m_171488_(
                                            -5.5F,
                                            -5.5F,
                                            0.0F,
                                            11.0F,
                                            11.0F,
                                            0.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(0, 73)
                                    .m_171488_(
                                            -5.5F,
                                            -5.5F,
                                            -0.5F,
                                            11.0F,
                                            11.0F,
                                            0.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171514_(0, 73)
                                    .m_171488_(
                                            -5.5F,
                                            -5.5F,
                                            -0.25F,
                                            11.0F,
                                            11.0F,
                                            0.0F,
                                            new CubeDeformation(0.0F)),
                            PartPose.m_171423_(-6.5F, -8.5F, 0.45F, 0.0F, 0.0F, -1.2654F));

            // This shoulder piece pairs with cube_r8. The two boxes are identical, and the poses
            // differ only by ∓3.5 and ∓0.3927. The offsets are (64,36) and (0,15) here against
            // (64,45) and (0,31) there.
            PartDefinition cube_r6 =
                    right_arm.m_171599_(
                            "cube_r6",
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

            // This is the partner of cube_r5. Keep all three sheet depths and the negated first
            // and sixth pose numbers in step with it.
            PartDefinition cube_r7 =
                    left_arm.m_171599_(
                            "cube_r7",
                            CubeListBuilder.m_171558_()
                                    .m_171514_(0, 73)
                                    .m_171480_()
                                    .m_171488_(
                                            -5.5F,
                                            -5.5F,
                                            0.0F,
                                            11.0F,
                                            11.0F,
                                            0.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false)
                                    .m_171514_(0, 73)
                                    .m_171480_()
                                    .m_171488_(
                                            -5.5F,
                                            -5.5F,
                                            -0.5F,
                                            11.0F,
                                            11.0F,
                                            0.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false)
                                    .m_171514_(0, 73)
                                    .m_171480_()
                                    .m_171488_(
                                            -5.5F,
                                            -5.5F,
                                            -0.25F,
                                            11.0F,
                                            11.0F,
                                            0.0F,
                                            new CubeDeformation(0.0F))
                                    .m_171555_(false),
                            PartPose.m_171423_(6.5F, -8.5F, 0.45F, 0.0F, 0.0F, 1.2654F));

            PartDefinition cube_r8 =
                    left_arm.m_171599_(
                            "cube_r8",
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

            // The mesh is finished with the two 128 values. All offsets used above, up to (64,64),
            // stay below 128.
            return LayerDefinition.m_171565_(meshdefinition, 128, 128);
        }

        /**
         * Sets bone's f_104203_ to Math.toRadians(5) × sin(nanoTime / 1e10 × π), a swing of about
         * ±0.0873 with a 20 s period. For example, a reading of 1.5e10 ns gives sin(1.5π) = -1,
         * which yields about -0.0873. The value depends only on the clock.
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
            // animateParts runs before the parent m_7695_, so this frame's drawing sees the new
            // bone value. Both run inside ModelPartHelper.runPreservingTransforms with bone passed
            // alongside.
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
