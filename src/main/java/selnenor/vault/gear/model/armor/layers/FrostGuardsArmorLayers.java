/*
 * Supplies client-side geometry for an armor model built from two leg attachments. The mesh starts
 * from the inherited base layer and adds cube groups under right_leg and left_leg, and MainLayer
 * wraps the resulting ModelPart. Both overrides return method references rather than instances, so
 * the mesh is built only when the caller invokes the supplier, and a MainLayer is made only when
 * the caller passes a descriptor and part.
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

public class FrostGuardsArmorLayers extends ArmorLayers {

    /**
     * Ignores the slot, so every equipment slot gets this same leg-only mesh.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot slot) {
        return MainLayer::createBodyLayer;
    }

    /**
     * Also ignores the slot; the returned constructor reference matches the (descriptor, part)
     * signature that VaultArmorLayerSupplier expects.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot slot) {
        return MainLayer::new;
    }

    /**
     * Holds no extra state; it only supplies createBodyLayer as the geometry for the inherited
     * layer behaviour.
     */
    @OnlyIn(Dist.CLIENT)
    public static class MainLayer extends ArmorLayers.MainLayer {

        /**
         * Forwards both arguments unchanged, so any checks on descriptor or part happen in the
         * parent constructor.
         */
        public MainLayer(ArmorPieceModel descriptor, ModelPart part) {
            super(descriptor, part);
        }

        /**
         * Static and argument-free so it fits Supplier<LayerDefinition>; each call rebuilds the
         * whole mesh from scratch.
         */
        public static LayerDefinition createBodyLayer() {
            // The parts below attach to the root of the inherited base mesh rather than to a fresh
            // mesh, so whatever the base layer defines stays in the result.
            MeshDefinition modelPartData = createBaseLayer();
            PartDefinition root = modelPartData.m_171576_();
            // The leg pivots mirror each other on x, -1.9 here and 1.9 for left_leg, both at 12.0
            // on y; every later offset is relative to its parent part.
            PartDefinition rightLeg = root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9f, 12.0f, 0.0f));
            // Holds the main 6 by 7 by 5 cube directly; the cube_r children below add rotated
            // pieces around it and only exist to carry their poses.
            PartDefinition bone = rightLeg.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(0.5f, -3.5767f, -4.4465f, 6.0f, 7.0f, 5.0f, new CubeDeformation(0.0f)), PartPose.m_171419_(-3.85f, 8.5767f, 1.6965f));
            PartDefinition cube_r1 = bone.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(27, 30).m_171488_(-1.0f, -0.4413f, -0.9881f, 2.0f, 4.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-1.1523f, 0.2335f, -4.3925f, 0.6287f, 0.2092f, -0.5312f));
            PartDefinition cube_r2 = bone.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(23, 20).m_171488_(-1.25f, -0.9413f, -1.9881f, 2.0f, 7.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-0.5f, -2.9193f, -0.7351f, -0.1278f, -0.0283f, -0.2164f));
            PartDefinition cube_r3 = bone.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(9, 26).m_171488_(-1.5f, -2.1913f, -0.9881f, 2.0f, 6.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(0.0f, -0.5f, 0.0f, -0.4765f, -0.0603f, -0.1163f));
            // Together with cube_r5 this forms a matched pair: same integer pair (23, 0), same 4
            // by 7 by 2 size, and angle values of -0.3054 and 0.3054, giving one tilted plate on
            // each side.
            PartDefinition cube_r4 = bone.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(23, 0).m_171488_(-2.0f, -3.5f, -1.5f, 4.0f, 7.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(3.5f, -0.0767f, 1.4535f, -0.3054f, 0.0f, 0.0f));
            PartDefinition cube_r5 = bone.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(23, 0).m_171488_(-2.0f, -3.5f, -0.5f, 4.0f, 7.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(3.5f, -0.0767f, -5.3465f, 0.3054f, 0.0f, 0.0f));
            // An empty pivot, so the six small 1-wide cubes under it can share an offset of
            // (-0.4652, 0.8519, 0.7636) from bone.
            PartDefinition bone3 = bone.m_171599_("bone3", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.4652f, 0.8519f, 0.7636f));
            PartDefinition cube_r6 = bone3.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(37, 37).m_171488_(-0.5f, -1.5f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(0.0f, 0.0f, 0.0f, -0.9963f, -0.1678f, 0.0064f));
            PartDefinition cube_r7 = bone3.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(36, 0).m_171488_(-1.0f, -4.8087f, -0.5119f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(0.4652f, -1.3519f, -0.7636f, -0.4765f, -0.0603f, -0.1163f));
            PartDefinition cube_r8 = bone3.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(36, 5).m_171488_(-0.75f, -3.5587f, -1.5119f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-0.0348f, -3.7712f, -1.4987f, -0.1278f, -0.0283f, -0.2164f));
            PartDefinition cube_r9 = bone3.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(9, 35).m_171488_(-0.75f, -3.5587f, -1.5119f, 1.0f, 4.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-0.0848f, -1.2212f, -1.7487f, -0.0887f, -0.0964f, -0.8248f));
            PartDefinition cube_r10 = bone3.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(36, 15).m_171488_(-0.75f, -3.5587f, -1.5119f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-0.0848f, -1.7712f, -2.0487f, 0.5484f, -0.1678f, 0.0064f));
            PartDefinition cube_r11 = bone3.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(36, 10).m_171488_(-0.5f, -3.0587f, -0.5119f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-0.6871f, -0.6185f, -5.1561f, 0.6287f, 0.2092f, -0.5312f));
            // Mirror of the right side; rotation values mostly flip the sign of their last two
            // angles, for example cube_r3 (-0.4765, -0.0603, -0.1163) becomes cube_r12 (-0.4765,
            // 0.0603, 0.1163).
            PartDefinition left_leg = root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9f, 12.0f, 0.0f));
            // The box origin and pose differ from bone's, with the box starting at z 0.5 instead
            // of -4.4465 and the pose z moving from 1.6965 to -3.25, so the left copy is not a
            // plain mirror of the right.
            PartDefinition bone2 = left_leg.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(0, 13).m_171488_(-2.5f, -3.5f, 0.5f, 6.0f, 7.0f, 5.0f, new CubeDeformation(0.0f)), PartPose.m_171419_(-0.15f, 8.5f, -3.25f));
            PartDefinition cube_r12 = bone2.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(18, 30).m_171488_(-0.5f, -2.1913f, -0.9881f, 2.0f, 6.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(4.0f, -0.4233f, 4.9465f, -0.4765f, 0.0603f, 0.1163f));
            PartDefinition cube_r13 = bone2.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(0, 26).m_171488_(-0.75f, -0.9413f, -1.9881f, 2.0f, 7.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(4.5f, -2.8426f, 4.2114f, -0.1278f, 0.0283f, 0.2164f));
            PartDefinition cube_r14 = bone2.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(32, 20).m_171488_(-1.0f, -0.4413f, -0.9881f, 2.0f, 4.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(5.1523f, 0.3102f, 0.554f, 0.6287f, -0.2092f, 0.5312f));
            // Pairs with cube_r16 like cube_r4 and cube_r5, but uses (23, 10) and offsets of z 6.4
            // and -0.4 to fit bone2's box.
            PartDefinition cube_r15 = bone2.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(23, 10).m_171488_(-2.0f, -3.5f, -1.5f, 4.0f, 7.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(0.0f, 0.0f, 6.4f, -0.3054f, 0.0f, 0.0f));
            PartDefinition cube_r16 = bone2.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(23, 10).m_171488_(-2.0f, -3.5f, -0.5f, 4.0f, 7.0f, 2.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(0.0f, 0.0f, -0.4f, 0.3054f, 0.0f, 0.0f));
            // The pivot sits at (5.1523, 0.3102, 0.554), the exact offset cube_r14 uses, so
            // children with zero offset line up with that cube.
            PartDefinition bone4 = bone2.m_171599_("bone4", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.1523f, 0.3102f, 0.554f));
            // With zero offset and the same three angles as cube_r14, this cube shares cube_r14's
            // pivot and orientation.
            PartDefinition cube_r17 = bone4.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(36, 27).m_171488_(-0.5f, -3.0587f, -0.5119f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.6287f, -0.2092f, 0.5312f));
            PartDefinition cube_r18 = bone4.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(36, 32).m_171488_(-0.25f, -3.5587f, -1.5119f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-0.6023f, -1.1527f, 3.1074f, 0.5484f, 0.1678f, -0.0064f));
            PartDefinition cube_r19 = bone4.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(0, 36).m_171488_(-0.25f, -3.5587f, -1.5119f, 1.0f, 4.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-0.6023f, -0.6027f, 3.4074f, -0.0887f, 0.0964f, 0.8248f));
            PartDefinition cube_r20 = bone4.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(27, 37).m_171488_(-0.25f, -3.5587f, -1.5119f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-0.6523f, -3.1527f, 3.6574f, -0.1278f, 0.0283f, 0.2164f));
            PartDefinition cube_r21 = bone4.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(32, 37).m_171488_(0.0f, -4.8087f, -0.5119f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-1.1523f, -0.7335f, 4.3925f, -0.4765f, 0.0603f, 0.1163f));
            PartDefinition cube_r22 = bone4.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(14, 39).m_171488_(-0.5f, -1.5f, -0.5f, 1.0f, 3.0f, 1.0f, new CubeDeformation(0.0f)), PartPose.m_171423_(-0.6871f, 0.6185f, 5.1561f, -0.9963f, 0.1678f, -0.0064f));
            // Both 64 values set the texture size, so every integer pair given to the cube
            // builders above must fall inside a 64 by 64 sheet.
            return LayerDefinition.m_171565_(modelPartData, 64, 64);
        }
    }
}
