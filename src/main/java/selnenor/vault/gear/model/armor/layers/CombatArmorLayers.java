/*
 * Supplies the client-side model geometry for one armor set and picks it per equipment slot. The
 * full set adds head, body and arm parts, and the leggings set adds nothing to the base mesh. The
 * outer class answers two slot queries with method and constructor references, so callers get a
 * deferred geometry builder and a matching layer factory rather than built objects. Both queries
 * branch on the same LEGS test, which keeps geometry and layer class paired. Each nested class's
 * static createBodyLayer starts from the inherited base mesh and wraps it in a LayerDefinition
 * with its own pair of numbers.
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
 * Holds no fields, so one instance can answer slot queries for any number of pieces.
 */
public class CombatArmorLayers extends ArmorLayers {
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot slot) {
        // Only EquipmentSlot.LEGS gets the leggings geometry, and every other slot, including
        // HEAD, CHEST and FEET, shares MainLayer's mesh. The reference is returned unevaluated, so
        // a mesh is built only when the supplier's get is called, and each call builds a fresh
        // one.
        return slot == EquipmentSlot.LEGS ? LeggingsLayer::createBodyLayer : MainLayer::createBodyLayer;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot slot) {
        // This must use the same LEGS test as getGeometrySupplier. If the two diverged, a slot's
        // layer class would be built over a root made from the other class's geometry. Each
        // constructor reference is invoked later with an ArmorPieceModel and a ModelPart.
        return slot == EquipmentSlot.LEGS ? LeggingsLayer::new : MainLayer::new;
    }

    /**
     * Layer for every slot except LEGS. Its constructor only forwards to the parent, so any
     * behavior beyond geometry comes from ArmorLayers.MainLayer.
     */
    public static class MainLayer extends ArmorLayers.MainLayer {
        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        /**
         * Builds on createBaseLayer's mesh by putting head, body, right_arm and left_arm under the
         * root part. Under head it adds two grouped parts, bone2 and bone, each with its own cubes
         * and named children cube_r1 to cube_r19. Body carries cube_r20 to cube_r22.
         */
        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            PartDefinition partdefinition = meshdefinition.m_171576_();
            // head gets an empty cube list and a zero pose, and serves only as the parent of bone2
            // and bone.
            PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // The two (16, 51) cubes in this chain are sign-mirrored. One begins at x 4.9 and the
            // other at -5.9, and both share the values 1.0 and -0.2. Only the second is wrapped in
            // the extra calls before and after it.
            PartDefinition bone2 = head.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(36, 18).m_171488_(-4.5F, -2.0F, -5.5F, 9.0F, 2.5F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(36, 18).m_171488_(-4.5F, -5.5F, -5.5F, 9.0F, 1.5F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(32, 28).m_171488_(-5.0F, -3.1F, -7.5F, 10.0F, 2.6F, 3.0F, new CubeDeformation(-1.0F))
                    .m_171514_(32, 28).m_171488_(-5.0F, -5.5F, -7.5F, 10.0F, 2.6F, 3.0F, new CubeDeformation(-1.0F))
                    .m_171514_(0, 37).m_171488_(4.5F, -5.5F, -4.5F, 1.0F, 6.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(16, 47).m_171488_(4.5F, -5.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(16, 51).m_171488_(4.9F, -5.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(-0.2F))
                    .m_171514_(16, 51).m_171480_().m_171488_(-5.9F, -5.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(-0.2F)).m_171555_(false)
                    .m_171514_(34, 47).m_171488_(-5.5F, -5.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(10, 37).m_171488_(-5.5F, -5.5F, -4.5F, 1.0F, 6.0F, 4.0F, new CubeDeformation(0.0F)),

                    PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // cube_r1 and cube_r2 form a mirrored pair, with offsets -4.49 and 4.49 and fifth pose
            // values 1.2217 and -1.2217. Their first cube coordinates also mirror: -1.571 plus the
            // following 1.4 gives -0.171, the negation of cube_r2's 0.171. The pairs
            // cube_r3/cube_r4, cube_r5/cube_r6, cube_r7/cube_r9 and cube_r8/cube_r10 flip signs
            // the same way, so an edit to one side needs the matching edit to the other.
            bone2.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(4, 47).m_171488_(-1.571F, 0.0F, -0.4699F, 1.4F, 3.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-4.49F, -4.5F, -5.51F, 0.0F, 1.2217F, 0.0F));

            bone2.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(0, 47).m_171488_(0.171F, 0.0F, -0.4699F, 1.4F, 3.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(4.49F, -4.5F, -5.51F, 0.0F, -1.2217F, 0.0F));

            // cube_r3 to cube_r6 are the only bone2 children with the -0.01 deformation, and each
            // mirrored pair keeps the same value.
            bone2.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(12, 47).m_171488_(0.3535F, 4.0F, -0.3536F, 1.4F, 3.0F, 1.0F, new CubeDeformation(-0.01F)),
                    PartPose.m_171423_(3.5F, -8.5F, -6.5F, 0.0F, -0.7854F, 0.0F));

            bone2.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(8, 47).m_171488_(-1.7535F, 4.0F, -0.3536F, 1.4F, 3.0F, 1.0F, new CubeDeformation(-0.01F)),
                    PartPose.m_171423_(-3.5F, -8.5F, -6.5F, 0.0F, 0.7854F, 0.0F));

            bone2.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(44, 38).m_171488_(-1.7535F, 0.0F, -0.3536F, 1.4F, 6.0F, 1.0F, new CubeDeformation(-0.01F)),
                    PartPose.m_171423_(-4.0F, -5.5F, -5.5F, 0.0F, 0.7854F, 0.0F));

            bone2.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(40, 38).m_171488_(0.3536F, 0.0F, -0.3536F, 1.4F, 6.0F, 1.0F, new CubeDeformation(-0.01F)),
                    PartPose.m_171423_(4.0F, -5.5F, -5.5F, 0.0F, -0.7854F, 0.0F));

            bone2.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(20, 41).m_171488_(-2.5F, -0.5F, 0.0F, 5.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(2.5488F, 1.6429F, -3.4384F, 0.0859F, 0.0151F, -0.1739F));

            // cube_r8 and cube_r10 have identical cube values apart from their first coordinate,
            // -0.001 here and 0.001 in cube_r10, and their (30, 38) and (20, 37) starts.
            bone2.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(30, 38).m_171488_(-0.001F, -4.0F, -5.0F, 0.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(5.0977F, 1.2652F, 1.5477F, 0.0865F, 0.0114F, -0.1304F));

            bone2.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(20, 41).m_171488_(-2.5F, -0.5F, 0.0F, 5.0F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-2.5488F, 1.6429F, -3.4384F, 0.0859F, -0.0151F, 0.1739F));

            bone2.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(20, 37).m_171488_(0.001F, -4.0F, -5.0F, 0.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-5.0977F, 1.2652F, 1.5477F, 0.0865F, -0.0114F, 0.1304F));

            // cube_r11 sits at x 0 and has no mirrored partner.
            bone2.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(28, 47).m_171488_(-1.0F, 0.6049F, -2.0F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.8951F, -2.5F, 0.0873F, 0.0F, 0.0F));

            // bone is the second child of head. Its last cube carries the 0.001 deformation, the
            // only non-zero deformation among bone's own cubes.
            PartDefinition bone = head.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(2, 4).m_171488_(-4.0F, -5.0F, -3.0F, 8.0F, 3.0F, 8.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 0).m_171488_(-4.0F, -7.0F, -5.0F, 8.0F, 2.0F, 10.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 28).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
                    .m_171514_(9, 15).m_171488_(4.0F, -7.0F, -4.0F, 1.0F, 5.0F, 8.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 15).m_171488_(-5.0F, -7.0F, -4.0F, 1.0F, 5.0F, 8.0F, new CubeDeformation(0.0F))
                    .m_171514_(1, 16).m_171488_(-5.0F, -7.0F, -3.0F, 10.0F, 5.0F, 7.0F, new CubeDeformation(0.001F)),
                    PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // cube_r12 to cube_r15 sit at the four combinations of x ±4.0 and z ±5.0, with the
            // fifth pose value at ±0.7854 and its sign flipped within each x pair. cube_r16 to
            // cube_r19 use that magnitude in the sixth or fourth pose slot instead.
            bone.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(44, 46).m_171488_(-1.4F, 0.0F, -1.0F, 1.4F, 5.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-4.0F, -7.0F, 5.0F, 0.0F, -0.7854F, 0.0F));

            bone.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(40, 46).m_171488_(0.0F, 0.0F, -1.0F, 1.4F, 5.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(4.0F, -7.0F, 5.0F, 0.0F, 0.7854F, 0.0F));

            bone.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(24, 46).m_171488_(-1.4F, 0.0F, 0.0F, 1.4F, 5.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-4.0F, -7.0F, -5.0F, 0.0F, 0.7854F, 0.0F));

            bone.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(20, 46).m_171488_(0.0F, 0.0F, 0.0F, 1.4F, 5.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(4.0F, -7.0F, -5.0F, 0.0F, -0.7854F, 0.0F));

            bone.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(36, 9).m_171488_(0.0F, 0.0F, -8.0F, 1.4F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(4.0F, -8.0F, 4.0F, 0.0F, 0.0F, 0.7854F));

            bone.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(36, 0).m_171488_(-1.4F, 0.0F, -1.0F, 1.4F, 1.0F, 8.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-4.0F, -8.0F, -3.0F, 0.0F, 0.0F, -0.7854F));

            bone.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(32, 36).m_171488_(0.0F, 0.0F, 0.0F, 8.0F, 1.0F, 1.4F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-4.0F, -8.0F, 4.0F, -0.7854F, 0.0F, 0.0F));

            bone.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(36, 25).m_171488_(-7.0F, 0.0F, -1.4F, 8.0F, 1.0F, 1.4F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(3.0F, -8.0F, -4.0F, 0.7854F, 0.0F, 0.0F));

            // body hangs from the root part beside head, not under it, with five cubes of its own
            // and three children.
            PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(63, 0).m_171488_(-5.0F, 1.7F, -2.5F, 10.0F, 13.0F, 5.0F, new CubeDeformation(0.0F))
                    .m_171514_(63, 28).m_171488_(2.0F, 11.0F, -3.5F, 4.0F, 3.0F, 3.0F, new CubeDeformation(0.0F))
                    .m_171514_(77, 28).m_171488_(-3.9F, 11.0F, -3.5F, 2.0F, 3.0F, 3.0F, new CubeDeformation(0.0F))
                    .m_171514_(87, 28).m_171488_(-6.15F, 11.0F, -3.5F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(93, 0).m_171488_(-6.15F, 11.0F, -1.3F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // cube_r20 and cube_r22 each stack two cubes that match except for the third
            // coordinate, -0.1 against 0.1, and the deformation, 0.0 against 0.1.
            body.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(93, 9).m_171488_(-1.5F, -0.5F, -0.1F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.0F))
                    .m_171514_(93, 10).m_171488_(-1.5F, -0.5F, 0.1F, 3.0F, 1.0F, 0.0F, new CubeDeformation(0.1F)),
                    PartPose.m_171423_(-1.2564F, 3.0519F, -2.6F, 0.0F, 0.0F, -0.0436F));

            // The three 0.0-deformation cubes in cube_r21 chain end to end: -1.0 + 0.6917 =
            // -0.3083, -0.3083 + 0.6 = 0.2917 and 0.2917 + 0.7083 = 1.0. Together they cover the
            // same -1.0 to 1.0 span as the 2.0 cube before them, so changing one width means
            // shifting its neighbor's start.
            body.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(93, 11).m_171488_(-1.0F, -0.5F, 0.1F, 2.0F, 1.0F, 0.0F, new CubeDeformation(0.1F))
                    .m_171514_(93, 13).m_171488_(-1.0F, -0.5F, -0.1F, 0.6917F, 1.0F, 0.0F, new CubeDeformation(0.0F))
                    .m_171514_(93, 14).m_171488_(-0.3083F, -0.5F, -0.1F, 0.6F, 1.0F, 0.0F, new CubeDeformation(0.0F))
                    .m_171514_(93, 12).m_171488_(0.2917F, -0.5F, -0.1F, 0.7083F, 1.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(1.7917F, 5.3955F, -2.6F, 0.0F, 0.0F, 0.0873F));

            body.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(93, 7).m_171488_(-1.5F, -1.0F, -0.1F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.0F))
                    .m_171514_(93, 5).m_171488_(-1.5F, -1.0F, 0.1F, 3.0F, 2.0F, 0.0F, new CubeDeformation(0.1F)),
                    PartPose.m_171423_(-1.2F, 5.1F, -2.6F, 0.0F, 0.0F, 0.0873F));

            // right_arm and left_arm are sign-mirrored, with pose offsets -5.0 and 5.0 and cube
            // starts -0.5 and -1.5 followed by the same 2.0. Edits to one should be mirrored in
            // the other.
            partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(63, 18).m_171488_(-0.5F, -1.45F, -3.0F, 2.0F, 4.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

            partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(79, 18).m_171488_(-1.5F, -1.45F, -3.0F, 2.0F, 4.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(5.0F, 2.0F, 0.0F));

            // Wraps the mesh with the pair 128, 64, while the leggings layer passes 64, 32, so the
            // two definitions are not interchangeable.
            return LayerDefinition.m_171565_(meshdefinition, 128, 64);
        }
    }

    /**
     * Layer used only for the LEGS slot. Like MainLayer, its constructor only forwards its
     * arguments to the parent.
     */
    public static class LeggingsLayer extends ArmorLayers.LeggingsLayer {
        public LeggingsLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            // Returns the inherited base mesh unchanged, so leggings get no parts beyond what
            // createBaseLayer supplies.
            return LayerDefinition.m_171565_(meshdefinition, 64, 32);
        }
    }
}
