/*
 * Builds the client-side geometry for a decorated chestplate: a chest shell with small cubes and a
 * framed wreath on the body, plus a stepped, roofed block stack and a cluster of small boxes on
 * each shoulder. createBodyLayer starts from createBaseLayer's mesh, hangs every decoration under
 * the "body", "right_arm" and "left_arm" parts, and returns the tree with a 128 by 128 texture
 * size. The two overriding methods hand out that factory and the MainLayer constructor, and they
 * return the same pair whatever slot is passed. Each child's pose is relative to its parent's
 * pose, so nested offsets add up.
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
 * Only the two overrides are declared, so the armor's shape comes entirely from
 * MainLayer.createBodyLayer below.
 */
public class GingerbreadChestplateArmorLayers extends ArmorLayers {
    @OnlyIn(Dist.CLIENT)
    @Override
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        // The slot argument is ignored. The method reference defers building: a new
        // LayerDefinition is produced each time the supplier's get is called.
        return MainLayer::createBodyLayer;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot) {
        // The constructor reference fits because MainLayer's constructor takes the piece
        // definition and the baked root ModelPart, in that order.
        return MainLayer::new;
    }

    /**
     * Only a constructor and a static geometry factory live here; all instance behavior is
     * inherited from ArmorLayers.MainLayer.
     */
    public static class MainLayer extends ArmorLayers.MainLayer {
        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        /**
         * Throughout, each box is given as origin x, y, z then size, and CubeDeformation moves
         * every face outward by its value, so a negative value shrinks the box. Each pose is an
         * offset, optionally followed by rotations about X, Y and Z in radians.
         */
        public static LayerDefinition createBodyLayer() {
            // Parts below are added on top of whatever createBaseLayer put in the mesh; a part
            // added with a name the base mesh already uses replaces that part.
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();

            // The body part has no boxes of its own and sits at the origin, so it only serves as
            // the parent every torso decoration moves with.
            PartDefinition Body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // The odd decimals cancel: x is -0.0178 + -3.9822 = -4, y is 1 + -1 = 0 and z is
            // -8.6464 + 6.6464 = -2. The 8×12×4 box therefore spans x -4..4, y 0..12 and z -2..2,
            // and the 1.01 deformation grows it to about 10.02×14.02×6.02.
            PartDefinition Chestpiece = Body.m_171599_("Chestpiece", CubeListBuilder.m_171558_().m_171514_(0, 41).m_171488_(-3.9822F, -1.0F, 6.6464F, 8.0F, 12.0F, 4.0F, new CubeDeformation(1.01F)), PartPose.m_171419_(-0.0178F, 1.0F, -8.6464F));

            // cube_r1 and cube_r4 share pivot (0,0,0), and cube_r2 and cube_r3 share (0,5,3).
            // Within each pair the X tilt stays 0.5299 while the Y and Z angles flip sign, giving
            // mirrored slants.
            Chestpiece.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(65, 67).m_171488_(-8.5F, 0.0F, -2.5F, 9.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.5299F, 0.7119F, 0.3655F));

            Chestpiece.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(50, 41).m_171488_(-0.5F, -5.0F, -2.5F, 8.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 5.0F, 3.0F, 0.5299F, -0.7119F, -0.3655F));

            Chestpiece.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(25, 41).m_171488_(-7.5F, -5.0F, -2.5F, 10.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 5.0F, 3.0F, 0.5299F, 0.7119F, 0.3655F));

            Chestpiece.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(58, 34).m_171488_(-2.5F, 0.0F, -2.5F, 11.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.5299F, -0.7119F, -0.3655F));

            // This group has no boxes and uses the Chestpiece's x and z offsets, but y is 1.25
            // instead of 1. Because model y grows downward, every cube under it sits 0.25 lower.
            PartDefinition Candies = Body.m_171599_("Candies", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.0178F, 1.25F, -8.6464F));

            // The -0.2 deformation shrinks each 2-unit cube to 1.6 per edge. cube_r5 and cube_r10
            // sit at x ±5.6569 with identical rotations.
            Candies.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(88, 64).m_171488_(-1.0F, -0.9931F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(5.6569F, -2.2769F, 2.8837F, 1.5708F, -1.1781F, -1.5708F));

            // These five cubes share one pose, the same angles as cube_r2 and cube_r4, so they lie
            // along that slant. Three run 4 units apart in x (-2.5, 1.5, 5.5) and two continue in
            // z from the shared corner.
            Candies.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(76, 86).m_171488_(5.5F, -2.0F, -2.5F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F))
                    .m_171514_(67, 86).m_171488_(1.5F, -2.0F, -2.5F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F))
                    .m_171514_(58, 86).m_171488_(-2.5F, -2.0F, -2.5F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F))
                    .m_171514_(86, 14).m_171488_(-2.5F, -2.0F, 1.5F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F))
                    .m_171514_(85, 33).m_171488_(-2.5F, -2.0F, 5.5F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.5299F, -0.7119F, -0.3655F));

            Candies.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(87, 77).m_171488_(-1.0F, -0.9955F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(2.8284F, -1.1945F, 0.2706F, 1.5708F, -1.1781F, -1.5708F));

            // Only an X rotation of 0.3927 is applied here, so this cube tilts forward and is not
            // turned sideways like its neighbours.
            Candies.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(85, 86).m_171488_(-1.0F, -0.9979F, -0.991F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(0.0F, -0.1121F, -2.3425F, 0.3927F, 0.0F, 0.0F));

            Candies.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(87, 72).m_171488_(-1.0F, -0.9955F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(-2.8284F, -1.1945F, 0.2706F, 0.3927F, 0.0F, 0.0F));

            Candies.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(0, 89).m_171488_(-1.0F, -0.9931F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(-5.6569F, -2.2769F, 2.8837F, 1.5708F, -1.1781F, -1.5708F));

            // Four boxes form a square frame: top and bottom bars 5×1×1 at y -2.5 and 1.5, and
            // posts 1×3×1 at x -2.5 and 1.5, giving outer bounds -2.5..2.5. The 7×7×0 box has zero
            // depth, so it is a single flat plane behind the frame.
            PartDefinition Wreath = Body.m_171599_("Wreath", CubeListBuilder.m_171558_().m_171514_(75, 64).m_171488_(-2.5F, -2.5F, -0.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(34, 89).m_171488_(1.5F, -1.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(39, 89).m_171488_(-2.5F, -1.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(21, 23).m_171488_(-3.5F, -3.5F, 0.0F, 7.0F, 7.0F, 0.0F, new CubeDeformation(0.0F))
                    .m_171514_(81, 11).m_171488_(-2.5F, 1.5F, -0.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 5.0F, -11.0F, 0.5299F, 0.0F, 0.0F));

            // These three shrunken cubes, 0.6 per edge, are placed in the Wreath's own frame, so
            // they follow its 0.5299 tilt.
            Wreath.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(90, 0).m_171488_(-0.5F, -0.3F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(1.7721F, -2.1786F, -0.6814F, 0.283F, 0.5717F, 0.383F));

            Wreath.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(88, 69).m_171488_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(-1.9388F, -0.5093F, -0.6073F, -0.3141F, -0.1582F, -0.3657F));

            Wreath.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(86, 19).m_171488_(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(2.0F, 2.0F, -0.65F, 0.0F, -0.2618F, 0.5672F));

            // The four frame boxes are repeated, with different texture offsets and a 0.1
            // inflation, so this shell encloses them; the flat plane and the small cubes are not
            // repeated. It is attached to Body, not Wreath, so its pose is copied instead of
            // inherited, and any change to the Wreath pose must be made here as well.
            Body.m_171599_("WreathOverlay", CubeListBuilder.m_171558_().m_171514_(81, 30).m_171488_(-2.5F, -2.5F, -0.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.1F))
                    .m_171514_(44, 89).m_171488_(1.5F, -1.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.1F))
                    .m_171514_(49, 89).m_171488_(-2.5F, -1.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.1F))
                    .m_171514_(78, 83).m_171488_(-2.5F, 1.5F, -0.5F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.1F)), PartPose.m_171423_(0.0F, 5.0F, -11.0F, 0.5299F, 0.0F, 0.0F));

            // Pivot (-5,2,0), with left_arm at (5,2,0), so everything added under it moves with
            // the right arm.
            PartDefinition RightArm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

            // Worked position of the first slab in arm space: x -4.5041 + -3.4959 = -8, y -5.0816
            // + -0.9184 = -6, z -0.4706 + -3.5294 = -4. So the 8×2×8 slab spans x -8..0, and
            // House2's matching slab works out to x 0..8.
            PartDefinition House1 = RightArm.m_171599_("House1", CubeListBuilder.m_171558_().m_171514_(35, 0).m_171488_(-3.4959F, -0.9184F, -3.5294F, 8.0F, 2.0F, 8.0F, new CubeDeformation(0.01F))
                    .m_171514_(0, 0).m_171488_(-3.4959F, 1.0816F, -4.0294F, 8.0F, 2.0F, 9.0F, new CubeDeformation(0.0F))
                    .m_171514_(13, 81).m_171488_(-4.4959F, -4.9184F, -0.5294F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(9, 89).m_171488_(-4.4959F, -4.9184F, -0.5294F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.1F))
                    .m_171514_(27, 89).m_171488_(-0.4959F, 7.0816F, -3.0394F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 24).m_171488_(-2.4959F, 3.0816F, -3.0294F, 7.0F, 9.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-4.5041F, -5.0816F, -0.4706F));

            // In arm space this lands at (-4, -5.75, -4.02). It is a zero-depth 2×2 square turned
            // 0.7854 rad (π/4) about Z, so it stands on a corner. cube_r23 lands at (4, -5.75,
            // -4.02).
            House1.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(90, 3).m_171488_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5041F, -0.6684F, -3.5494F, 0.0F, 0.0F, 0.7854F));

            // cube_r15 and cube_r16 are 6 units apart in x (3.5041 vs -2.4959) with opposite
            // ±0.7854 Z turns. cube_r17 and cube_r18 below share one pivot and likewise take
            // opposite turns.
            House1.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(0, 70).m_171488_(-0.5F, -3.25F, -2.0F, 1.0F, 8.0F, 5.0F, new CubeDeformation(0.0F))
                    .m_171514_(31, 78).m_171488_(-1.0F, -3.25F, 3.0F, 2.0F, 8.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 58).m_171488_(-1.0F, -5.25F, -4.0F, 2.0F, 2.0F, 9.0F, new CubeDeformation(0.0F))
                    .m_171514_(13, 70).m_171488_(-1.0F, -3.25F, -4.0F, 2.0F, 8.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.5041F, -1.4184F, -0.0294F, 0.0F, 0.0F, -0.7854F));

            House1.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(75, 53).m_171488_(-1.0F, -3.25F, 3.0F, 2.0F, 8.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(68, 0).m_171488_(-0.5F, -3.25F, -2.0F, 1.0F, 8.0F, 5.0F, new CubeDeformation(0.0F))
                    .m_171514_(22, 78).m_171488_(-1.0F, -3.25F, -4.0F, 2.0F, 8.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.4959F, -1.4184F, -0.0294F, 0.0F, 0.0F, 0.7854F));

            House1.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(23, 67).m_171488_(-3.0F, -1.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5041F, -1.9184F, 0.4706F, 0.0F, 0.0F, -0.7854F));

            House1.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(25, 56).m_171488_(-1.5F, -1.0F, -4.0F, 4.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.5041F, -1.9184F, 0.4706F, 0.0F, 0.0F, 0.7854F));

            // Candy2 mirrors this group. Its pivot x is negated, and each child's x offset, box x
            // range and Z angle are negated too. For example cube_r22 at (2.7225, -0.3927) pairs
            // with cube_r28 at (-2.7225, 0.3927).
            PartDefinition Candy1 = RightArm.m_171599_("Candy1", CubeListBuilder.m_171558_(), PartPose.m_171419_(-8.8725F, 1.2801F, 0.0F));

            // Z angles 1.1781 and 1.9635 are 3π/8 and 5π/8, so adjacent cubes differ by a 45°
            // turn.
            Candy1.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(84, 44).m_171488_(-2.0F, -0.6F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.4736F, -1.0234F, 0.0F, 0.0F, 0.0F, -1.1781F));

            Candy1.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(84, 39).m_171488_(-1.5939F, -2.4567F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.4264F, -1.8234F, 0.0F, 0.0F, 0.0F, -1.9635F));

            Candy1.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(0, 84).m_171488_(-2.0F, -0.6F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.4264F, -1.8234F, 0.0F, 0.0F, 0.0F, -1.1781F));

            // The 0.01 and 0.02 deformations on overlapping boxes move their faces slightly
            // outward, so those faces no longer coincide with neighbouring faces.
            Candy1.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(68, 14).m_171488_(-1.0F, -5.0F, -1.0F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.02F)), PartPose.m_171423_(2.7225F, 3.7199F, 0.0F, 0.0F, 0.0F, -0.3927F));

            PartDefinition LeftArm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, 2.0F, 0.0F));

            // Pose (1, -6.5, -0.5) plus this first origin (-1, 0.5, -3.5) gives (0, -6, -4), the
            // mirror of House1's (-8, -6, -4) corner.
            PartDefinition House2 = LeftArm.m_171599_("House2", CubeListBuilder.m_171558_().m_171514_(35, 11).m_171488_(-1.0F, 0.5F, -3.5F, 8.0F, 2.0F, 8.0F, new CubeDeformation(0.01F))
                    .m_171514_(0, 12).m_171488_(-1.0F, 2.5F, -4.0F, 8.0F, 2.0F, 9.0F, new CubeDeformation(0.0F))
                    .m_171514_(81, 22).m_171488_(6.0F, -3.5F, -0.5F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(18, 89).m_171488_(6.0F, -3.5F, -0.5F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.1F))
                    .m_171514_(29, 24).m_171488_(-1.0F, 4.5F, -3.0F, 7.0F, 9.0F, 7.0F, new CubeDeformation(0.0F))
                    .m_171514_(58, 78).m_171488_(1.0F, 8.5F, -3.01F, 3.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(1.0F, -6.5F, -0.5F));

            // The builder's mirror flag is turned on just before this box and off just after it.
            // Only this box samples texture region (90,3) flipped, the same region cube_r14 uses
            // unflipped.
            House2.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(90, 3).m_171480_().m_171488_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 0.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171423_(3.0F, 0.75F, -3.52F, 0.0F, 0.0F, -0.7854F));

            House2.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(65, 72).m_171488_(-0.5F, -3.25F, -2.0F, 1.0F, 8.0F, 5.0F, new CubeDeformation(0.0F))
                    .m_171514_(81, 0).m_171488_(-1.0F, -3.25F, 3.0F, 2.0F, 8.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(58, 22).m_171488_(-1.0F, -5.25F, -4.0F, 2.0F, 2.0F, 9.0F, new CubeDeformation(0.0F))
                    .m_171514_(40, 78).m_171488_(-1.0F, -3.25F, -4.0F, 2.0F, 8.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

            House2.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(78, 72).m_171488_(-1.0F, -3.25F, 3.0F, 2.0F, 8.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(71, 39).m_171488_(-0.5F, -3.25F, -2.0F, 1.0F, 8.0F, 5.0F, new CubeDeformation(0.0F))
                    .m_171514_(49, 78).m_171488_(-1.0F, -3.25F, -4.0F, 2.0F, 8.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(6.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

            House2.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(44, 67).m_171488_(1.0F, -1.0F, -4.0F, 2.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.0F, -0.5F, 0.5F, 0.0F, 0.0F, 0.7854F));

            House2.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(50, 56).m_171488_(-2.5F, -1.0F, -4.0F, 4.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(3.0F, -0.5F, 0.5F, 0.0F, 0.0F, -0.7854F));

            PartDefinition Candy2 = LeftArm.m_171599_("Candy2", CubeListBuilder.m_171558_(), PartPose.m_171419_(8.8725F, 1.2801F, 0.0F));

            // Mirror of cube_r22 (see Candy1): the offset x and the Z rotation are negated, and
            // the deformation is the same 0.02.
            Candy2.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(77, 14).m_171488_(-1.0F, -5.0F, -1.0F, 2.0F, 5.0F, 2.0F, new CubeDeformation(0.02F)), PartPose.m_171423_(-2.7225F, 3.7199F, 0.0F, 0.0F, 0.0F, 0.3927F));

            Candy2.m_171599_("cube_r29", CubeListBuilder.m_171558_().m_171514_(84, 49).m_171488_(0.0F, -0.6F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.4264F, -1.8234F, 0.0F, 0.0F, 0.0F, 1.1781F));

            Candy2.m_171599_("cube_r30", CubeListBuilder.m_171558_().m_171514_(84, 59).m_171488_(-0.4061F, -2.4567F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-0.4264F, -1.8234F, 0.0F, 0.0F, 0.0F, 1.9635F));

            Candy2.m_171599_("cube_r31", CubeListBuilder.m_171558_().m_171514_(84, 54).m_171488_(0.0F, -0.6F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.4736F, -1.0234F, 0.0F, 0.0F, 0.0F, 1.1781F));

            // The mesh is given a 128×128 texture size, so every texture offset together with its
            // box's unfolded faces must stay inside those bounds.
            return LayerDefinition.m_171565_(meshdefinition, 128, 128);
        }
    }
}
