/*
 * Supplies the client-side geometry and layer factory for one armor piece. getGeometrySupplier
 * hands out a reference to MainLayer.createBodyLayer, which builds a part tree on the mesh from
 * createBaseLayer, and getLayerSupplier hands out the MainLayer constructor, which takes an
 * ArmorPieceModel and a ModelPart and passes both to the parent layer. Both suppliers ignore the
 * slot argument. The tree puts everything under a "head" part: four crystal clusters placed
 * symmetrically about the middle, and four gems at the front, back and two sides.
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

/**
 * Keeps no fields, so its two overrides give the same result on every call.
 */
public class TriumphantCrownArmorLayers extends ArmorLayers {
    /**
     * equipmentSlot is never read, so every slot gets the same geometry builder.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        // A method reference, so nothing is built until the caller invokes the supplier.
        return MainLayer::createBodyLayer;
    }

    /**
     * Like the geometry supplier, this answers the same for every slot.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot) {
        // The constructor reference fits the supplier because MainLayer's only constructor takes
        // the definition and the root part, in that order.
        return MainLayer::new;
    }

    /**
     * Inside this class the simple name MainLayer means this nested class, so the parent must be
     * named in full to extend the framework's own MainLayer.
     */
    @OnlyIn(Dist.CLIENT)
    public static class MainLayer extends selnenor.vault.dynamodel.model.armor.ArmorLayers.MainLayer {
        /**
         * Keeps no state of its own; all handling of definition and root is left to the parent
         * constructor.
         */
        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        /**
         * Builds the whole tree in one pass, and order matters: each PartDefinition must exist
         * before children are added to it. Every child's pose is read relative to its parent, so
         * moving a group moves all its descendants.
         */
        public static LayerDefinition createBodyLayer() {
            // The mesh from createBaseLayer is the one returned at the end, so the head parts are
            // added on top of whatever it already holds.
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();
            // The head's pose is all zeros, so "Crystals" and "Gems" take their offsets from the
            // parent part unchanged.
            PartDefinition Head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
            // Offsets all four clusters together. Adding the cluster offsets below, x lands at
            // -3.0329 or -3.0329 + 6.0658 = 3.0329, and z at 4.6913 or 4.6913 - 9.3825 = -4.6912,
            // so the clusters sit mirrored about x = 0 and nearly about z = 0.
            PartDefinition Crystals = Head.m_171599_("Crystals", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.0329F, -8.6724F, 4.6913F));

            // Each of the four cluster groups holds two sub-groups of three cubes. The first
            // sub-group carries its own six-value pose, and the second only three values. Clusters
            // at the same x share the sign of 0.48 (here and Crystal4 +0.48, Crystal2 and Crystal3
            // -0.48).
            PartDefinition Crystal1 = Crystals.m_171599_("Crystal1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.48F, 0.0F));

            // Crystal11 mirrors this pose: the third value and the fourth and sixth values flip
            // sign.
            PartDefinition Crystal5 = Crystal1.m_171599_("Crystal5", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -3.0F, -1.0F, -0.1082F, 0.8129F, 0.9756F));

