/*
 * Builds a client-side armor model from a detailed head, made of a "chin" group and a "skull"
 * group, plus shells for the body, both arms and both legs, and supplies the game with two
 * factories for it. getGeometrySupplier returns a reference to MainLayer.createBodyLayer, which
 * starts from the ArmorLayers base mesh, attaches named part trees to its root and packs them into
 * a 64 by 64 texture layout. getLayerSupplier returns the MainLayer constructor, which wraps the
 * baked root ModelPart together with an ArmorPieceModel. Neither factory reads its slot argument,
 * so every equipment slot gets the same geometry and layer class.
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
 * Supplies one geometry and one layer type for this armor set, on the client only.
 */
public class HellboyArmorLayers extends ArmorLayers {

    /**
     * Returns a method reference rather than a built LayerDefinition, so the mesh is rebuilt each
     * time a caller invokes get(). The slot is ignored, so a helmet and boots share the full set
     * of head, body, arm and leg parts.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot slot) {
        return MainLayer::createBodyLayer;
    }

    /**
     * Returns the MainLayer constructor as the factory, so the caller supplies the ArmorPieceModel
     * and the root ModelPart baked from createBodyLayer's mesh. The slot is ignored here too.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot slot) {
        return MainLayer::new;
    }

    /**
     * Holds the geometry; all rendering behaviour is inherited from ArmorLayers.MainLayer.
     */
    @OnlyIn(Dist.CLIENT)
    public static class MainLayer extends ArmorLayers.MainLayer {
        /**
         * Passes both arguments straight to the parent layer, which the parts defined below are
         * baked into.
         */
        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        /**
         * Every addBox-style call takes a texture offset (u, v), a box origin relative to its
         * part's pivot, a size (w, h, d) and an inflation that pushes each face outward by that
         * amount. Every child pose is an offset, optionally followed by rotations in radians about
         * x, y and z.
         */
        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = ArmorLayers.MainLayer.createBaseLayer();
            // All five top-level parts hang from this root. Adding a child under a name the base
            // mesh already uses replaces that part instead of adding a second one.
            PartDefinition partdefinition = meshdefinition.m_171576_();

            // Holds no cubes and sits at the origin, so it acts only as the pivot for the chin and
            // skull groups beneath it.
            PartDefinition head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // Places the whole chin group 5.6 units forward and 1 unit up, and tips it by -0.3054
            // rad (about 17.5 degrees) about x; every cube_r1 to cube_r18 child inherits that
            // tilt.
            PartDefinition chin = head.m_171599_("chin", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -1.0F, -5.6F, -0.3054F, 0.0F, 0.0F));

