/*
 * Builds the geometry for a two-part armor set and animates the set's wings. The two overrides
 * choose, per equipment slot, a geometry builder and a matching layer constructor: LEGS gets
 * LeggingsLayer and every other slot gets MainLayer. MainLayer's builder lays out decorated head,
 * body, arm and leg parts, including two wing groups under "body". Its constructor keeps those
 * wing parts by name, and its render method sets their rotation from the system clock before the
 * superclass draws. LeggingsLayer builds a belt, hearts, cloth and leg pieces and adds no behavior
 * of its own.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The two overrides below must give the same answer for each slot, because the geometry one
 * override builds is later handed to the constructor the other override returns.
 */
public class DylansSuitArmorLayers extends ArmorLayers {

    /**
     * Returns a method reference rather than a built layer, so nothing is built until the
     * supplier's get is called. Each call builds a new MeshDefinition from scratch, because
     * createBodyLayer keeps no cache.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot slotType) {
        // Only EquipmentSlot.LEGS takes the leggings geometry; every other value (HEAD, CHEST,
        // FEET and both hand slots alike) falls to the main geometry.
        return slotType == EquipmentSlot.LEGS
                ? DylansSuitArmorLayers.LeggingsLayer::createBodyLayer
                : DylansSuitArmorLayers.MainLayer::createBodyLayer;
    }

    /**
     * Kept in step with getGeometrySupplier. MainLayer's constructor looks up "body", then
     * "WingLeft" and "WingRight", and only the main geometry defines the two wing parts. If this
     * method returned MainLayer::new for a slot that got leggings geometry, those lookups would
     * not find the wings.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot slotType) {
        return slotType == EquipmentSlot.LEGS
                ? DylansSuitArmorLayers.LeggingsLayer::new
                : DylansSuitArmorLayers.MainLayer::new;
    }

    /**
     * Adds wing animation to the base main layer. It holds the two wing parts that createBodyLayer
     * defines under "body".
     */
    @OnlyIn(Dist.CLIENT)
    public static class MainLayer extends ArmorLayers.MainLayer {

        /**
         * Assigned once in the constructor and then rewritten on every render call; the right
         * wing's values are derived from these.
         */
        protected ModelPart leftWing;
        protected ModelPart rightWing;

        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);

            // The wings are children of "body", not of the root, so the body part must be fetched
            // first. Looking the wing names up directly on root would not reach them.
            ModelPart body = root.m_171324_("body");

