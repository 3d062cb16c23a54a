/*
 * Builds a client-side mesh that adds named parts only for right_leg and left_leg: stacked flat
 * boxes near the bottom of each leg plus small angled bars and nubs under each. Both overrides
 * ignore the slot, returning createBodyLayer as the geometry supplier and the MainLayer
 * constructor as the layer supplier. Each leg is a near mirror of the other but reads its own
 * texture pairs.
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

public class DreadStepsArmorLayers extends ArmorLayers {
    public DreadStepsArmorLayers() {
    }

    /**
     * The slot is ignored, so any slot asking this class gets the same leg-only definition on top
     * of whatever createBaseLayer supplies.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        return MainLayer::createBodyLayer;
    }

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
         * Each call builds a new mesh. Child pieces cube_r1 to cube_r8 hang under the two leg
         * PartDefinitions, never under the root.
         */
        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();
            // Relative to the pivot at (-1.9, 12, 0), the boxes stack from y 7.5..9.5 and
            // 9.5..11.5 down to an 11.4..12.4 plate. That plate is grown by 0.1 to 11.3..12.5, and
            // an extra 6x2x2 piece sits at z 1..3.
            PartDefinition RightLeg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171488_(-3.1F, 11.4F, -6.2F, 6.0F, 1.0F, 7.0F, new CubeDeformation(0.1F)).m_171514_(0, 0).m_171488_(-2.6F, 9.5F, -6.0F, 5.0F, 2.0F, 9.0F, new CubeDeformation(0.0F)).m_171514_(29, 0).m_171488_(-2.6F, 7.5F, -3.0F, 5.0F, 2.0F, 6.0F, new CubeDeformation(0.0F)).m_171514_(29, 18).m_171488_(-3.1F, 10.4F, 1.0F, 6.0F, 2.0F, 2.0F, new CubeDeformation(0.1F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
            // cube_r1 and cube_r2 are 5x2x2 bars turned 0.7854 on the first angle, at (y 7.65, z
            // 1) and (y 9.65, z -3). cube_r8 and cube_r7 on the left leg repeat them at x 0.1
            // instead of -0.1.
            RightLeg.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(32, 33).m_171488_(-2.5F, -1.0F, -1.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(-0.1F, 7.65F, 1.0F, 0.7854F, 0.0F, 0.0F));
            RightLeg.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(17, 33).m_171488_(-2.5F, -1.0F, -1.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(-0.1F, 9.65F, -3.0F, 0.7854F, 0.0F, 0.0F));
            // cube_r3 and cube_r4 share a translation, and their last two angles are opposite
            // (0.274, 0.7459 against -0.274, -0.7459). Their boxes reflect in x: 0.3675..1.3675
            // against -1.3675..-0.3675, and 1.3675..2.3675 against -2.3675..-1.3675.
            RightLeg.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(35, 42).m_171488_(0.3675F, -2.6175F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(0, 0).m_171480_().m_171488_(1.3675F, -2.6175F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(-0.3F, 7.3232F, -2.75F, -0.2849F, 0.274F, 0.7459F));
            // Only this piece of the pair adds the extra 2x2x1 box.
            RightLeg.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(30, 38).m_171488_(-1.3675F, -0.6175F, -0.5F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(0, 0).m_171488_(-2.3675F, -2.6175F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(30, 42).m_171488_(-1.3675F, -2.6175F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.3F, 7.3232F, -2.75F, -0.2849F, -0.274F, -0.7459F));
            // Mirrors right_leg: the wide boxes span -2.9..3.1 instead of -3.1..2.9 about a pivot
            // at x = 1.9, and every box reads a different texture pair.
            PartDefinition LeftLeg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(27, 24).m_171488_(-2.9F, 11.4F, -6.2F, 6.0F, 1.0F, 7.0F, new CubeDeformation(0.1F)).m_171514_(0, 12).m_171488_(-2.4F, 9.5F, -6.0F, 5.0F, 2.0F, 9.0F, new CubeDeformation(0.0F)).m_171514_(29, 9).m_171488_(-2.4F, 7.5F, -3.0F, 5.0F, 2.0F, 6.0F, new CubeDeformation(0.0F)).m_171514_(0, 33).m_171488_(-2.9F, 10.4F, 1.0F, 6.0F, 2.0F, 2.0F, new CubeDeformation(0.1F)), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
            // On this leg the 2x2x1 box sits in cube_r5, the piece with positive angles, whereas
            // on the right leg it sits in cube_r4, the piece with negative angles. The translation
            // is x 0.3 against -0.3.
            LeftLeg.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171480_().m_171488_(1.3675F, -2.6175F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171555_(false).m_171514_(40, 42).m_171488_(0.3675F, -2.6175F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(37, 38).m_171488_(-0.6325F, -0.6175F, -0.5F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.3F, 7.3232F, -2.75F, -0.2849F, 0.274F, 0.7459F));
            LeftLeg.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-2.3675F, -2.6175F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).m_171514_(0, 43).m_171488_(-1.3675F, -2.6175F, -0.5F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.3F, 7.3232F, -2.75F, -0.2849F, -0.274F, -0.7459F));
            LeftLeg.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(0, 38).m_171488_(-2.5F, -1.0F, -1.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(0.1F, 9.65F, -3.0F, 0.7854F, 0.0F, 0.0F));
            LeftLeg.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(15, 38).m_171488_(-2.5F, -1.0F, -1.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(0.1F, 7.65F, 1.0F, 0.7854F, 0.0F, 0.0F));
            // Finishes with 64 and 64, half the 128 used by CrystalPlatePinkArmorLayers; no pair
            // above goes past 43 on either axis.
            return LayerDefinition.m_171565_(meshdefinition, 64, 64);
        }
    }
}
