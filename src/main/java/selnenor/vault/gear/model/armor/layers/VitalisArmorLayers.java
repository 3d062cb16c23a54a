/*
 * Builds one client-side armor mesh and hands it out for every equipment slot. getGeometrySupplier
 * points at MainLayer.createBodyLayer, which builds the mesh: it starts from the superclass base
 * layer, attaches a body and two arms with rotated child pieces, and packs the result into a 128
 * by 128 layer definition. getLayerSupplier points at the MainLayer constructor, which wraps the
 * baked ModelPart. Neither method reads its slot argument, so every piece shares this one mesh.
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

public class VitalisArmorLayers extends ArmorLayers {

    /**
     * The slot is never consulted, so each slot receives the same createBodyLayer supplier.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot slot) {
        return MainLayer::createBodyLayer;
    }

    /**
     * The constructor reference fits VaultArmorLayerSupplier because MainLayer takes exactly an
     * ArmorPieceModel and a ModelPart.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public ArmorLayers.VaultArmorLayerSupplier<? extends ArmorLayers.BaseLayer> getLayerSupplier(EquipmentSlot slot) {
        return MainLayer::new;
    }
    
    public static class MainLayer extends ArmorLayers.MainLayer {

        public MainLayer(ArmorPieceModel layer, ModelPart model) {
            super(layer, model);
        }

        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            // Parts added here are top-level siblings; pieces such as Body_r1 are added to Body
            // instead, so they inherit Body's pose.
            PartDefinition partdefinition = meshdefinition.m_171576_();
            // The first three cubes share one origin and footprint but grow in inflation (0, 0.2,
            // 0.4) while shrinking in height (13, 10, 7), giving nested shells; the last two widen
            // the top to 12 by 8 from y = -1.
            PartDefinition Body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 12).m_171488_(-5.0F, 0.0F, -3.0F, 10.0F, 13.0F, 6.0F, new CubeDeformation(0.0F))
                    .m_171514_(32, 12).m_171488_(-5.0F, 0.0F, -3.0F, 10.0F, 10.0F, 6.0F, new CubeDeformation(0.2F))
                    .m_171514_(40, 28).m_171488_(-5.0F, 0.0F, -3.0F, 10.0F, 7.0F, 6.0F, new CubeDeformation(0.4F))
                    .m_171514_(0, 0).m_171488_(-6.0F, -1.0F, -4.0F, 12.0F, 4.0F, 8.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 31).m_171488_(-6.0F, -1.0F, -4.0F, 12.0F, 2.0F, 8.0F, new CubeDeformation(0.2F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // Body_r1 and Body_r2 mirror each other: the y and z rotations are negated (0.5279,
            // 0.1993 against -0.5279, -0.1993) while the x tilt stays 0.2785 radians. The -0.2
            // deformation makes the tallest cube slightly thinner than the cubes layered over it.
            PartDefinition Body_r1 = Body.m_171599_("Body_r1", CubeListBuilder.m_171558_().m_171514_(42, 73).m_171488_(-1.0F, -7.0F, -3.0F, 6.0F, 3.0F, 5.0F, new CubeDeformation(0.2F))
                    .m_171514_(0, 59).m_171488_(-1.0F, -7.0F, -3.0F, 6.0F, 10.0F, 5.0F, new CubeDeformation(-0.2F))
                    .m_171514_(68, 66).m_171488_(-1.0F, -7.0F, -3.0F, 6.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 6.4F, 0.0F, 0.2785F, 0.5279F, 0.1993F));

            PartDefinition Body_r2 = Body.m_171599_("Body_r2", CubeListBuilder.m_171558_().m_171514_(0, 74).m_171488_(-4.0F, -5.0F, -2.0F, 6.0F, 3.0F, 5.0F, new CubeDeformation(0.2F))
                    .m_171514_(24, 58).m_171488_(-4.0F, -5.0F, -2.0F, 6.0F, 10.0F, 5.0F, new CubeDeformation(-0.2F))
                    .m_171514_(68, 55).m_171488_(-4.0F, -5.0F, -2.0F, 6.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.4268F, 4.805F, -1.8093F, 0.2785F, -0.5279F, -0.1993F));

            // Rotated 1.2217 radians, about 70 degrees, about x around a pivot 10 units down the
            // body; the three cubes step in depth from 4 to 5 to 6.
            PartDefinition Body_r3 = Body.m_171599_("Body_r3", CubeListBuilder.m_171558_().m_171514_(72, 37).m_171488_(-4.0F, -4.0F, -1.0F, 8.0F, 4.0F, 4.0F, new CubeDeformation(0.4F))
                    .m_171514_(64, 10).m_171488_(-4.0F, -4.0F, -2.0F, 8.0F, 4.0F, 5.0F, new CubeDeformation(0.2F))
                    .m_171514_(40, 0).m_171488_(-4.0F, -4.0F, -3.0F, 8.0F, 4.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 10.0F, 0.0F, 1.2217F, 0.0F, 0.0F));

            // Body_r4 and Body_r5 form a left-right pair: x offsets 2.5 and -2.5, z rotations
            // -0.0873 and 0.0873 radians (about 5 degrees). Each pairs a plain cube with a
            // 0.4-inflated copy shifted 0.75 further back.
            PartDefinition Body_r4 = Body.m_171599_("Body_r4", CubeListBuilder.m_171558_().m_171514_(0, 82).m_171488_(-1.5F, -2.5F, -3.0F, 3.0F, 5.0F, 6.0F, new CubeDeformation(0.0F))
                    .m_171514_(42, 81).m_171488_(-1.5F, -2.5F, -3.75F, 3.0F, 5.0F, 6.0F, new CubeDeformation(0.4F)), PartPose.m_171423_(2.5F, 2.5F, 1.75F, 0.0F, 0.0F, -0.0873F));

            PartDefinition Body_r5 = Body.m_171599_("Body_r5", CubeListBuilder.m_171558_().m_171514_(82, 77).m_171488_(-1.5F, -2.5F, -3.0F, 3.0F, 5.0F, 6.0F, new CubeDeformation(0.0F))
                    .m_171514_(64, 77).m_171488_(-1.5F, -2.5F, -3.75F, 3.0F, 5.0F, 6.0F, new CubeDeformation(0.4F)), PartPose.m_171423_(-2.5F, 2.5F, 1.75F, 0.0F, 0.0F, 0.0873F));

            // Four 1-deep plates at z = 2, 0.35, -1.35 and -3 sit over a 6-deep cube at the same
            // height. The pivot x of -5 mirrors left_arm's 5.
            PartDefinition RightArm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(90, 52).m_171488_(-4.0F, 8.5F, 2.0F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.2F))
                    .m_171514_(90, 62).m_171488_(-4.0F, 8.5F, 0.35F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.2F))
                    .m_171514_(90, 67).m_171488_(-4.0F, 8.5F, -1.35F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.2F))
                    .m_171514_(90, 72).m_171488_(-4.0F, 8.5F, -3.0F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.2F))
                    .m_171514_(68, 0).m_171488_(-4.0F, 8.5F, -3.0F, 6.0F, 4.0F, 6.0F, new CubeDeformation(0.1F))
                    .m_171514_(72, 45).m_171488_(-4.0F, 6.3F, -3.0F, 6.0F, 1.0F, 6.0F, new CubeDeformation(0.4F))
                    .m_171514_(0, 41).m_171488_(-4.0F, -3.0F, -3.0F, 6.0F, 11.5F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

            // Mirrors LeftArm_r5: offset -1 against 1, z rotation -0.0873 against 0.0873.
            PartDefinition RightArm_r1 = RightArm.m_171599_("RightArm_r1", CubeListBuilder.m_171558_().m_171514_(64, 19).m_171488_(-3.0F, -1.5F, -3.0F, 6.0F, 3.0F, 6.0F, new CubeDeformation(0.5F)), PartPose.m_171423_(-1.0F, -2.5F, 0.0F, 0.0F, 0.0F, -0.0873F));

            // The empty cube list makes bone a pure pivot; its -0.1309 radian y turn (about -7.5
            // degrees) carries over to RightArm_r2.
            PartDefinition bone = RightArm.m_171599_("bone", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.75F, -3.2052F, -0.8839F, 0.0F, -0.1309F, 0.0F));

            // This offset nearly cancels bone's: x -4.75 + 1.25 = -3.5, y -3.2052 + 3.0052 = -0.2,
            // z -0.8839 + 0.8839 = 0. The pieces therefore stay near the arm pivot and gain a
            // -0.7854 radian (-45 degree) x tilt on top of the y turn.
            PartDefinition RightArm_r2 = bone.m_171599_("RightArm_r2", CubeListBuilder.m_171558_().m_171514_(76, 88).m_171488_(-3.0F, -2.0F, -8.0F, 1.0F, 4.0F, 6.0F, new CubeDeformation(0.0F))
                    .m_171514_(22, 73).m_171488_(-2.0F, -3.0F, -9.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
                    .m_171514_(90, 10).m_171488_(-3.0F, -8.0F, -2.0F, 1.0F, 10.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(48, 55).m_171488_(-2.0F, -9.0F, -3.0F, 4.0F, 12.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.25F, 3.0052F, 0.8839F, -0.7854F, 0.0F, 0.0F));

            PartDefinition LeftArm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(24, 41).m_171488_(-2.0F, -3.0F, -3.0F, 6.0F, 11.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(5.0F, 2.0F, 0.0F));

            PartDefinition LeftArm_r1 = LeftArm.m_171599_("LeftArm_r1", CubeListBuilder.m_171558_().m_171514_(60, 88).m_171488_(-2.0F, -3.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.0F, 3.0F, 0.0F, 0.0F, 0.0F, 0.1309F));

            // The -0.5 deformation shrinks this 4 by 6 by 8 cube on every side, to an effective 3
            // by 5 by 7.
            PartDefinition LeftArm_r2 = LeftArm.m_171599_("LeftArm_r2", CubeListBuilder.m_171558_().m_171514_(48, 41).m_171488_(-2.0F, -3.0F, -4.0F, 4.0F, 6.0F, 8.0F, new CubeDeformation(-0.5F)), PartPose.m_171423_(3.0F, 3.0F, 0.0F, 0.0F, 0.0F, 0.0873F));

            PartDefinition LeftArm_r3 = LeftArm.m_171599_("LeftArm_r3", CubeListBuilder.m_171558_().m_171514_(90, 57).m_171488_(-2.5F, -1.5F, -1.0F, 5.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.2481F, -3.9564F, 0.0F, 0.0F, 0.0F, 0.3054F));

            PartDefinition LeftArm_r4 = LeftArm.m_171599_("LeftArm_r4", CubeListBuilder.m_171558_().m_171514_(18, 85).m_171488_(-2.0F, -1.5F, -2.0F, 5.0F, 3.0F, 5.0F, new CubeDeformation(0.5F)), PartPose.m_171423_(1.5F, -3.0F, -0.5F, 0.0F, 0.0F, 0.0873F));

            PartDefinition LeftArm_r5 = LeftArm.m_171599_("LeftArm_r5", CubeListBuilder.m_171558_().m_171514_(72, 28).m_171488_(-3.0F, -1.5F, -3.0F, 6.0F, 3.0F, 6.0F, new CubeDeformation(0.5F)), PartPose.m_171423_(1.0F, -2.5F, 0.0F, 0.0F, 0.0F, 0.0873F));

            // Every texture offset above must fit this sheet. For example, the plate at (90, 52)
            // spans 2 * (6 + 1) = 14 columns, ending at 104, and the cube at (76, 88) spans 6 + 4
            // = 10 rows, ending at 98.
            return LayerDefinition.m_171565_(meshdefinition, 128, 128);
        }

    }
}