            // In every sub-group the first cube is 3 by 7 by 2 with no deformation. The two 2 by 2
            // by 2 cubes that follow use 0.06, which pushes each face outward slightly so they
            // stand just proud of the larger cube.
            Crystal5.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 18).m_171488_(-1.5F, -3.5F, -1.0F, 3.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.3822F, -0.3864F, -1.499F));

            Crystal5.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(47, 45).m_171488_(-3.4852F, 1.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.3822F, 0.3864F, -1.6426F));

            Crystal5.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(0, 47).m_171488_(-3.4852F, -3.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.139F, -1.1429F, -1.1738F));

            // Crystal6 reuses the three boxes and poses of Crystal5 exactly; only the way it hangs
            // from Crystal1 differs, so the two sub-groups show the same shape at two places.
            PartDefinition Crystal6 = Crystal1.m_171599_("Crystal6", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.9671F, -0.8276F, -3.1913F));

            Crystal6.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(11, 20).m_171488_(-1.5F, -3.5F, -1.0F, 3.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.3822F, -0.3864F, -1.499F));

            Crystal6.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(49, 35).m_171488_(-3.4852F, 1.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.3822F, 0.3864F, -1.6426F));

            Crystal6.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(48, 0).m_171488_(-3.4852F, -3.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.139F, -1.1429F, -1.1738F));

            // Same translation sign as Crystal1's rotation here, but this group holds the mirrored
            // boxes: Crystal11 and Crystal12 start their small cubes at x = 1.4852 instead of
            // -3.4852. That places each 2-wide cube at 1.4852..3.4852 rather than
            // -3.4852..-1.4852, the same span reflected in x.
            PartDefinition Crystal4 = Crystals.m_171599_("Crystal4", CubeListBuilder.m_171558_(), PartPose.m_171423_(6.0658F, 0.0F, -9.3825F, 0.0F, 0.48F, 0.0F));

            // Offset and rotation signs flip against Crystal5: 1.0 for -1.0, 0.1082 for -0.1082,
            // -0.9756 for 0.9756.
            PartDefinition Crystal11 = Crystal4.m_171599_("Crystal11", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -3.0F, 1.0F, 0.1082F, 0.8129F, -0.9756F));

            // Its first and third rotation values are the negatives of cube_r1's, matching the
            // mirrored parent pose.
            Crystal11.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(24, 10).m_171488_(-1.5F, -3.5F, -1.0F, 3.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.3822F, -0.3864F, 1.499F));

            Crystal11.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(29, 53).m_171488_(1.4852F, 1.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.3822F, 0.3864F, 1.6426F));

            Crystal11.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(9, 52).m_171488_(1.4852F, -3.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.139F, -1.1429F, 1.1738F));

            // Negates all three values of Crystal6's offset, putting the copy on the opposite side
            // of this cluster.
            PartDefinition Crystal12 = Crystal4.m_171599_("Crystal12", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.9671F, -0.8276F, 3.1913F));

            Crystal12.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(0, 28).m_171488_(-1.5F, -3.5F, -1.0F, 3.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.3822F, -0.3864F, 1.499F));

            Crystal12.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(55, 5).m_171488_(1.4852F, 1.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.3822F, 0.3864F, 1.6426F));

            Crystal12.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(38, 54).m_171488_(1.4852F, -3.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.139F, -1.1429F, 1.1738F));

            // Pairs with Crystal1 across x: same z, x shifted by 6.0658, and the rotation sign
            // reversed.
            PartDefinition Crystal3 = Crystals.m_171599_("Crystal3", CubeListBuilder.m_171558_(), PartPose.m_171423_(6.0658F, 0.0F, 0.0F, 0.0F, -0.48F, 0.0F));

            // Flips the second and third rotation values against Crystal5, so its children's
            // rotations flip in the second and third values too.
            PartDefinition Crystal9 = Crystal3.m_171599_("Crystal9", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -3.0F, -1.0F, -0.1082F, -0.8129F, -0.9756F));

            Crystal9.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(22, 20).m_171488_(-1.5F, -3.5F, -1.0F, 3.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.3822F, 0.3864F, 1.499F));

            Crystal9.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(47, 50).m_171488_(1.4852F, 1.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.3822F, -0.3864F, 1.6426F));

            Crystal9.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(49, 40).m_171488_(1.4852F, -3.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.139F, 1.1429F, 1.1738F));

            // Mirrors Crystal6's offset in x only, keeping y and z.
            PartDefinition Crystal10 = Crystal3.m_171599_("Crystal10", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.9671F, -0.8276F, -3.1913F));

            Crystal10.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(24, 0).m_171488_(-1.5F, -3.5F, -1.0F, 3.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.3822F, 0.3864F, 1.499F));

            Crystal10.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(0, 52).m_171488_(1.4852F, 1.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.3822F, -0.3864F, 1.6426F));

            Crystal10.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(20, 51).m_171488_(1.4852F, -3.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.139F, 1.1429F, 1.1738F));

            // Pairs with Crystal4 across x, so it keeps x at 0 and reverses the rotation.
            PartDefinition Crystal2 = Crystals.m_171599_("Crystal2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, -9.3825F, 0.0F, -0.48F, 0.0F));

            // Matches Crystal11's offset but flips the second and third rotation values.
            PartDefinition Crystal7 = Crystal2.m_171599_("Crystal7", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -3.0F, 1.0F, 0.1082F, -0.8129F, 0.9756F));

            Crystal7.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(13, 0).m_171488_(-1.5F, -3.5F, -1.0F, 3.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.3822F, 0.3864F, -1.499F));

            Crystal7.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(46, 20).m_171488_(-3.4852F, 1.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.3822F, -0.3864F, -1.6426F));

            Crystal7.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(20, 46).m_171488_(-3.4852F, -3.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.139F, 1.1429F, -1.1738F));

            // The negated counterpart of Crystal10's offset.
            PartDefinition Crystal8 = Crystal2.m_171599_("Crystal8", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.9671F, -0.8276F, 3.1913F));

            Crystal8.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(13, 10).m_171488_(-1.5F, -3.5F, -1.0F, 3.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.3822F, 0.3864F, -1.499F));

            Crystal8.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(46, 30).m_171488_(-3.4852F, 1.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.3822F, -0.3864F, -1.6426F));

            Crystal8.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(46, 25).m_171488_(-3.4852F, -3.4852F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.06F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.139F, 1.1429F, -1.1738F));

            // Places the gem ring 7 up and 5 toward the front of the head. Gem2's z of 10 then
            // lands at 5, and the side gems' 5.25 at 0.25.
            PartDefinition Gems = Head.m_171599_("Gems", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -7.0F, -5.0F));

            // Unlike the crystal groups, each gem part has a body cube of its own besides its
            // children. The -0.01 shrinks that body slightly, while the overlays later use 0.01,
            // so faces that meet end up 0.02 apart instead of sharing a plane. The box spans
            // -2.0901..1.9099 in x, so it is not centered on the pivot.
            PartDefinition Gem1 = Gems.m_171599_("Gem1", CubeListBuilder.m_171558_().m_171514_(24, 30).m_171488_(-2.0901F, -4.7832F, -1.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.4363F, 0.0F, 0.0F));

            // This and the next cube sit at x = ±1.8142 with opposite tilts, one on each side of
            // the body.
            Gem1.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(11, 37).m_171488_(-1.0F, -2.75F, -1.0F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.8142F, -3.0142F, 0.0F, 0.0F, 0.0F, -0.3927F));

            Gem1.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(35, 7).m_171488_(-1.0F, -2.75F, -1.0F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.8142F, -3.0142F, 0.0F, 0.0F, 0.0F, 0.3927F));

            // Sits 5 above the body with a 3 by 3 face. cube_r28 below has the same tilt at the
            // body's own origin with a 4 by 4 face.
            Gem1.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(44, 14).m_171488_(-2.0F, -2.0F, -1.0F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, -5.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

            Gem1.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(11, 30).m_171488_(-2.0F, -2.0F, -1.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

            // The back copy of Gem1: identical cubes, offset 10 along z, with the first rotation
            // value negated so it leans the other way.
            PartDefinition Gem2 = Gems.m_171599_("Gem2", CubeListBuilder.m_171558_().m_171514_(35, 0).m_171488_(-2.0901F, -4.7832F, -1.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(0.0F, 0.0F, 10.0F, 0.4363F, 0.0F, 0.0F));

            Gem2.m_171599_("cube_r29", CubeListBuilder.m_171558_().m_171514_(37, 27).m_171488_(-1.0F, -2.75F, -1.0F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.8142F, -3.0142F, 0.0F, 0.0F, 0.0F, -0.3927F));

            Gem2.m_171599_("cube_r30", CubeListBuilder.m_171558_().m_171514_(20, 37).m_171488_(-1.0F, -2.75F, -1.0F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.8142F, -3.0142F, 0.0F, 0.0F, 0.0F, 0.3927F));

            Gem2.m_171599_("cube_r31", CubeListBuilder.m_171558_().m_171514_(9, 46).m_171488_(-2.0F, -2.0F, -1.0F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, -5.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

            Gem2.m_171599_("cube_r32", CubeListBuilder.m_171558_().m_171514_(33, 20).m_171488_(-2.0F, -2.0F, -1.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

            // Side gems turn the body so its 4 by 4 face lies across y and z (a 2 by 4 by 4 box);
            // their side cubes accordingly move to z = ±1.8142 and tilt on the first rotation
            // value. The z span is -1.9099..2.0901, the x span of Gem1 reflected onto z.
            PartDefinition Gem3 = Gems.m_171599_("Gem3", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-1.0F, -4.7832F, -1.9099F, 2.0F, 4.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(-6.0F, 0.0F, 5.25F, 0.0436F, 0.0F, 0.4363F));

            // Uses the same side-cube box as Gem1, with the offset moved from x to z.
            Gem3.m_171599_("cube_r33", CubeListBuilder.m_171558_().m_171514_(40, 36).m_171488_(-1.0F, -2.75F, -1.0F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0142F, -1.8142F, -0.3927F, 0.0F, 0.0F));

            Gem3.m_171599_("cube_r34", CubeListBuilder.m_171558_().m_171514_(0, 38).m_171488_(-1.0F, -2.75F, -1.0F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0142F, 1.8142F, 0.3927F, 0.0F, 0.0F));

            // Side gems have three children, not four: only this top cube, which is 3 deep along
            // z, with no counterpart to the 4 by 4 overlay at the body origin.
            Gem3.m_171599_("cube_r35", CubeListBuilder.m_171558_().m_171514_(29, 37).m_171488_(-1.0F, -2.0F, -1.0F, 2.0F, 3.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, -5.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

            // Mirror of Gem3 across x: x becomes 6 and the last rotation value changes sign.
            PartDefinition Gem4 = Gems.m_171599_("Gem4", CubeListBuilder.m_171558_().m_171514_(0, 9).m_171488_(-1.0F, -4.7832F, -1.9099F, 2.0F, 4.0F, 4.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(6.0F, 0.0F, 5.25F, 0.0436F, 0.0F, -0.4363F));

            Gem4.m_171599_("cube_r36", CubeListBuilder.m_171558_().m_171514_(38, 45).m_171488_(-1.0F, -2.75F, -1.0F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0142F, -1.8142F, -0.3927F, 0.0F, 0.0F));

            Gem4.m_171599_("cube_r37", CubeListBuilder.m_171558_().m_171514_(29, 44).m_171488_(-1.0F, -2.75F, -1.0F, 2.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0142F, 1.8142F, 0.3927F, 0.0F, 0.0F));

            // Last cube of the tree; the ones above it must already be attached for the returned
            // definition to include them.
            Gem4.m_171599_("cube_r38", CubeListBuilder.m_171558_().m_171514_(44, 7).m_171488_(-1.0F, -2.0F, -1.0F, 2.0F, 3.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, -5.0F, 0.0F, 0.7854F, 0.0F, 0.0F));
            // Every integer pair given to m_171514_ above is below these two 64s: the largest
            // first value is 55 (cube_r11) and the largest second is 54 (cube_r12).
            return LayerDefinition.m_171565_(meshdefinition, 64, 64);
        }
    }
}