            // These strings must match the names passed when WingLeft and WingRight are created in
            // createBodyLayer; renaming either side alone breaks the lookup.
            this.leftWing = body.m_171324_("WingLeft");
            this.rightWing = body.m_171324_("WingRight");
        }

        /**
         * Builds the whole tree on top of createBaseLayer's mesh. Most decorations come in
         * left/right pairs whose offsets and angles differ only in sign, so a change to one side
         * normally needs the sign-flipped change on the other.
         */
        public static LayerDefinition createBodyLayer() {
            // The base mesh comes first, so every part added below hangs from the root that this
            // mesh provides.
            MeshDefinition meshDefinition = createBaseLayer();
            PartDefinition root = meshDefinition.m_171576_();

            // The head group sits at the origin and carries no boxes itself; it only parents the
            // helmet and heart pieces so they move together.
            PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // The pose shifts x by +5, which centres the boxes. The first box spans x -10.5 to 0.5
            // and becomes -5.5 to 5.5; the second spans -9.5 to -0.5 and becomes -4.5 to 4.5.
            PartDefinition Helmet = head.m_171599_("Helmet", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171488_(-10.5F, -2.0F, -5.0F, 11.0F, 3.0F, 10.0F, new CubeDeformation(0.0F))
                    .m_171514_(100, 88).m_171488_(-9.5F, -4.0F, -4.0F, 9.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(5.0F, -8.0F, 0.0F));

            // This child's x of -5 cancels the helmet's +5, putting the panel on the head's centre
            // line; its angle tilts the panel about x.
            Helmet.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(125, 78).m_171488_(-5.5F, -0.15F, -0.5F, 11.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-5.0F, 1.15F, 4.5F, 0.3054F, 0.0F, 0.0F));

            // This piece and cube_r3 are sign-flipped copies: x -12.9546 and 2.9546, after the
            // helmet's +5 shift, give -7.9546 and +7.9546, and the second and third angles are
            // negated.
            Helmet.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(27, 119).m_171488_(-1.5F, -1.0F, -5.0F, 3.0F, 2.0F, 9.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-12.9546F, -1.3155F, -0.7324F, 1.1714F, -0.1209F, -1.1751F));

            Helmet.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(96, 117).m_171488_(-1.5F, -1.0F, -5.0F, 3.0F, 2.0F, 9.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(2.9546F, -1.3155F, -0.7324F, 1.1714F, 0.1209F, 1.1751F));

            // The side panels: x -10 and 0 become -5 and +5 after the helmet shift, with equal and
            // opposite third angles of ±0.3054.
            Helmet.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(75, 102).m_171488_(-0.5F, 0.0F, -5.0F, 1.0F, 7.0F, 9.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-10.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.3054F));

            Helmet.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(54, 102).m_171488_(-0.5F, 0.0F, -5.0F, 1.0F, 7.0F, 9.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.0F, 0.0F, -0.3054F));

            // FancyHeart sits at x -5.5, so children at 0 and 11 land at -5.5 and +5.5. The same
            // holds for cube_r7 and cube_r10 at -0.9399 and 11.9399, which land at ∓6.4399.
            PartDefinition FancyHeart = head.m_171599_("FancyHeart", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.5F, -12.6F, -0.3F));

            FancyHeart.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(96, 129).m_171488_(-1.5F, -1.0F, -4.0F, 3.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.478F, -0.0924F, -0.7811F));

            FancyHeart.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(130, 14).m_171488_(-1.5F, -2.0F, -4.0F, 3.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-0.9399F, -4.8513F, 0.6422F, 1.8425F, -0.05F, 0.6575F));

            // The box is drawn far from its pivot (z -58) and then rotated, so changing the offset
            // or the angles alone swings it along an arc. Relative to the head's centre, 46.7095 -
            // 5.5 and -35.7095 - 5.5 give ±41.2095, so cube_r8 and cube_r9 stay mirrored.
            FancyHeart.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(132, 0).m_171488_(15.0F, -6.5F, -58.0F, 2.0F, 3.0F, 8.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(46.7095F, 30.0342F, -0.3199F, 0.05F, 1.8425F, 0.6575F));

            FancyHeart.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(132, 25).m_171488_(-17.0F, -6.5F, -58.0F, 2.0F, 3.0F, 8.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-35.7095F, 30.0342F, -0.3199F, 0.05F, -1.8425F, -0.6575F));

            FancyHeart.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(119, 131).m_171488_(-1.5F, -2.0F, -4.0F, 3.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(11.9399F, -4.8513F, 0.6422F, 1.8425F, 0.05F, -0.6575F));

            FancyHeart.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(23, 131).m_171488_(-1.5F, -1.0F, -4.0F, 3.0F, 2.0F, 8.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(11.0F, 0.0F, 0.0F, 1.478F, 0.0924F, 0.7811F));

            // CenterHeart and Heart8 are two nested empty groups; their offsets add, so Heart8's
            // pivot is at (0.65, -6, -7) relative to the head.
            PartDefinition CenterHeart = head.m_171599_("CenterHeart", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -7.0F, -6.0F));

            PartDefinition Heart8 = CenterHeart.m_171599_("Heart8", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.65F, 1.0F, -1.0F));

            Heart8.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(148, 72).m_171488_(-1.7F, -2.1F, -1.1F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(3.2642F, -2.7165F, 2.051F, 0.0F, 0.0F, -0.7854F));

            // Both boxes in one builder share this single pose and rotation, 4 units apart on x,
            // so they turn as one piece.
            Heart8.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(149, 57).m_171488_(-0.3F, 0.014F, -0.498F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(148, 104).m_171488_(3.7F, 0.014F, -0.498F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.0149F, -5.464F, 1.55F, 0.0F, 0.0F, 0.7854F));

            Heart8.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(148, 145).m_171488_(-5.7F, 0.014F, -0.499F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(148, 138).m_171488_(-1.7F, 0.014F, -0.499F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.2649F, -5.464F, 1.55F, 0.0F, 0.0F, -0.7854F));

            Heart8.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(67, 149).m_171488_(-0.6F, -2.0F, -1.1F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-4.1642F, -2.7165F, 2.051F, 0.0F, 0.0F, 0.7854F));

            // The constructor finds this part by the name "body". Its y of 1 lifts every body
            // decoration, so the chestplate's y of 10 ends up at 11 below the root.
            PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 1.0F, 0.0F));

            // The pose's z of +4 moves both boxes from z -9..1 to -5..5, centring them front to
            // back; x already runs -6 to 6.
            PartDefinition Chestplate = body.m_171599_("Chestplate", CubeListBuilder.m_171558_().m_171514_(27, 82).m_171488_(-6.0F, -10.0F, -9.0F, 12.0F, 8.0F, 10.0F, new CubeDeformation(0.0F))
                    .m_171514_(89, 14).m_171488_(-5.0F, -12.0F, -9.0F, 10.0F, 2.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 10.0F, 4.0F));

            // This piece and cube_r17 are the front and back pair: z 0 and -8 become +4 and -4
            // after the chestplate shift, with first angles of ±0.3927.
            Chestplate.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(67, 142).m_171488_(-3.0F, -2.0F, -2.25F, 6.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

            Chestplate.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(132, 57).m_171488_(-3.0F, -2.0F, 0.25F, 6.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, -8.0F, 0.3927F, 0.0F, 0.0F));

            // This piece and cube_r19 have negated second and third angles and nearly opposite x
            // offsets (1.8512 and -1.8284).
            Chestplate.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(22, 142).m_171488_(-2.5F, -3.0F, -0.5F, 6.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(1.8512F, -8.0F, -10.5F, 0.4565F, -0.5194F, -0.2391F));

            Chestplate.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(135, 87).m_171488_(-3.5F, -3.0F, -0.5F, 6.0F, 7.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-1.8284F, -8.0F, -10.5F, 0.4565F, 0.5194F, 0.2391F));

            // The poses in this chain carry no angles, so their offsets simply add. Heart2 (0, 25,
            // 0), plus SmolHeart (-0.1, -22, 6.5), plus Heart7 (8.1, -13, -8.5), gives (8.0, -10,
            // -2.0) relative to the body.
            PartDefinition Heart2 = body.m_171599_("Heart2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 25.0F, 0.0F));

            PartDefinition SmolHeart = Heart2.m_171599_("SmolHeart", CubeListBuilder.m_171558_(), PartPose.m_171419_(-0.1F, -22.0F, 6.5F));

            // This child has an empty builder, so it adds no geometry; it only shares Heart7's
            // offset.
            SmolHeart.m_171599_("Heart", CubeListBuilder.m_171558_(), PartPose.m_171419_(8.1F, -13.0F, -8.5F));

            // Heart7's two direct boxes are 4.6 apart on x (-6.2 and -10.8), and the angled
            // children below fill the shape between them.
            PartDefinition Heart7 = SmolHeart.m_171599_("Heart7", CubeListBuilder.m_171558_().m_171514_(132, 149).m_171488_(-6.2F, 11.086F, 6.9F, 1.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(139, 149).m_171488_(-10.8F, 11.086F, 6.9F, 1.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(8.1F, -13.0F, -8.5F));

            // cube_r20 and cube_r25 share one pivot and differ in the sign of the third angle
            // (±0.7854), and so do the pairs r21/r24 and r22/r23 around their own pivots.
            Heart7.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(76, 149).m_171488_(-0.2F, -3.5F, -1.998F, 1.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-8.2F, 15.0F, 8.9F, 0.0F, 0.0F, 0.7854F));

            Heart7.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(44, 150).m_171488_(-0.1449F, 2.614F, -1.499F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-8.1351F, 8.636F, 8.4F, 0.0F, 0.0F, 0.7854F));

            Heart7.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(125, 149).m_171488_(-0.255F, -2.09F, -1.4998F, 1.0F, 2.8F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-8.481F, 11.72F, 8.4F, 0.0F, 0.0F, -0.7854F));

            Heart7.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(118, 149).m_171488_(-0.745F, -2.09F, -1.4998F, 1.0F, 2.8F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-7.519F, 11.72F, 8.4F, 0.0F, 0.0F, 0.7854F));

            Heart7.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(37, 150).m_171488_(-0.8551F, 2.614F, -1.499F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-7.8649F, 8.636F, 8.4F, 0.0F, 0.0F, -0.7854F));

            Heart7.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(67, 133).m_171488_(-0.5F, -3.2F, -1.999F, 1.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-8.2F, 15.0F, 8.9F, 0.0F, 0.0F, -0.7854F));

            // Placed straight under Heart2 at (8, -35, -2), this lands at (8, -10, -2), the same
            // origin as Heart7 reached through SmolHeart. The last of the box's size values is 0,
            // so it is a flat sheet.
            Heart2.m_171599_("SmolHeartInner", CubeListBuilder.m_171558_().m_171514_(122, 27).m_171488_(-10.0F, 10.5F, 8.4F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(8.0F, -35.0F, -2.0F));


            // The constructor keeps a handle to this group and rewrites its rotation on every
            // render, so every child below, bone3 included, moves with the animation.
            PartDefinition WingRight = body.m_171599_("WingRight", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.3917F, 1.75F, 6.3108F));

            // The flat wing panels have a zero third size. This box spans x -21.75 to 14.25, the
            // sign-flipped span of cube_r29's -14.25 to 21.75, and the second angle is negated as
            // well.
            WingRight.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171488_(-21.75F, -12.0F, -1.875F, 36.0F, 24.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-9.9125F, -0.375F, 8.7587F, 0.0F, 0.5236F, 0.0F));

            WingRight.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(73, 32).m_171488_(-14.25F, 9.4548F, -7.6238F, 28.5F, 15.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-9.9125F, -0.375F, 8.7587F, 0.5236F, 0.5236F, 0.0F));

            // Nesting bone3 inside WingRight makes its panel follow the wing's animated rotation
            // on top of its own fixed angles.
            PartDefinition bone3 = WingRight.m_171599_("bone3", CubeListBuilder.m_171558_(), PartPose.m_171419_(-12.1118F, -12.5702F, 7.2325F));

            bone3.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-21.75F, -7.5F, 0.0F, 43.5F, 15.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-3.3584F, -6.3F, 6.9F, -0.5236F, 0.5236F, 0.0F));

            // This name is looked up in the constructor. Its x of 3.7833 is close to the mirror of
            // WingRight's -3.3917, but not equal to it.
            PartDefinition WingLeft = body.m_171599_("WingLeft", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.7833F, 1.75F, 6.3108F));

            WingLeft.m_171599_("cube_r29", CubeListBuilder.m_171558_().m_171514_(0, 57).m_171488_(-14.25F, -12.0F, -1.875F, 36.0F, 24.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(9.9125F, -0.375F, 8.7587F, 0.0F, -0.5236F, 0.0F));

            WingLeft.m_171599_("cube_r30", CubeListBuilder.m_171558_().m_171514_(73, 48).m_171488_(-14.25F, 9.4548F, -7.6238F, 28.5F, 15.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(9.9125F, -0.375F, 8.7587F, 0.5236F, -0.5236F, 0.0F));

            // bone2 plays the same role under WingLeft that bone3 plays under WingRight, with
            // negated x and second angle on its panel.
            PartDefinition bone2 = WingLeft.m_171599_("bone2", CubeListBuilder.m_171558_(), PartPose.m_171419_(11.7201F, -12.5701F, 7.2325F));

            bone2.m_171599_("cube_r31", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-21.75F, -7.5F, 0.0F, 43.5F, 15.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(3.735F, -6.2683F, 6.8619F, -0.5236F, -0.5236F, 0.0F));


            // The right and left arm boxes are mirror spans: -5.25..-1.25 here and 1.25..5.25 on
            // the left arm.
            PartDefinition right_arm = root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(127, 99).m_171488_(-5.25F, 6.0F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

            // A flat panel (zero x size) hung from the arm, tilted 0.6109 on the third axis;
            // cube_r45 on the left arm uses -0.6109.
            right_arm.m_171599_("cube_r32", CubeListBuilder.m_171558_().m_171514_(0, 82).m_171488_(0.0F, -2.0F, -8.5F, 0.0F, 24.0F, 13.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-1.5F, 0.0F, 1.5F, 0.0F, 0.0F, 0.6109F));

            // This group's 0.7854 third angle is inherited by every heart piece below it, so their
            // own offsets are measured in this rotated frame.
            PartDefinition BigHeart = right_arm.m_171599_("BigHeart", CubeListBuilder.m_171558_(), PartPose.m_171423_(-6.8124F, 2.1319F, 0.2176F, 0.0F, 0.0F, 0.7854F));

            BigHeart.m_171599_("BigHeartInner4", CubeListBuilder.m_171558_().m_171514_(100, 64).m_171488_(-2.25F, -5.65F, -6.1F, 0.0F, 11.0F, 12.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(0.1F, -2.8F, -0.2F));

            // BigHeart5 (12, 54, -2.2) and Heart10 (-12.5, -56, 0) nearly cancel, leaving
            // Heart10's boxes at (-0.5, -2, -2.2) in BigHeart's frame. Large offsets like these
            // have to be edited in pairs.
            PartDefinition BigHeart5 = BigHeart.m_171599_("BigHeart5", CubeListBuilder.m_171558_(), PartPose.m_171419_(12.0F, 54.0F, -2.2F));

            // Four boxes with one pose; each of the six angled children below adds another segment
            // with ±0.7854 on the first axis.
            PartDefinition Heart10 = BigHeart5.m_171599_("Heart10", CubeListBuilder.m_171558_().m_171514_(84, 142).m_171488_(-0.4F, -6.9281F, 7.6F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(142, 131).m_171488_(-0.4F, -8.3381F, 4.1055F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(133, 142).m_171488_(-0.4F, -8.3F, -4.2945F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(144, 119).m_171488_(-0.4002F, -6.9281F, -5.6702F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-12.5F, -56.0F, 0.0F));

            Heart10.m_171599_("cube_r33", CubeListBuilder.m_171558_().m_171514_(96, 140).m_171488_(-1.0004F, -10.0F, -1.598F, 3.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.6F, 4.8F, 2.4F, 0.7854F, 0.0F, 0.0F));

            Heart10.m_171599_("cube_r34", CubeListBuilder.m_171558_().m_171514_(100, 27).m_171488_(-1.998F, -0.0459F, -0.9948F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(1.6F, -7.5541F, -3.6052F, -0.7854F, 0.0F, 0.0F));

            Heart10.m_171599_("cube_r35", CubeListBuilder.m_171558_().m_171514_(118, 142).m_171488_(-1.998F, 0.0F, -0.6F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(1.6F, -7.9281F, 0.1298F, -0.7854F, 0.0F, 0.0F));

            Heart10.m_171599_("cube_r36", CubeListBuilder.m_171558_().m_171514_(148, 64).m_171488_(-1.996F, 0.1281F, -0.6F, 3.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(1.6F, -7.9281F, 4.5298F, -0.7854F, 0.0F, 0.0F));

            Heart10.m_171599_("cube_r37", CubeListBuilder.m_171558_().m_171514_(89, 27).m_171488_(-1.998F, 0.0F, -0.6F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(1.6F, -7.9281F, 8.5298F, -0.7854F, 0.0F, 0.0F));

            Heart10.m_171599_("cube_r38", CubeListBuilder.m_171558_().m_171514_(0, 134).m_171488_(-1.002F, -9.4F, -1.0F, 3.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.6F, 4.8F, 2.4F, -0.7854F, 0.0F, 0.0F));

            // Heart11 sits 1 unit further along x than Heart10 (-13.5 against -12.5), and its box
            // x values are shifted by about -2, so the two halves meet along the middle.
            PartDefinition Heart11 = BigHeart5.m_171599_("Heart11", CubeListBuilder.m_171558_().m_171514_(0, 148).m_171488_(-2.402F, -6.9281F, 7.6F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(52, 143).m_171488_(-2.4F, -8.3381F, 4.1055F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(144, 112).m_171488_(-2.4F, -8.3F, -4.2945F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(11, 148).m_171488_(-2.402F, -6.9281F, -5.6702F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-13.5F, -56.0F, 0.0F));

            Heart11.m_171599_("cube_r39", CubeListBuilder.m_171558_().m_171514_(107, 140).m_171488_(-1.0002F, -10.0F, -1.598F, 3.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-1.4F, 4.8F, 2.4F, 0.7854F, 0.0F, 0.0F));

            Heart11.m_171599_("cube_r40", CubeListBuilder.m_171558_().m_171514_(127, 112).m_171488_(-2.004F, -0.0459F, -0.9948F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-0.4F, -7.5541F, -3.6052F, -0.7854F, 0.0F, 0.0F));

            Heart11.m_171599_("cube_r41", CubeListBuilder.m_171558_().m_171514_(37, 143).m_171488_(-2.004F, 0.0F, -0.6F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-0.4F, -7.9281F, 0.1298F, -0.7854F, 0.0F, 0.0F));

            Heart11.m_171599_("cube_r42", CubeListBuilder.m_171558_().m_171514_(148, 96).m_171488_(-2.002F, 0.1281F, -0.6F, 3.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-0.4F, -7.9281F, 4.5298F, -0.7854F, 0.0F, 0.0F));

            Heart11.m_171599_("cube_r43", CubeListBuilder.m_171558_().m_171514_(111, 27).m_171488_(-2.004F, 0.0F, -0.6F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-0.4F, -7.9281F, 8.5298F, -0.7854F, 0.0F, 0.0F));

            Heart11.m_171599_("cube_r44", CubeListBuilder.m_171558_().m_171514_(11, 134).m_171488_(-1.0004F, -9.4F, -1.0F, 3.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-1.4F, 4.8F, 2.4F, -0.7854F, 0.0F, 0.0F));

            // The left arm repeats the right arm's structure with negated x offsets and negated
            // third angles.
            PartDefinition left_arm = root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(75, 119).m_171488_(1.25F, 6.0F, -3.0F, 4.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(5.0F, 2.0F, 0.0F));

            left_arm.m_171599_("cube_r45", CubeListBuilder.m_171558_().m_171514_(73, 64).m_171488_(0.0F, -2.0F, -8.5F, 0.0F, 24.0F, 13.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(1.5F, 0.0F, 1.5F, 0.0F, 0.0F, -0.6109F));

            PartDefinition bone6 = left_arm.m_171599_("bone6", CubeListBuilder.m_171558_(), PartPose.m_171423_(6.8124F, 2.1319F, 0.2176F, 0.0F, 0.0F, -0.7854F));

            // Every left-arm builder adds an extra call before its boxes and passes false after
            // them, which the right-arm builders do not. Each also reuses the right-arm twin's
            // integer pair, here (100, 64) as in BigHeartInner4.
            bone6.m_171599_("BigHeartInner2", CubeListBuilder.m_171558_().m_171480_().m_171514_(100, 64).m_171488_(2.25F, -5.65F, -6.1F, 0.0F, 11.0F, 12.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171419_(-0.1F, -2.8F, -0.2F));

            // This is the sign-flipped copy of BigHeart5: x 12 becomes -12, with the same y of 54
            // and z of -2.2.
            PartDefinition BigHeart2 = bone6.m_171599_("BigHeart2", CubeListBuilder.m_171558_(), PartPose.m_171419_(-12.0F, 54.0F, -2.2F));

            // Mirrors Heart10. Heart10's first box spans x -0.4..2.6, and negating that gives
            // -2.6..0.4, which is exactly this box's -2.6 plus width 3. The group offset likewise
            // goes from -12.5 to 12.5.
            PartDefinition Heart3 = BigHeart2.m_171599_("Heart3", CubeListBuilder.m_171558_().m_171514_(84, 142).m_171480_().m_171488_(-2.6F, -6.9281F, 7.6F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false)
                    .m_171514_(142, 131).m_171480_().m_171488_(-2.6F, -8.3381F, 4.1055F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
                    .m_171514_(133, 142).m_171480_().m_171488_(-2.6F, -8.3F, -4.2945F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
                    .m_171514_(144, 119).m_171480_().m_171488_(-2.5998F, -6.9281F, -5.6702F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171419_(12.5F, -56.0F, 0.0F));

            Heart3.m_171599_("cube_r46", CubeListBuilder.m_171558_().m_171514_(96, 140).m_171480_().m_171488_(-1.9996F, -10.0F, -1.598F, 3.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(-0.6F, 4.8F, 2.4F, 0.7854F, 0.0F, 0.0F));

            Heart3.m_171599_("cube_r47", CubeListBuilder.m_171558_().m_171514_(100, 27).m_171480_().m_171488_(-1.002F, -0.0459F, -0.9948F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(-1.6F, -7.5541F, -3.6052F, -0.7854F, 0.0F, 0.0F));

            Heart3.m_171599_("cube_r48", CubeListBuilder.m_171558_().m_171514_(118, 142).m_171480_().m_171488_(-1.002F, 0.0F, -0.6F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(-1.6F, -7.9281F, 0.1298F, -0.7854F, 0.0F, 0.0F));

            Heart3.m_171599_("cube_r49", CubeListBuilder.m_171558_().m_171514_(148, 64).m_171480_().m_171488_(-1.004F, 0.1281F, -0.6F, 3.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(-1.6F, -7.9281F, 4.5298F, -0.7854F, 0.0F, 0.0F));

            Heart3.m_171599_("cube_r50", CubeListBuilder.m_171558_().m_171514_(89, 27).m_171480_().m_171488_(-1.002F, 0.0F, -0.6F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(-1.6F, -7.9281F, 8.5298F, -0.7854F, 0.0F, 0.0F));

            Heart3.m_171599_("cube_r51", CubeListBuilder.m_171558_().m_171514_(0, 134).m_171480_().m_171488_(-1.998F, -9.4F, -1.0F, 3.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(-0.6F, 4.8F, 2.4F, -0.7854F, 0.0F, 0.0F));

            // Mirrors Heart11 in the same way: offset 13.5 against -13.5, and box x starts near
            // -0.598 against -2.402, so each span negates the other.
            PartDefinition Heart4 = BigHeart2.m_171599_("Heart4", CubeListBuilder.m_171558_().m_171514_(0, 148).m_171480_().m_171488_(-0.598F, -6.9281F, 7.6F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false)
                    .m_171514_(52, 143).m_171480_().m_171488_(-0.6F, -8.3381F, 4.1055F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
                    .m_171514_(144, 112).m_171480_().m_171488_(-0.6F, -8.3F, -4.2945F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false)
                    .m_171514_(11, 148).m_171480_().m_171488_(-0.598F, -6.9281F, -5.6702F, 3.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false), PartPose.m_171419_(13.5F, -56.0F, 0.0F));

            Heart4.m_171599_("cube_r52", CubeListBuilder.m_171558_().m_171514_(107, 140).m_171480_().m_171488_(-1.9998F, -10.0F, -1.598F, 3.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(1.4F, 4.8F, 2.4F, 0.7854F, 0.0F, 0.0F));

            Heart4.m_171599_("cube_r53", CubeListBuilder.m_171558_().m_171514_(127, 112).m_171480_().m_171488_(-0.996F, -0.0459F, -0.9948F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(0.4F, -7.5541F, -3.6052F, -0.7854F, 0.0F, 0.0F));

            Heart4.m_171599_("cube_r54", CubeListBuilder.m_171558_().m_171514_(37, 143).m_171480_().m_171488_(-0.996F, 0.0F, -0.6F, 3.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(0.4F, -7.9281F, 0.1298F, -0.7854F, 0.0F, 0.0F));

            Heart4.m_171599_("cube_r55", CubeListBuilder.m_171558_().m_171514_(148, 96).m_171480_().m_171488_(-0.998F, 0.1281F, -0.6F, 3.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(0.4F, -7.9281F, 4.5298F, -0.7854F, 0.0F, 0.0F));

            Heart4.m_171599_("cube_r56", CubeListBuilder.m_171558_().m_171514_(111, 27).m_171480_().m_171488_(-0.996F, 0.0F, -0.6F, 3.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(0.4F, -7.9281F, 8.5298F, -0.7854F, 0.0F, 0.0F));

            Heart4.m_171599_("cube_r57", CubeListBuilder.m_171558_().m_171514_(11, 134).m_171480_().m_171488_(-1.9996F, -9.4F, -1.0F, 3.0F, 11.0F, 2.0F, new CubeDeformation(0.0F)).m_171555_(false),
                    PartPose.m_171423_(1.4F, 4.8F, 2.4F, -0.7854F, 0.0F, 0.0F));

            // The legs are empty groups at ±1.9; their boxes live in the bone children below.
            PartDefinition right_leg = root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));

            // The absolute x is -1.9 - 4.09 = -5.99, so the box 0.6..6.6 covers -5.39..0.61. The
            // left leg's bone5 gives the negated span, 0.61 down to -5.39 mirrored as -0.61..5.39.
            PartDefinition bone4 = right_leg.m_171599_("bone4", CubeListBuilder.m_171558_().m_171514_(100, 99).m_171488_(0.6F, -3.7429F, -5.43F, 6.0F, 10.0F, 7.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(-4.09F, 6.7929F, 2.05F));

            bone4.m_171599_("cube_r58", CubeListBuilder.m_171558_().m_171514_(0, 120).m_171488_(-2.5F, -4.0F, -3.25F, 6.0F, 8.0F, 5.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(3.09F, 0.8571F, 2.85F, 0.3927F, 0.0F, 0.0F));

            bone4.m_171599_("cube_r59", CubeListBuilder.m_171558_().m_171514_(52, 119).m_171488_(-2.5F, -4.4F, -0.7995F, 6.0F, 8.0F, 5.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(3.09F, 0.9634F, -8.0305F, -0.3927F, 0.0F, 0.0F));

            // bone7 uses the same pose as bone4, so its two angled pieces share the leg piece's
            // pivot.
            PartDefinition bone7 = right_leg.m_171599_("bone7", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.09F, 6.7929F, 2.05F));

            // cube_r60 and cube_r61 have opposite first angles (±0.7854) and sit 4.2 apart on z,
            // forming a V.
            bone7.m_171599_("cube_r60", CubeListBuilder.m_171558_().m_171514_(132, 47).m_171488_(-1.0F, -1.5F, -4.5F, 4.0F, 3.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

            bone7.m_171599_("cube_r61", CubeListBuilder.m_171558_().m_171514_(132, 37).m_171488_(-1.03F, -1.5F, -1.5F, 4.0F, 3.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, -4.2F, -0.7854F, 0.0F, 0.0F));

            // This mirrors right_leg at +1.9; bone5 and bone9 below carry the negated x offsets
            // 4.09.
            PartDefinition left_leg = root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));

            PartDefinition bone5 = left_leg.m_171599_("bone5", CubeListBuilder.m_171558_().m_171514_(27, 101).m_171488_(-6.6F, -3.7429F, -5.43F, 6.0F, 10.0F, 7.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171419_(4.09F, 6.7929F, 2.05F));

            bone5.m_171599_("cube_r62", CubeListBuilder.m_171558_().m_171514_(121, 117).m_171488_(-3.5F, -4.0F, -3.25F, 6.0F, 8.0F, 5.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-3.09F, 0.8571F, 2.85F, 0.3927F, 0.0F, 0.0F));

            bone5.m_171599_("cube_r63", CubeListBuilder.m_171558_().m_171514_(125, 64).m_171488_(-3.5F, -4.4F, -0.7995F, 6.0F, 8.0F, 5.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-3.09F, 0.9634F, -8.0305F, -0.3927F, 0.0F, 0.0F));

            // bone9 shares bone5's pose, just as bone7 shares bone4's.
            PartDefinition bone9 = left_leg.m_171599_("bone9", CubeListBuilder.m_171558_(), PartPose.m_171419_(4.09F, 6.7929F, 2.05F));

            bone9.m_171599_("cube_r64", CubeListBuilder.m_171558_().m_171514_(46, 133).m_171488_(-3.0F, -1.5F, -4.5F, 4.0F, 3.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

            bone9.m_171599_("cube_r65", CubeListBuilder.m_171558_().m_171514_(75, 132).m_171488_(-2.97F, -1.5F, -1.5F, 4.0F, 3.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, -4.2F, -0.7854F, 0.0F, 0.0F));

            // The pair passed here is 256, 256, whereas the leggings builder passes 64, 64; the
            // integer pairs chained in this method reach up to 150.
            return LayerDefinition.m_171565_(meshDefinition, 256, 256);
        }

        /**
         * Returns true only for CHEST; every other slot, HEAD included, gets false.
         */
        @Override
        public boolean isIgnoredFirstPerson(EquipmentSlot slot) {
            return slot == EquipmentSlot.CHEST;
        }

        /**
         * Overrides the superclass render entry point only to set the wing rotations first; all
         * drawing is still done by super.m_7695_.
         */
        @Override
        public void m_7695_(@Nonnull PoseStack matrices, @Nonnull VertexConsumer vertices, int light, int overlay, float red, float green, float blue, float alpha) {
            // Every wing write and the superclass draw sit inside one lambda, handed to
            // ModelPartHelper.runPreservingTransforms together with both wing parts, so the new
            // rotations are in place before super.m_7695_ runs. Time comes from
            // System.currentTimeMillis, not from any tick value, so every wearer's wings move in
            // step. In the first write, sin(ms / 1000) repeats every 2π seconds, about 6.28 s, and
            // 0.17453294 is 10 degrees in radians.
            ModelPartHelper.runPreservingTransforms(() -> {

                // Flap the wings over time; the right wing mirrors the left one
                this.leftWing.f_104203_ = Mth.m_184637_(((float) Math.sin(System.currentTimeMillis() / 1000.0)), -1.0F, 1.0F, 0.0F, 0.17453294F);
                // Dividing by 500 instead of 1000 halves the period to π seconds, about 3.14 s, so
                // this field cycles twice for each cycle of the first one. Its bound 0.5235988 is
                // 30 degrees in radians, three times the first field's bound.
                this.leftWing.f_104204_ = Mth.m_184637_(((float) Math.sin(System.currentTimeMillis() / 500.0)), -1.0F, 1.0F, 0.0F, 0.5235988F);

                // Only the second field is negated. With left values of 0.1 and 0.3, for example,
                // the right wing gets 0.1 and -0.3, so the two wings share one value and take
                // opposite signs of the other.
                this.rightWing.f_104203_ = leftWing.f_104203_;
                this.rightWing.f_104204_ = -leftWing.f_104204_;

                // The call must stay after the four writes above; if it moved above them, each
                // frame would draw the wings with the previous frame's angles.
                super.m_7695_(matrices, vertices, light, overlay, red, green, blue, alpha);
            }, this.rightWing, this.leftWing);
        }
    }

    /**
     * The LEGS-slot layer. It keeps no part handles and has no render override, so all of its
     * behavior comes from the base leggings layer.
     */
    @OnlyIn(Dist.CLIENT)
    public static class LeggingsLayer extends ArmorLayers.LeggingsLayer {

        /**
         * No lookups are made here, so this geometry does not need to define any wing parts.
         */
        public LeggingsLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        /**
         * Builds waist and thigh decorations on createBaseLayer's mesh. The front/back pairs
         * differ only in the sign of z and of the first angle.
         */
        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshDefinition = createBaseLayer();
            PartDefinition root = meshDefinition.m_171576_();

            // Unlike the main layer's body at y 1, this body sits at the origin, so the y values
            // below are measured from the root.
            PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // HeartFront and HeartBack sit at z ∓2.9068 with first angles ∓0.3491, and their
            // children repeat the same boxes with z flipped (-1.251 against 0.251).
            PartDefinition HeartFront = body.m_171599_("HeartFront", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 10.3271F, -2.9068F, -0.3491F, 0.0F, 0.0F));

            // The two boxes in this builder are 1 wide and placed at x 0 and -1, so together they
            // span x -1..1 around the pivot before the 0.7854 turn.
            HeartFront.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(31, 24).m_171488_(0.0F, -2.0F, -1.251F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
                            .m_171514_(24, 31).m_171488_(-1.0F, -2.0F, -1.251F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.7071F, 0.7507F, 0.0F, 0.0F, -0.7854F));

            HeartFront.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(31, 28).m_171488_(-1.0F, -2.0F, -1.251F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                            .m_171514_(19, 31).m_171488_(0.0F, -2.0F, -1.25F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.7071F, 0.7507F, 0.0F, 0.0F, 0.7854F));

            PartDefinition HeartBack = body.m_171599_("HeartBack", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 10.3271F, 2.9068F, 0.3491F, 0.0F, 0.0F));

            HeartBack.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(31, 24).m_171488_(0.0F, -2.0F, 0.251F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
                            .m_171514_(24, 31).m_171488_(-1.0F, -2.0F, 0.251F, 1.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.7071F, -0.7507F, 0.0F, 0.0F, -0.7854F));

            HeartBack.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(31, 28).m_171488_(-1.0F, -2.0F, 0.251F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                            .m_171514_(19, 31).m_171488_(0.0F, -2.0F, 0.25F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.7071F, -0.7507F, 0.0F, 0.0F, 0.7854F));

            // ClothFront and ClothBack hang at z ∓3.3785, and their flat sheets (zero third size)
            // use opposite small tilts of ±0.0785.
            PartDefinition ClothFront = body.m_171599_("ClothFront", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 16.9987F, -3.3785F));

            ClothFront.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(0, 29).m_171488_(-2.0F, -0.0219F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0785F, 0.0F, 0.0F));

            ClothFront.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(22, 24).m_171488_(-2.0F, -5.0F, -0.2F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, -0.9987F, 0.2785F, -0.0785F, 0.0F, 0.0F));

            PartDefinition ClothBack = body.m_171599_("ClothBack", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 16.9987F, 3.3785F));

            ClothBack.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(0, 29).m_171488_(-2.0F, -0.0219F, 0.0F, 4.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.0785F, 0.0F, 0.0F));

            ClothBack.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(22, 24).m_171488_(-2.0F, -5.0F, 0.2F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, -0.9987F, -0.2785F, 0.0785F, 0.0F, 0.0F));

            // The four belt boxes close a ring edge to edge. The front box covers z -3.01..-2.01,
            // the sides -2.01..1.99 at x -5 and 4 (1 wide), and the back 1.99..2.99, all 10 wide
            // on x from -5 to 5.
            body.m_171599_("Belt", CubeListBuilder.m_171558_().m_171514_(21, 16).m_171488_(-5.0F, 10.0F, 1.99F, 10.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 22).m_171488_(-5.0F, 10.0F, -2.01F, 1.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(11, 24).m_171488_(4.0F, 10.0F, -2.01F, 1.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                    .m_171514_(21, 20).m_171488_(-5.0F, 10.0F, -3.01F, 10.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // The group sits at x -2.5 and its children at 0 and 5, so the two struts land at x
            // -2.5 and +2.5 and lean toward each other with ±0.6545.
            PartDefinition SupportsFront = body.m_171599_("SupportsFront", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.5F, 13.0F, -2.6F));

            SupportsFront.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(14, 31).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.6545F));

            SupportsFront.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(9, 31).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(5.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.6545F));

            // SupportsBack repeats SupportsFront with z +2.6 in place of -2.6.
            PartDefinition SupportsBack = body.m_171599_("SupportsBack", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.5F, 13.0F, 2.6F));

            SupportsBack.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(14, 31).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.6545F));

            SupportsBack.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(9, 31).m_171488_(-0.5F, -3.0F, -0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(5.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.6545F));

            // The leg groups sit at ±1.9, matching the main layer's legs, so these pieces line up
            // with its bone4 and bone5.
            PartDefinition right_leg = root.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));

            // cube_r13 at x -1.55 with angle 0.1309 is the mirror of left_leg's cube_r16 at 1.55
            // with -0.1309; cube_r14 and cube_r15 pair the same way with ±0.45 and ±0.2182.
            right_leg.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(0, 11).m_171488_(-1.5F, -1.5F, -3.0F, 4.0F, 4.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-1.55F, 1.3F, 0.0F, 0.0F, 0.0F, 0.1309F));

            right_leg.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(21, 0).m_171488_(-2.5F, -0.5F, -3.0F, 5.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(-0.45F, 5.75F, 0.0F, 0.0F, 0.0F, 0.2182F));

            // This mirrors right_leg at +1.9; its two pieces below carry the negated x offsets and
            // angles.
            PartDefinition left_leg = root.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));

            left_leg.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(21, 8).m_171488_(-2.5F, -0.5F, -3.0F, 5.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(0.45F, 5.75F, 0.0F, 0.0F, 0.0F, -0.2182F));

            left_leg.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-2.5F, -1.5F, -3.0F, 4.0F, 4.0F, 6.0F, new CubeDeformation(0.0F)),
                    PartPose.m_171423_(1.55F, 1.3F, 0.0F, 0.0F, 0.0F, -0.1309F));

            // This layer uses 64, 64 where the main layer uses 256, 256, and all the integer pairs
            // in this method stay below 32.
            return LayerDefinition.m_171565_(meshDefinition, 64, 64);
        }

    }
}
