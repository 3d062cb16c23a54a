/*
 * Supplies one client-side armour geometry that is the same for every equipment slot. Both
 * overrides ignore the slot they receive and return references into the nested MainLayer. The
 * geometry reference points at createBodyLayer, which starts from createBaseLayer and then hangs
 * named part trees under a head, a body and two arms. The constructor reference builds a MainLayer
 * from an ArmorPieceModel and a ModelPart and passes both to the parent unchanged, so the class
 * adds geometry but no behaviour. Nothing is built until the caller invokes the returned supplier.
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

public class SculkArmorLayers extends ArmorLayers {
    @Override
    @OnlyIn(Dist.CLIENT)
    public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
        // The slot argument is never read, so every slot gets this same geometry; a slot-specific
        // shape would have to branch on equipmentSlot here.
        return MainLayer::createBodyLayer;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot) {
        // As with the geometry supplier, the slot is ignored. The constructor reference matches
        // VaultArmorLayerSupplier, so the caller provides the ArmorPieceModel and the root
        // ModelPart when it creates the layer.
        return MainLayer::new;
    }

    @OnlyIn(value = Dist.CLIENT)
    public static class MainLayer extends ArmorLayers.MainLayer {
        /**
         * Holds no state of its own; both arguments go straight to ArmorLayers.MainLayer.
         */
        public MainLayer(ArmorPieceModel definition, ModelPart root) {
            super(definition, root);
        }

        /**
         * Static and argument-free, so it can serve as the Supplier returned above. Each call
         * builds a new mesh from createBaseLayer rather than reusing an earlier result.
         */
        public static LayerDefinition createBodyLayer() {
            MeshDefinition meshdefinition = createBaseLayer();
            // Every top-level part below ("head", "body", "right_arm", "left_arm") is attached to
            // this root. Everything else nests under one of those four, so a child's pose is
            // measured from its parent and not from the root.
            PartDefinition partdefinition = meshdefinition.m_171576_();

            // The head gets an empty builder and a zero pose, so it adds no boxes itself. All head
            // geometry comes from its children.
            PartDefinition Head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // LeftBoneSpike and RightBoneSpike mirror each other across x = 0. The pose x is
            // -7.7957 against 7.7957, and the second and third rotation values are negated. The
            // box runs from -0.0749 over width 5 to 4.9251 here, and from -4.9251 to 0.0749 on the
            // right. An edit to one side needs the matching negated edit on the other.
            PartDefinition LeftBoneSpike = Head.m_171599_("LeftBoneSpike", CubeListBuilder.m_171558_().m_171514_(43, 0).m_171488_(-0.0749F, 1.4086F, -1.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-7.7957F, -12.4086F, 0.483F, 0.1204F, 0.1017F, 0.4782F));

            // cube_r1 pairs with cube_r3. The offsets are -2.6918 and 2.6918, and the rotations
            // are -1.0036 and 1.0036. cube_r2 pairs with cube_r4 the same way, with ±0.4251 and
            // ∓0.5672.
            LeftBoneSpike.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(44, 17).m_171488_(0.4F, -3.9F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(-0.01F))
                    .m_171514_(57, 12).m_171488_(3.4F, -1.9F, -1.0F, 1.0F, 2.0F, 2.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(-2.6918F, -0.0549F, 0.0F, 0.0F, 0.0F, -1.0036F));

            LeftBoneSpike.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(19, 23).m_171488_(-8.0F, -1.0F, -1.0F, 8.0F, 2.0F, 2.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(0.4251F, 2.6086F, 0.0F, 0.0F, 0.0F, 0.5672F));

            PartDefinition RightBoneSpike = Head.m_171599_("RightBoneSpike", CubeListBuilder.m_171558_().m_171514_(42, 12).m_171488_(-4.9251F, 1.4086F, -1.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(7.7957F, -12.4086F, 0.483F, 0.1204F, -0.1017F, -0.4782F));

            RightBoneSpike.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(43, 34).m_171488_(-4.4F, -3.9F, -1.0F, 4.0F, 2.0F, 2.0F, new CubeDeformation(-0.01F))
                    .m_171514_(56, 41).m_171488_(-4.4F, -1.9F, -1.0F, 1.0F, 2.0F, 2.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(2.6918F, -0.0549F, 0.0F, 0.0F, 0.0F, 1.0036F));

            RightBoneSpike.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(23, 17).m_171488_(0.0F, -1.0F, -1.0F, 8.0F, 2.0F, 2.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(-0.4251F, 2.6086F, 0.0F, 0.0F, 0.0F, -0.5672F));

            // BoneSpike2 and BoneSpike are another mirrored pair. Their pose x is -3.75 and 3.75,
            // and their boxes span -2..0 and 0..2. Each holds two boxes at z -1 and z 4, 5 units
            // apart.
            PartDefinition BoneSpike2 = Head.m_171599_("BoneSpike2", CubeListBuilder.m_171558_().m_171514_(0, 50).m_171488_(-2.0F, 0.5F, 4.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(35, 50).m_171488_(-2.0F, 0.5F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-3.75F, -13.5F, -2.25F));

            // A zero offset keeps the child on its parent's origin, so only the rotation changes.
            // cube_r6 uses the negated angle 0.4974 for the mirrored side.
            BoneSpike2.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(13, 47).m_171488_(-2.0F, -0.5F, -1.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.01F))
                    .m_171514_(26, 46).m_171488_(-2.0F, -0.5F, 4.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.4974F));

            PartDefinition BoneSpike = Head.m_171599_("BoneSpike", CubeListBuilder.m_171558_().m_171514_(26, 50).m_171488_(0.0F, 0.5F, 4.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(49, 27).m_171488_(0.0F, 0.5F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(3.75F, -13.5F, -2.25F));

            BoneSpike.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(0, 46).m_171488_(-2.0F, -0.5F, -1.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.01F))
                    .m_171514_(39, 46).m_171488_(-2.0F, -0.5F, 4.0F, 4.0F, 1.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.4974F));

            // CenterPiece sits on x = 0 at z -4.5 and has no mirrored partner.
            PartDefinition CenterPiece = Head.m_171599_("CenterPiece", CubeListBuilder.m_171558_().m_171514_(57, 17).m_171488_(-1.0F, 1.0F, -1.0F, 2.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(30, 34).m_171488_(-2.0F, 0.0F, -0.5F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, -12.0F, -4.5F));

            // cube_r7 and cube_r8 use an identical box and rotation. They differ only in the y
            // offset, 0 against 4, which stacks two copies 4 units apart inside CenterPiece.
            CenterPiece.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(0, 39).m_171488_(-2.0F, -2.0F, -0.5F, 4.0F, 4.0F, 2.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

            CenterPiece.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(13, 40).m_171488_(-2.0F, -2.0F, -0.5F, 4.0F, 4.0F, 2.0F, new CubeDeformation(-0.01F)), PartPose.m_171423_(0.0F, 4.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

            // Base sits at x 4.75, and its two 2-wide boxes start at -10.5 and -1. In head space
            // they span -5.75..-3.75 and 3.75..5.75, which is symmetric about x = 0 even though
            // the pose itself is off-centre.
            PartDefinition Base = Head.m_171599_("Base", CubeListBuilder.m_171558_().m_171514_(0, 23).m_171488_(-10.5F, -1.0F, -2.5F, 2.0F, 2.0F, 7.0F, new CubeDeformation(0.0F))
                    .m_171514_(23, 7).m_171488_(-1.0F, -1.0F, -2.5F, 2.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(4.75F, -8.0F, -0.75F));

            // cube_r9 at offset 1 lands at head x 5.75, and cube_r10 at -10.5 lands at -5.75.
            // Their rotations are ±0.3927. Each holds two boxes at z -1 and z -10, shifted by the
            // shared z offset of 5.5.
            Base.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(40, 22).m_171488_(-5.0F, -1.0F, -1.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(41, 41).m_171488_(-5.0F, -1.0F, -10.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.0F, 0.0F, 5.5F, 0.0F, 0.0F, 0.3927F));

            Base.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(26, 41).m_171488_(0.0F, -1.0F, -1.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
                    .m_171514_(42, 7).m_171488_(0.0F, -1.0F, -10.0F, 5.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-10.5F, 0.0F, 5.5F, 0.0F, 0.0F, -0.3927F));

            // The body has no children, so its returned PartDefinition is not kept. Its widest box
            // starts at -8.5 with width 17, ending at 8.5 and centred on x = 0.
            partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(44, 50).m_171488_(-1.5F, -0.35F, -3.0F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(55, 22).m_171488_(-1.5F, -0.35F, 2.0F, 3.0F, 3.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 0).m_171488_(-8.5F, -0.35F, -2.0F, 17.0F, 2.0F, 4.0F, new CubeDeformation(0.01F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

            // right_arm sits at x -5 with boxes spanning -4..2. left_arm mirrors it at x 5 with
            // boxes spanning -2..4. Both arms have the same y of 2 and the same front and back box
            // depths.
            PartDefinition RightArm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(19, 28).m_171488_(-4.0F, -2.35F, 2.0F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(0, 33).m_171488_(-4.0F, -2.35F, -3.0F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

            // BoneSpikes carries no boxes and only gives its children one shared pose. BoneSpikes2
            // mirrors it at x 3.6683.
            PartDefinition BoneSpikes = RightArm.m_171599_("BoneSpikes", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.6683F, -3.8126F, 0.8654F));

            // cube_r11 mirrors cube_r28. The offsets are -1.6264 and 1.6264, and the rotations are
            // -0.672 and 0.672. The box here spans 0.85..2.85 and there -2.85..-0.85.
            BoneSpikes.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(60, 50).m_171488_(0.85F, -0.4723F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-1.6264F, -0.1951F, -3.1154F, 0.0F, 0.0F, -0.672F));

            BoneSpikes.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(23, 57).m_171488_(-1.5F, -3.75F, -1.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(33, 57).m_171488_(-1.5F, -3.75F, 3.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.4183F, 1.5626F, -2.6154F, 0.0F, 0.0F, -0.6545F));

            BoneSpikes.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(28, 57).m_171488_(-1.5F, -3.75F, -1.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.4183F, 1.5626F, -0.3654F, 0.0F, 0.0F, -1.0472F));

            BoneSpikes.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(51, 60).m_171488_(0.4673F, -3.9964F, -1.0F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(1.4183F, 1.5626F, -0.3654F, 0.0F, 0.0F, -1.5446F));

            BoneSpikes.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(60, 53).m_171488_(0.75F, -0.451F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-1.5858F, -0.2865F, 1.3846F, 0.0F, 0.0F, -0.6458F));

            // Unlike its siblings, cube_r16 rotates through the first angle rather than the third.
            // Its mirror cube_r23 does the same, with the x offset negated to -2.4183.
            BoneSpikes.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(38, 57).m_171488_(-1.0F, -3.75F, 0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(2.4183F, 1.5626F, 0.8846F, -0.6545F, 0.0F, 0.0F));

            BoneSpikes.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(58, 0).m_171488_(-0.5F, -0.5F, -2.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(1.9183F, -0.7004F, 3.2632F, -0.6196F, 0.0F, 0.0F));

            // BackVines and FrontVines differ only in z, 2.5 against -2.5. Each box ends in size
            // arguments 3, 6, 0, so every vine box is flat.
            PartDefinition BackVines = RightArm.m_171599_("BackVines", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 1.65F, 2.5F));

            BackVines.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(44, 55).m_171488_(-3.0F, 0.0F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5236F));

            BackVines.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(56, 34).m_171488_(0.0F, -1.0F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.3491F));

            PartDefinition FrontVines = RightArm.m_171599_("FrontVines", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.0F, 1.65F, -2.5F));

            FrontVines.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(16, 51).m_171488_(0.0F, -1.0F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.3491F));

            FrontVines.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(9, 51).m_171488_(-3.0F, 0.0F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5236F));

            PartDefinition LeftArm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(34, 28).m_171488_(-2.0F, -2.35F, 2.0F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(15, 34).m_171488_(-2.0F, -2.35F, -3.0F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(5.0F, 2.0F, 0.0F));

            // The left-arm spikes repeat the right-arm set with x offsets and third rotations
            // negated. The children are added in a different order, so pairs must be matched by
            // values and not by their numbered names.
            PartDefinition BoneSpikes2 = LeftArm.m_171599_("BoneSpikes2", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.6683F, -3.8126F, 0.8654F));

            BoneSpikes2.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(60, 46).m_171488_(-0.5F, -0.5F, -2.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-1.9183F, -0.7004F, 3.2632F, -0.6196F, 0.0F, 0.0F));

            BoneSpikes2.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(58, 27).m_171488_(0.0F, -3.75F, 0.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-2.4183F, 1.5626F, 0.8846F, -0.6545F, 0.0F, 0.0F));

            BoneSpikes2.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(43, 62).m_171488_(-2.75F, -0.451F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(1.5858F, -0.2865F, 1.3846F, 0.0F, 0.0F, 0.6458F));

            // This is not a plain mirror of cube_r12, yet it covers the same depths. Here the
            // boxes land at 1.8846 - 1 = 0.8846 and 1.8846 - 5.5 = -3.6154. cube_r12 gives -2.6154
            // - 1 = -3.6154 and -2.6154 + 3.5 = 0.8846, so the same two depths are reached with
            // the boxes swapped.
            BoneSpikes2.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(17, 58).m_171488_(0.5F, -3.75F, -1.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F))
                    .m_171514_(7, 58).m_171488_(0.5F, -3.75F, -5.5F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.4183F, 1.5626F, 1.8846F, 0.0F, 0.0F, 0.6545F));

            BoneSpikes2.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(58, 60).m_171488_(-2.4673F, -3.9964F, -1.0F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-1.4183F, 1.5626F, -0.3654F, 0.0F, 0.0F, 1.5446F));

            BoneSpikes2.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(12, 58).m_171488_(0.5F, -3.75F, -1.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.4183F, 1.5626F, -0.3654F, 0.0F, 0.0F, 1.0472F));

            BoneSpikes2.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(60, 56).m_171488_(-2.85F, -0.4723F, -0.5F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(1.6264F, -0.1951F, -3.1154F, 0.0F, 0.0F, 0.672F));

            // BackVines2 and FrontVines2 mirror the right-arm vines. The x is 1 against -1, and
            // every child rotation has its sign flipped, for example -0.3491 against 0.3491.
            PartDefinition BackVines2 = LeftArm.m_171599_("BackVines2", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.0F, 1.65F, 2.5F));

            BackVines2.m_171599_("cube_r29", CubeListBuilder.m_171558_().m_171514_(57, 5).m_171488_(-3.0F, -1.0F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.3491F));

            BackVines2.m_171599_("cube_r30", CubeListBuilder.m_171558_().m_171514_(0, 57).m_171488_(0.0F, 0.0F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.5236F));

            PartDefinition FrontVines2 = LeftArm.m_171599_("FrontVines2", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.0F, 1.65F, -2.5F));

            FrontVines2.m_171599_("cube_r31", CubeListBuilder.m_171558_().m_171514_(53, 46).m_171488_(0.0F, 0.0F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.5236F));

            FrontVines2.m_171599_("cube_r32", CubeListBuilder.m_171558_().m_171514_(53, 53).m_171488_(-3.0F, -1.0F, 0.0F, 3.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.3491F));

            // Parts reach the result only through meshdefinition, so any part added after this
            // call would not be included. The two 128 values go to LayerDefinition together with
            // the mesh.
            return LayerDefinition.m_171565_(meshdefinition, 128, 128);
        }
    }
}
