/*
 * Builds client-side armor geometry for one armor set: a full-body mesh used for every equipment
 * slot except legs, and a separate belt mesh for the legs slot. ForsakenArmorLayers picks, for
 * each slot, both the static geometry builder and the constructor of the matching layer class, so
 * its two overrides must agree on which slot gets which mesh. Each nested layer starts from the
 * inherited createBaseLayer(), puts its named parts on that mesh's root, and wraps the result with
 * a fixed texture size. Both layer classes report themselves as translucent.
 */
package selnenor.vault.gear.model.armor.layers;

import selnenor.vault.dynamodel.model.armor.ArmorLayers;
import selnenor.vault.dynamodel.model.armor.ArmorPieceModel;

import java.util.function.Supplier;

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

public class ForsakenArmorLayers extends ArmorLayers {
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        // Only LEGS gets the leggings mesh; HEAD, CHEST, FEET and any other slot fall through to
        // MainLayer, so one body mesh serves all of them. The method references defer building
        // until the supplier is called.
        return equipmentSlot == EquipmentSlot.LEGS ? LeggingsLayer::createBodyLayer : MainLayer::createBodyLayer;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot) {
        // Uses the same LEGS test as getGeometrySupplier so that a slot's layer instance is paired
        // with the geometry built for that slot; changing one condition without the other would
        // pair a layer class with the other class's mesh.
        return equipmentSlot == EquipmentSlot.LEGS ? LeggingsLayer::new : MainLayer::new;
    }

    @OnlyIn(Dist.CLIENT)
    public static class MainLayer extends ArmorLayers.MainLayer {
        /**
         * Passes the piece definition and the baked root part straight to the base MainLayer; no
         * extra parts are looked up here.
         */
        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        @Override
        public boolean isTranslucent() {
            return true;
        }

        public static LayerDefinition createBodyLayer() {
            // Starting from the base mesh keeps whatever parts the base creates; the named parts
            // below go onto the root taken from it.
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();
            // The head box spans x -5.5 to 5.5, y -9 to 0 and z -5 to 5 (origin plus sizes 11, 9,
            // 10). The three children that follow step backwards, with pose z 5.0, 8.8637 and
            // 11.5661, while shrinking from 8x8x4 to 6x6x4 to 4x6x4. Each is tilted by a steeper
            // negative x rotation: -0.2618, -0.829, -1.2654.
            PartDefinition Head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(86, 32).m_171488_(-5.5F, -9.0F, -5.0F, 11.0F, 9.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            Head.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(112, 19).m_171488_(-2.0F, 0.0F, 0.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -5.0156F, 11.5661F, -1.2654F, 0.0F, 0.0F));
            Head.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(91, 19).m_171488_(-3.0F, 0.0F, 0.0F, 6.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -7.9647F, 8.8637F, -0.829F, 0.0F, 0.0F));
            Head.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(62, 18).m_171488_(-4.0F, 0.0F, 0.0F, 8.0F, 8.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -9.0F, 5.0F, -0.2618F, 0.0F, 0.0F));
            // The body box spans x -5 to 5, y -1 to 12 and z -3 to 3. cube_r4 and cube_r5 sit at x
            // 3 and -3 with z 4.1, just behind the back face at z 3, and carry opposite z
            // rotations of 0.7854 and -0.7854.
            PartDefinition Body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-5.0F, -1.0F, -3.0F, 10.0F, 13.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            Body.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(87, 8).m_171480_().m_171488_(-2.0F, -1.0F, -1.0F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(3.0F, 2.0F, 4.1F, 0.0F, 0.0F, 0.7854F));
            Body.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(87, 8).m_171488_(-1.0F, -1.0F, -1.0F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.0F, 2.0F, 4.1F, 0.0F, 0.0F, -0.7854F));
            // bone and bone2 hold no cubes of their own; they only place their children at x -3
            // and 3 relative to the body, the same points used by cube_r5 and cube_r4.
            PartDefinition bone = Body.m_171599_("bone", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.0F, 2.0F, 4.1F));
            bone.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(108, 2).m_171488_(-1.5181F, -1.2702F, 7.762F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.0284F, -15.0F, 0.5F, -0.7738F, -1.1298F, 0.0882F));
            bone.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(98, 2).m_171488_(-1.5181F, -1.2702F, 7.762F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(36, 17).m_171488_(-1.5181F, -1.2702F, 2.762F, 2.0F, 2.0F, 6.0F, new CubeDeformation(-0.3F)).m_171514_(49, 16).m_171488_(-1.5181F, -1.2702F, 0.762F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.8284F, 0.0F, 0.0F, -0.7738F, -1.1298F, 0.0882F));
            bone.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(33, -23).m_171488_(0.7F, -13.3F, -18.7F, 0.0F, 14.0F, 23.0F, new CubeDeformation(0.0F)).m_171514_(0, 21).m_171488_(-0.3F, -0.3F, -7.7F, 2.0F, 2.0F, 8.0F, new CubeDeformation(-0.31F)), PartPose.m_171423_(-7.8027F, -2.1406F, 2.6924F, -1.472F, -1.1298F, 0.0882F));
            bone.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(81, -5).m_171488_(0.0F, -6.0F, -5.0F, 0.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)).m_171514_(22, 21).m_171488_(-1.0F, -1.0F, -5.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(-0.3F)), PartPose.m_171423_(-6.4118F, 2.4562F, 2.6214F, -1.7774F, -1.1298F, 0.0882F));
            // bone2 mirrors bone: its children use negated x offsets (7.8027 against -7.8027) and
            // negated y and z rotations (1.1298 against -1.1298). Their box origins are reflected
            // too: bone's 2-wide boxes run from -1.5181 to 0.4819, and bone2's run from -0.4819 to
            // 1.5181. Each of bone2's boxes also gets the m_171480_ and m_171555_(false) pair, as
            // the left arm and left leg do.
            PartDefinition bone2 = Body.m_171599_("bone2", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.0F, 2.0F, 4.1F));
            bone2.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(108, 2).m_171480_().m_171488_(-0.4819F, -1.2702F, 7.762F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-1.0284F, -15.0F, 0.5F, -0.7738F, 1.1298F, -0.0882F));
            bone2.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(98, 2).m_171480_().m_171488_(-0.4819F, -1.2702F, 7.762F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(36, 17).m_171480_().m_171488_(-0.4819F, -1.2702F, 2.762F, 2.0F, 2.0F, 6.0F, new CubeDeformation(-0.3F)).m_171555_(false).m_171514_(49, 16).m_171480_().m_171488_(-0.4819F, -1.2702F, 0.762F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.8284F, 0.0F, 0.0F, -0.7738F, 1.1298F, -0.0882F));
            bone2.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(33, -23).m_171480_().m_171488_(-0.7F, -13.3F, -18.7F, 0.0F, 14.0F, 23.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(0, 21).m_171480_().m_171488_(-1.7F, -0.3F, -7.7F, 2.0F, 2.0F, 8.0F, new CubeDeformation(-0.31F)).m_171555_(false), PartPose.m_171423_(7.8027F, -2.1406F, 2.6924F, -1.472F, 1.1298F, -0.0882F));
            bone2.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(81, -5).m_171480_().m_171488_(0.0F, -6.0F, -5.0F, 0.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(22, 21).m_171480_().m_171488_(-1.0F, -1.0F, -5.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(-0.3F)).m_171555_(false), PartPose.m_171423_(6.4118F, 2.4562F, 2.6214F, -1.7774F, 1.1298F, -0.0882F));
            // The right arm's 6-wide boxes start at x -4 and span -4 to 2, while the left arm's
            // start at -2 and span -2 to 4, mirroring about the pivots at x -5 and 5. Every arm
            // box uses a -0.45 deformation.
            PartDefinition RightArm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(27, 34).m_171488_(-4.0F, 7.55F, -2.0F, 6.0F, 4.45F, 5.0F, new CubeDeformation(-0.45F)).m_171514_(0, 34).m_171488_(-4.0F, -3.0F, -3.0F, 6.0F, 11.45F, 6.0F, new CubeDeformation(-0.45F)), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
            // This sub-box hangs below the arm pivot at y 12.575 and is tilted 0.3927 in x; the
            // left arm repeats it at x 1 instead of -1.
            RightArm.m_171599_("RightArm_r1", CubeListBuilder.m_171558_().m_171514_(28, 45).m_171488_(-2.5F, -2.225F, -1.5F, 5.0F, 4.45F, 3.0F, new CubeDeformation(-0.45F)), PartPose.m_171423_(-1.0F, 12.575F, 1.5F, 0.3927F, 0.0F, 0.0F));
            PartDefinition LeftArm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(27, 34).m_171480_().m_171488_(-2.0F, 7.55F, -2.0F, 6.0F, 4.45F, 5.0F, new CubeDeformation(-0.45F)).m_171555_(false).m_171514_(0, 34).m_171480_().m_171488_(-2.0F, -3.0F, -3.0F, 6.0F, 11.45F, 6.0F, new CubeDeformation(-0.45F)).m_171555_(false), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
            LeftArm.m_171599_("LeftArm_r1", CubeListBuilder.m_171558_().m_171514_(28, 45).m_171480_().m_171488_(-2.5F, -2.225F, -1.5F, 5.0F, 4.45F, 3.0F, new CubeDeformation(-0.45F)).m_171555_(false), PartPose.m_171423_(1.0F, 12.575F, 1.5F, 0.3927F, 0.0F, 0.0F));
            // The legs use a positive 0.52 deformation, unlike the negative values on the arms,
            // and pivot at x -1.9 and 1.9, y 12.
            partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(54, 36).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.52F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
            partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(54, 36).m_171480_().m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.52F)).m_171555_(false), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
            // 128 by 128 is the texture size paired with the offsets above, which reach as high as
            // 112 across; the leggings mesh uses 64 by 32 instead.
            return LayerDefinition.m_171565_(meshdefinition, 128, 128);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class LeggingsLayer extends ArmorLayers.LeggingsLayer {
        public LeggingsLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        @Override
        public boolean isTranslucent() {
            // Always true, matching MainLayer, so the legs piece is treated the same way as the
            // other slots.
            return true;
        }

        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();

            // Everything lives in one part named belt, made of four boxes. The first is 10x14x6,
            // shrunk by -0.45 and spanning y 10 to 24. The next three are 1-deep plates that step
            // back in z (2.5 to 3.5, 3.5 to 4.5, 4.5 to 5.5) and narrow from 8 to 6 to 4 wide. All
            // three end at y 23.55 (13.55+10, 16.55+7, 19.55+4).
            partdefinition.m_171599_("belt", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-5.0F, 10.0F, -3.0F, 10.0F, 14.0F, 6.0F, new CubeDeformation(-0.45F))
                            .m_171514_(0, 21).m_171488_(-4.0F, 13.55F, 2.5F, 8.0F, 10.0F, 1.0F, new CubeDeformation(0.0F))
                            .m_171514_(19, 21).m_171488_(-3.0F, 16.55F, 3.5F, 6.0F, 7.0F, 1.0F, new CubeDeformation(0.0F))
                            .m_171514_(27, 0).m_171488_(-2.0F, 19.55F, 4.5F, 4.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            // The smaller 64 by 32 size fits this mesh, whose offsets stay within 0 to 27 across
            // and 0 to 21 down.
            return LayerDefinition.m_171565_(meshdefinition, 64, 32);
        }
    }
}
