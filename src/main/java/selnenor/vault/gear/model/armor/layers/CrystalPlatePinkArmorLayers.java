/*
 * Builds the client-side mesh for an armor model with head, body, two arm and two leg parts, and
 * hangs angled plates and spikes under the body and both arms. Both overrides ignore the slot they
 * receive, so every equipment slot gets the same pair of suppliers. getGeometrySupplier hands out
 * createBodyLayer, which builds a fresh LayerDefinition. getLayerSupplier hands out the MainLayer
 * constructor, which takes an ArmorPieceModel and a root ModelPart and passes both to the parent
 * layer.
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

public class CrystalPlatePinkArmorLayers extends ArmorLayers {
    public CrystalPlatePinkArmorLayers() {
    }

    /**
     * Returns a method reference rather than a built mesh, so no geometry is made until the
     * supplier's get is called. The slot argument is unused, so a helmet request and a boots
     * request receive the same full-body definition.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        return MainLayer::createBodyLayer;
    }

    /**
     * Also independent of the slot: MainLayer::new resolves to the two-argument constructor below,
     * which forwards straight to ArmorLayers.MainLayer.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot) {
        return MainLayer::new;
    }

    @OnlyIn(Dist.CLIENT)
    public static class MainLayer extends ArmorLayers.MainLayer {
        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        /**
         * Static and stateless: each call builds a new MeshDefinition, so repeated calls never
         * share parts. Pieces added through body, right_arm or left_arm go under that part's
         * PartDefinition rather than the root.
         */
        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();
            // The head box spans -4..4 on x and z and -8..0 on y; CubeDeformation(1.0F) grows it
            // by 1 on every side, giving 10 by 10 by 10.
            partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(32, 22).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(1.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            // Body has four boxes. The first is an 8x12x4 core grown by 1.01F to 10.02 x 14.02 x
            // 6.02, just over the 1.0F used by head, arms and legs. Next come two zero-depth 10x15
            // panels at z = -4.1 and z = 4.0, covering y 7..22. Last is a 12x9x9 shell over x
            // -6..6, y -1..8 and z -4..5.
            PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(42, 0).m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(1.01F)).m_171514_(52, 51).m_171488_(-5.0F, 7.0F, -4.1F, 10.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)).m_171514_(32, 51).m_171488_(-5.0F, 7.0F, 4.0F, 10.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)).m_171514_(0, 0).m_171488_(-6.0F, -1.0F, -4.0F, 12.0F, 9.0F, 9.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            // cube_r1 and cube_r8 are left-right counterparts: every box's x range is reflected,
            // for example -3.125..-1.125 here against 1.125..3.125 there. The pose negates the x
            // translation and the last two angles (0.3491, -0.0698 here, -0.3491, 0.0698 there).
            // Only this side wraps each box in m_171480_() and m_171555_(false).
            body.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 18).m_171480_().m_171488_(-3.125F, -4.875F, 1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(72, 50).m_171480_().m_171488_(1.625F, -2.875F, -2.75F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(56, 38).m_171480_().m_171488_(1.625F, -3.875F, 0.75F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(0, 42).m_171480_().m_171488_(-1.125F, -3.375F, 2.5F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(0, 71).m_171480_().m_171488_(-1.125F, -6.875F, -3.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-3.375F, 3.375F, -5.75F, 1.3526F, 0.3491F, -0.0698F));
            // Reuses the (72, 50) and (56, 38) boxes of cube_r1, reflected front to back. Pose z
            // moves from -5.75 to 3.75, the first two angles change sign, and the box z ranges
            // swap between -2.75..-0.75 and 0.75..2.75.
            body.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(72, 50).m_171480_().m_171488_(1.625F, -2.875F, 0.75F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(56, 38).m_171480_().m_171488_(1.625F, -3.875F, -2.75F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-3.375F, 3.375F, 3.75F, -1.3526F, -0.3491F, -0.0698F));
            // cube_r3, r5, r6 and r7 are four copies of one 2x8x4 box, placed at x = ±2.2702 and z
            // = 6.1114 or -8.1114; those z values are centred on -1 ((6.1114 - 8.1114) / 2). Each
            // pose flips angle signs to suit its corner, and only the negative-x copies use the
            // m_171480_ wrapping.
            body.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(32, 66).m_171480_().m_171488_(-1.0F, -4.0F, -2.0F, 2.0F, 8.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-2.2702F, 2.8909F, 6.1114F, -1.1621F, 0.0225F, -1.1174F));
            // Mirrors cube_r2 across x under the same sign rule as cube_r1 and cube_r8: the box
            // moves from 1.625..3.625 to -3.625..-1.625, and the pose goes from -3.375 to 3.375.
            body.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(56, 38).m_171488_(-3.625F, -3.875F, -2.75F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(72, 50).m_171488_(-3.625F, -2.875F, 0.75F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.375F, 3.375F, 3.75F, -1.3526F, 0.3491F, 0.0698F));
            body.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(32, 66).m_171488_(-1.0F, -4.0F, -2.0F, 2.0F, 8.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.2702F, 2.8909F, 6.1114F, -1.1621F, -0.0225F, 1.1174F));
            body.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(32, 66).m_171488_(-1.0F, -4.0F, -2.0F, 2.0F, 8.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.2702F, 2.8909F, -8.1114F, 1.1621F, 0.0225F, 1.1174F));
            body.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(32, 66).m_171480_().m_171488_(-1.0F, -4.0F, -2.0F, 2.0F, 8.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-2.2702F, 2.8909F, -8.1114F, 1.1621F, -0.0225F, -1.1174F));
            body.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(0, 18).m_171488_(1.125F, -4.875F, 1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(72, 50).m_171488_(-3.625F, -2.875F, -2.75F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(56, 38).m_171488_(-3.625F, -3.875F, 0.75F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(0, 42).m_171488_(-0.875F, -3.375F, 2.5F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171514_(0, 71).m_171488_(-0.875F, -6.875F, -3.0F, 2.0F, 9.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.375F, 3.375F, -5.75F, 1.3526F, -0.3491F, 0.0698F));
            // cube_r9 and cube_r10 are 6x5x8 blocks with reflected x ranges (-3.9482..2.0518 and
            // -2.0518..3.9482). They share the translations of cube_r1 and cube_r8 but use a
            // steeper second angle, 0.7303 instead of 0.3491.
            body.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(0, 42).m_171480_().m_171488_(-3.9482F, -0.7363F, -4.0F, 6.0F, 5.0F, 8.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-3.375F, 3.375F, -5.75F, 1.2943F, 0.7303F, -0.1812F));
            body.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(0, 42).m_171488_(-2.0518F, -0.7363F, -4.0F, 6.0F, 5.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.375F, 3.375F, -5.75F, 1.2943F, -0.7303F, 0.1812F));
            // The arm box spans x -3.1..0.9 about a pivot at (-5, 2, 0); left_arm uses -0.9..3.1
            // about (5, 2, 0), so each arm extends 3.1 outward from its pivot.
            PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(64, 28).m_171488_(-3.1F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(1.0F)), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
            // cube_r11 and cube_r12 each stack three 1-deep slabs, 6 wide, at the same
            // translation, with reflected x ranges (-0.9671..5.0329 against -5.0329..0.9671). In
            // cube_r12 the first angle becomes 3.1416 and the third becomes -2.0508, which is
            // 1.0908 - 3.1416.
            right_arm.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(44, 72).m_171488_(-0.9671F, 0.6173F, -2.3347F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(64, 44).m_171488_(-0.7045F, -2.3457F, -1.7008F, 6.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(44, 66).m_171488_(-0.2652F, -5.1173F, -0.6402F, 6.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-5.9816F, -1.8909F, 0.237F, 0.0F, 1.1781F, 1.0908F));
            right_arm.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(8, 71).m_171488_(-5.0329F, 0.6173F, -2.3347F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(42, 16).m_171488_(-5.2955F, -2.3457F, -1.7008F, 6.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(58, 66).m_171488_(-5.7348F, -5.1173F, -0.6402F, 6.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-5.9816F, -1.8909F, 0.237F, 3.1416F, 1.1781F, -2.0508F));
            // A 7x2x10 plate tilted 0.3927 on the last angle; cube_r16 on the left arm uses
            // -0.3927 and x range -5..2 instead of -2..5.
            right_arm.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(3, 30).m_171488_(-2.0F, -2.5F, -5.0F, 7.0F, 2.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.75F, 1.25F, 0.25F, 0.0F, 0.0F, 0.3927F));
            PartDefinition left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(64, 28).m_171480_().m_171488_(-0.9F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(1.0F)).m_171555_(false), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
            // Combines the texture pairs of cube_r11 with the x ranges of cube_r12, at pose x
            // 5.9816 with the last two angles negated.
            left_arm.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(44, 72).m_171480_().m_171488_(-5.0329F, 0.6173F, -2.3347F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(64, 44).m_171480_().m_171488_(-5.2955F, -2.3457F, -1.7008F, 6.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(44, 66).m_171480_().m_171488_(-5.7348F, -5.1173F, -0.6402F, 6.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(5.9816F, -1.8909F, 0.237F, 0.0F, -1.1781F, -1.0908F));
            // The reverse pairing: texture pairs from cube_r12 with x ranges from cube_r11.
            left_arm.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(8, 71).m_171480_().m_171488_(-0.9671F, 0.6173F, -2.3347F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(42, 16).m_171480_().m_171488_(-0.7045F, -2.3457F, -1.7008F, 6.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(58, 66).m_171480_().m_171488_(-0.2652F, -5.1173F, -0.6402F, 6.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(5.9816F, -1.8909F, 0.237F, 3.1416F, -1.1781F, 2.0508F));
            left_arm.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(3, 30).m_171480_().m_171488_(-5.0F, -2.5F, -5.0F, 7.0F, 2.0F, 10.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(4.75F, 1.25F, 0.25F, 0.0F, 0.0F, -0.3927F));
            // Each leg is a single 4x12x4 box grown by 1.0F. The pivots at x = ±1.9, y = 12 mirror
            // each other, and each leg reads its own pair, (16, 55) or (0, 55).
            partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(16, 55).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(1.0F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
            partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 55).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(1.0F)), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
            // Finishes the mesh with 128 and 128; the integer pairs used above go as high as 72 on
            // either axis.
            return LayerDefinition.m_171565_(meshdefinition, 128, 128);
        }
    }
}