            // Mirrors cube_r12: the box spans x -3..0 with a yaw of +0.2182, while its partner
            // spans 0..3 with -0.2182. The same pairing holds for r2/r10, r3/r6, r4/r7, r5/r8,
            // r9/r11, r13/r14 and r17/r18, so a change to one side needs the x values, yaw and
            // roll negated on the other.
            PartDefinition cube_r1 = chin.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(44, 5).m_171488_(-3.0F, -0.5F, 0.0F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.2182F, 0.0F));

            PartDefinition cube_r2 = chin.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(26, 48).m_171488_(-1.0F, 0.0F, 0.0F, 1.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.9289F, -1.5F, 0.6493F, 0.0F, 0.4363F, 0.0F));

            PartDefinition cube_r3 = chin.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(28, 33).m_171488_(-2.0F, -3.0F, 0.0F, 3.0F, 3.0F, 4.0F, new CubeDeformation(0.001F)), PartPose.m_171423_(-3.8352F, 1.5F, 1.0719F, 0.0F, 0.2618F, 0.0F));

            // A negative inflation shrinks the box on every face: this 3x4x4 box with -0.2 renders
            // as 2.6x3.6x3.6. The -0.2 origin shift keeps its near corner at the pivot.
            PartDefinition cube_r4 = chin.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(0, 31).m_171488_(-0.2F, -2.8F, -0.2F, 3.0F, 4.0F, 4.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(-5.6221F, -1.5F, 1.631F, 0.1102F, 0.2532F, 0.0898F));

            // Has the same pattern at -0.4, so the 3x5x4 box renders 2.2x4.2x3.2. Its three
            // nonzero rotations have to be negated on both yaw and roll for cube_r8.
            PartDefinition cube_r5 = chin.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(28, 24).m_171488_(-0.4F, -3.6F, -0.4F, 3.0F, 5.0F, 4.0F, new CubeDeformation(-0.4F)), PartPose.m_171423_(-5.2593F, -3.7205F, 1.639F, 0.2932F, 0.2259F, 0.1297F));

            PartDefinition cube_r6 = chin.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(34, 9).m_171488_(-1.0F, -3.0F, 0.0F, 3.0F, 3.0F, 4.0F, new CubeDeformation(0.001F)), PartPose.m_171423_(3.8352F, 1.5F, 1.0719F, 0.0F, -0.2618F, 0.0F));

            PartDefinition cube_r7 = chin.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(14, 31).m_171488_(-2.8F, -2.8F, -0.2F, 3.0F, 4.0F, 4.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(5.6221F, -1.5F, 1.631F, 0.1102F, -0.2532F, -0.0898F));

            PartDefinition cube_r8 = chin.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(30, 0).m_171488_(-2.6F, -3.6F, -0.4F, 3.0F, 5.0F, 4.0F, new CubeDeformation(-0.4F)), PartPose.m_171423_(5.2593F, -3.7205F, 1.639F, 0.2932F, -0.2259F, -0.1297F));

            PartDefinition cube_r9 = chin.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(12, 52).m_171488_(-1.0F, -1.0F, 0.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.9289F, 1.5F, 0.6493F, -0.2094F, 0.4363F, 0.0F));

            PartDefinition cube_r10 = chin.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(48, 40).m_171488_(0.0F, 0.0F, 0.0F, 1.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.9289F, -1.5F, 0.6493F, 0.0F, -0.4363F, 0.0F));

            PartDefinition cube_r11 = chin.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(18, 52).m_171488_(0.0F, -1.0F, 0.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.9289F, 1.5F, 0.6493F, -0.2094F, -0.4363F, 0.0F));

            PartDefinition cube_r12 = chin.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(12, 44).m_171488_(0.0F, -0.5F, 0.0F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.2182F, 0.0F));

            // cube_r13 and cube_r14 share one pivot at y 1.5 and a pitch of -0.2182, and differ
            // only in their yaw sign and in which side of x 0 the box lies.
            PartDefinition cube_r13 = chin.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(22, 45).m_171488_(-3.0F, -1.0F, 0.0F, 3.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.5F, 0.0F, -0.2182F, 0.2182F, 0.0F));

            PartDefinition cube_r14 = chin.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(0, 46).m_171488_(0.0F, -1.0F, 0.0F, 3.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.5F, 0.0F, -0.2182F, -0.2182F, 0.0F));

            PartDefinition cube_r15 = chin.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(44, 50).m_171488_(-0.5F, -1.0F, -0.5F, 1.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 1.0F, 0.5F, -0.2618F, 0.0F, 0.0F));

            // Has the same width and height as cube_r15 but is shrunk by 0.2 and placed slightly
            // lower and further back, so the two boxes layer rather than coincide.
            PartDefinition cube_r16 = chin.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(50, 50).m_171488_(-0.5F, -1.0F, -1.0F, 1.0F, 2.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(0.0F, 1.7294F, 0.833F, -0.0873F, 0.0F, 0.0F));

            PartDefinition cube_r17 = chin.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(52, 35).m_171488_(-0.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.6F, -0.5F, 1.2F, 0.1588F, 0.2239F, 0.4304F));

            PartDefinition cube_r18 = chin.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(52, 37).m_171488_(-1.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.6F, -0.5F, 1.2F, 0.1588F, -0.2239F, -0.4304F));

            // Offset x 2.4 centres the skull: boxes spanning local x -6.9..2.1 land at -4.5..4.5.
            // Overlapping boxes use different inflations, such as 0.01 for z 0..5 and 0.02 for z
            // 3.3..9.3, so their coplanar faces do not z-fight.
            PartDefinition skull = head.m_171599_("skull", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171488_(-6.9F, -2.1F, 0.0F, 9.0F, 2.0F, 5.0F, new CubeDeformation(0.01F))
                    .m_171514_(0, 0).m_171488_(-6.9F, -2.1F, 3.3F, 9.0F, 9.0F, 6.0F, new CubeDeformation(0.02F))
                    .m_171514_(0, 15).m_171488_(-6.9F, 6.5F, 1.3F, 9.0F, 1.0F, 8.0F, new CubeDeformation(0.01F))
                    .m_171514_(36, 44).m_171488_(-4.9F, 6.7F, 0.3F, 5.0F, 1.0F, 1.0F, new CubeDeformation(0.01F))
                    .m_171514_(46, 20).m_171488_(-3.9F, 6.6F, 1.3F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171419_(2.4F, -6.5F, -4.65F));

            // Skull children are symmetric about local x -2.4, the skull centre. cube_r19 at -2.39
            // pairs with cube_r21 at -2.41, with their yaw and roll negated.
            PartDefinition cube_r19 = skull.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(36, 40).m_171488_(-3.0F, 0.01F, -3.01F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-2.39F, -2.11F, 9.31F, -0.218F, -0.0094F, -0.0426F));

            // Pairs with cube_r22: -2.4 - 2.9971 = -5.3971 and -2.4 + 2.9971 = 0.5971. The pitch
            // stays the same, and the yaw and roll flip sign.
            PartDefinition cube_r20 = skull.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(46, 16).m_171488_(0.01F, 0.01F, 0.01F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-5.3971F, -2.6355F, 6.3332F, -0.1186F, 0.1836F, 0.9926F));

            PartDefinition cube_r21 = skull.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(42, 23).m_171488_(0.0F, 0.01F, -3.01F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-2.41F, -2.11F, 9.31F, -0.218F, 0.0094F, 0.0426F));

            PartDefinition cube_r22 = skull.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(32, 46).m_171488_(-1.01F, 0.01F, 0.01F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.5971F, -2.6355F, 6.3332F, -0.1186F, -0.1836F, -0.9926F));

            PartDefinition cube_r23 = skull.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(42, 31).m_171488_(0.0F, 0.01F, 0.01F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-2.41F, -2.11F, -0.01F, 0.218F, -0.0094F, 0.0426F));

            PartDefinition cube_r24 = skull.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(48, 9).m_171488_(-1.01F, 0.01F, -3.01F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.5971F, -2.6355F, 2.9668F, 0.1186F, 0.1836F, -0.9926F));

            PartDefinition cube_r25 = skull.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(42, 27).m_171488_(-3.0F, 0.01F, 0.01F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-2.39F, -2.11F, -0.01F, 0.218F, 0.0094F, -0.0426F));

            // With both the origin and the inflation at 0.18, the box spans 0..1.36 on each axis,
            // so it grows away from the pivot instead of around its centre. cube_r31 uses origin
            // -1.18 to span -1.36..0 on x.
            PartDefinition cube_r26 = skull.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(10, 48).m_171488_(0.18F, 0.18F, 0.18F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(-5.4513F, -2.6409F, 2.9718F, 0.008F, 0.0051F, 1.0036F));

            // A roll of 1.5272 rad, about 87.5 degrees, turns this 2.7109-tall box nearly onto its
            // side. cube_r28 at x 0.6513 carries the negated yaw and roll.
            PartDefinition cube_r27 = skull.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(48, 45).m_171488_(0.18F, -2.891F, 0.18F, 1.0F, 2.7109F, 2.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(-5.4513F, -2.6409F, 2.9718F, 0.0094F, 0.0004F, 1.5272F));

            PartDefinition cube_r28 = skull.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(0, 49).m_171488_(-1.18F, -2.891F, 0.18F, 1.0F, 2.7109F, 2.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(0.6513F, -2.6409F, 2.9718F, 0.0094F, -0.0004F, -1.5272F));

            // Uses inflation 0.181 rather than 0.18 so its faces stay apart from cube_r26 and
            // cube_r27, which share its pivot's x and y.
            PartDefinition cube_r29 = skull.m_171599_("cube_r29", CubeListBuilder.m_171558_().m_171514_(38, 50).m_171488_(0.18F, -2.891F, -2.18F, 1.0F, 2.7109F, 2.0F, new CubeDeformation(0.181F)), PartPose.m_171423_(-5.4513F, -2.6409F, 6.3282F, -0.0094F, -0.0004F, 1.5272F));

            PartDefinition cube_r30 = skull.m_171599_("cube_r30", CubeListBuilder.m_171558_().m_171514_(32, 50).m_171488_(-1.18F, -2.891F, -2.18F, 1.0F, 2.7109F, 2.0F, new CubeDeformation(0.181F)), PartPose.m_171423_(0.6513F, -2.6409F, 6.3282F, -0.0094F, 0.0004F, -1.5272F));

            PartDefinition cube_r31 = skull.m_171599_("cube_r31", CubeListBuilder.m_171558_().m_171514_(18, 48).m_171488_(-1.18F, 0.18F, 0.18F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.18F)), PartPose.m_171423_(0.6513F, -2.6409F, 2.9718F, 0.008F, -0.0051F, -1.0036F));

            PartDefinition cube_r32 = skull.m_171599_("cube_r32", CubeListBuilder.m_171558_().m_171514_(40, 46).m_171488_(0.01F, 0.01F, -3.01F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-5.3971F, -2.6355F, 2.9668F, 0.1186F, -0.1836F, 0.9926F));

            // cube_r33 and cube_r34 share a pivot at the skull centre and differ only in yaw sign
            // (±0.0873), and their two boxes sit on opposite sides of x 0.
            PartDefinition cube_r33 = skull.m_171599_("cube_r33", CubeListBuilder.m_171558_().m_171514_(30, 9).m_171488_(-1.0F, -3.0F, 0.0F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(48, 13).m_171488_(-3.0F, -3.0F, 0.0F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.4F, 0.9F, -0.25F, 0.0F, 0.0873F, 0.0F));

            PartDefinition cube_r34 = skull.m_171599_("cube_r34", CubeListBuilder.m_171558_().m_171514_(6, 52).m_171488_(1.0F, -3.0F, 0.0F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(24, 53).m_171488_(0.0F, -3.0F, 0.0F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.4F, 0.9F, -0.25F, 0.0F, -0.0873F, 0.0F));

            // bone at x 0 and bone2 at x -4.8 sit 2.4 either side of the skull centre, with the
            // same three boxes. The pitch stays the same, and the yaw and roll flip sign.
            PartDefinition bone = skull.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(42, 35).m_171488_(-1.0F, -1.0F, -0.6F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.1F))
                    .m_171514_(12, 39).m_171488_(-1.5F, -1.0F, -0.85F, 3.0F, 2.0F, 3.0F, new CubeDeformation(-0.2F))
                    .m_171514_(34, 16).m_171488_(-1.0F, -1.5F, -0.85F, 2.0F, 3.0F, 4.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(0.0F, -2.2F, 0.0F, -0.4917F, -0.1856F, 0.2917F));

            PartDefinition bone2 = skull.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(44, 0).m_171488_(-1.0F, -1.0F, -0.6F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.1F))
                    .m_171514_(24, 40).m_171488_(-1.5F, -1.0F, -0.85F, 3.0F, 2.0F, 3.0F, new CubeDeformation(-0.2F))
                    .m_171514_(0, 39).m_171488_(-1.0F, -1.5F, -0.85F, 2.0F, 3.0F, 4.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(-4.8F, -2.2F, 0.0F, -0.4917F, 0.1856F, -0.2917F));

            // Holds no cubes: it is a pivot 0.4 left of the skull centre, and bone3 is its mirror
            // at -2.0 with the opposite yaw, so its three children move as one unit.
            PartDefinition bone4 = skull.m_171599_("bone4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.8F, 0.0F, 0.0F, 0.0F, 0.0698F, 0.0F));

            // The three 2x1x1 boxes use inflations 0, -0.05 and -0.1 and are offset from one
            // another along x. They span x -1.5..0.5, while bone3's copies span -0.5..1.5 to
            // mirror them.
            PartDefinition cube_r35 = bone4.m_171599_("cube_r35", CubeListBuilder.m_171558_().m_171514_(0, 54).m_171488_(-1.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.6F, 0.4F, 0.0F, 0.0F, 0.0436F, 0.2618F));

            PartDefinition cube_r36 = bone4.m_171599_("cube_r36", CubeListBuilder.m_171558_().m_171514_(54, 6).m_171488_(-1.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.05F)), PartPose.m_171423_(-0.4F, 0.3F, 0.0F, 0.0F, 0.0436F, 0.2618F));

            PartDefinition cube_r37 = bone4.m_171599_("cube_r37", CubeListBuilder.m_171558_().m_171514_(54, 0).m_171488_(-1.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1F)), PartPose.m_171423_(-2.0F, 0.0F, 0.0F, 0.0F, 0.0873F, 0.0873F));

            PartDefinition bone3 = skull.m_171599_("bone3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.0F, 0.0F, 0.0F, 0.0F, -0.0698F, 0.0F));

            PartDefinition cube_r38 = bone3.m_171599_("cube_r38", CubeListBuilder.m_171558_().m_171514_(54, 4).m_171488_(-0.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.6F, 0.4F, 0.0F, 0.0F, -0.0436F, -0.2618F));

            PartDefinition cube_r39 = bone3.m_171599_("cube_r39", CubeListBuilder.m_171558_().m_171514_(54, 13).m_171488_(-0.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.05F)), PartPose.m_171423_(0.4F, 0.3F, 0.0F, 0.0F, -0.0436F, -0.2618F));

            PartDefinition cube_r40 = bone3.m_171599_("cube_r40", CubeListBuilder.m_171558_().m_171514_(54, 2).m_171488_(-0.5F, -0.5F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(-0.1F)), PartPose.m_171423_(2.0F, 0.0F, 0.0F, 0.0F, -0.0873F, -0.0873F));

            // Two boxes around the torso: a 10x13x5 shell shrunk by 0.01, and an 8x12x4 box
            // inflated by 0.25 so it spans x -4.25..4.25 inside the shell.
            PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(13, 15).m_171488_(-5.0F, -0.3F, -2.5F, 10.0F, 13.0F, 5.0F, new CubeDeformation(-0.01F))
                    .m_171514_(16, 32).m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // The pivot at x -5, y 2 matches the shoulder. The outer box spans x -3.5..1.5, and
            // left_arm mirrors it as -1.5..3.5 about its own pivot at x +5.
            PartDefinition right_arm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(39, 15).m_171488_(-3.5F, -2.45F, -2.5F, 5.0F, 13.0F, 5.0F, new CubeDeformation(0.0F))
                    .m_171514_(40, 32).m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

            // The mirror flag set before the first box stays set on the builder for later boxes.
            // The false call turns it off so that only the outer shell gets a flipped texture.
            PartDefinition left_arm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 46).m_171480_().m_171488_(-1.5F, -2.45F, -2.5F, 5.0F, 13.0F, 5.0F, new CubeDeformation(0.0F)).m_171555_(false)
                    .m_171514_(48, 48).m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171419_(5.0F, 2.0F, 0.0F));

            // The leg pivots sit 1.9 either side of x 0 at y 12. The outer shells use slightly
            // different inflations, -0.015 here and -0.02 on the left leg.
            PartDefinition right_leg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(-2, 15).m_171488_(-2.5F, -0.5F, -2.5F, 5.0F, 13.0F, 5.0F, new CubeDeformation(-0.015F))
                    .m_171514_(0, 32).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));

            PartDefinition left_leg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(14, 47).m_171488_(-2.5F, -0.5F, -2.5F, 5.0F, 13.0F, 5.0F, new CubeDeformation(-0.02F))
                    .m_171514_(0, 48).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171419_(1.9F, 12.0F, 0.0F));

            // Sets the texture size, so every texture offset above is read against a 64 by 64
            // image. Changing it rescales where each box samples its texture.
            return LayerDefinition.m_171565_(meshdefinition, 64, 64);
        }
    }
}
