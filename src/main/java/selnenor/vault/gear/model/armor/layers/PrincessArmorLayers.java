/*
 * Supplies client-side armor geometry for one armor set. Each equipment slot goes either to a
 * leggings mesh or to a main mesh with a tiara, a skirt and bow, shoulder pieces and shoes.
 * getGeometrySupplier and getLayerSupplier make the same choice, so a slot's mesh and its layer
 * class always come from the same nested class. Each createBodyLayer starts from createBaseLayer
 * and takes the root part from it. It then nests named parts under that root, adding each child to
 * the definition its parent's call returned, and packs the mesh into a LayerDefinition.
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
 * Holds no state of its own; both overrides return method references, so no mesh or layer is built
 * until a caller invokes what they hand back.
 */
public class PrincessArmorLayers extends ArmorLayers
{
	@OnlyIn(Dist.CLIENT)
	@Override
	public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot)
	{
		// Only LEGS gets the leggings mesh; HEAD, CHEST, FEET and any other slot fall through to
		// MainLayer, so one main mesh serves several slots. For example a CHEST request yields
		// MainLayer::createBodyLayer.
		return (equipmentSlot == EquipmentSlot.LEGS)
			? LeggingsLayer::createBodyLayer
			: MainLayer::createBodyLayer;
	}

	@OnlyIn(Dist.CLIENT)
	@Override
	public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot)
	{
		// Uses the same LEGS test as getGeometrySupplier, so for every slot the constructor chosen
		// here matches the mesh supplier chosen there.
		return (equipmentSlot == EquipmentSlot.LEGS)
			? LeggingsLayer::new
			: MainLayer::new;
	}

	@OnlyIn(Dist.CLIENT)
	public static class MainLayer extends ArmorLayers.MainLayer
	{
		/**
		 * Adds no behaviour over the base layer; the definition and root go straight to the
		 * superclass.
		 */
		public MainLayer(ArmorPieceModel definition, ModelPart root)
		{
			super(definition, root);
		}

		/**
		 * Static so getGeometrySupplier can hand it out as a Supplier; each call builds a fresh
		 * mesh from createBaseLayer.
		 */
		public static LayerDefinition createBodyLayer()
		{
			MeshDefinition meshdefinition = createBaseLayer();
			PartDefinition partdefinition = meshdefinition.m_171576_();
			// The head, body, arm and leg groups carry empty cube lists and serve as anchors; the
			// decorative children added under them follow their poses.
			PartDefinition Head = partdefinition.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
			// The two tiara sheets differ only by 0.1 along z (-4.6 and -4.5), and each has its
			// own texture pair, so the flat piece has a distinct front and back surface.
			PartDefinition Tiara = Head.m_171599_("Tiara", CubeListBuilder.m_171558_().m_171514_(74, 5).m_171488_(-5.0F, -36.5F, -4.6F, 10.0F, 4.0F, 0.0F, new CubeDeformation(0.0F))
					.m_171514_(74, 0).m_171488_(-5.0F, -36.5F, -4.5F, 10.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 24.5F, 0.5F));
			// The pose's x of 4.05 centres these four flat pieces symmetrically. Adding it to the
			// origins 0.05, -0.05, -8.15 and -8.05 gives 4.1, 4.0, -4.1 and -4.0.
			Tiara.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(83, 18).m_171488_(0.05F, -1.0F, -2.5F, 0.0F, 2.0F, 5.0F, new CubeDeformation(0.0F))
					.m_171514_(83, 26).m_171488_(-0.05F, -1.0F, -2.5F, 0.0F, 2.0F, 5.0F, new CubeDeformation(0.0F))
					.m_171514_(45, 82).m_171488_(-8.15F, -1.0F, -2.5F, 0.0F, 2.0F, 5.0F, new CubeDeformation(0.0F))
					.m_171514_(15, 82).m_171488_(-8.05F, -1.0F, -2.5F, 0.0F, 2.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(4.05F, -33.3F, -2.0F, -0.0873F, 0.0F, 0.0F));
			PartDefinition Body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
			// Skirt is posed at x 7.9, so its children treat x -7.9 as the centre line. Each front
			// and back panel runs from -11.9 across 8 units to -3.9, centred on -7.9, and the two
			// side strips at -12.15 and -4.65 flank it.
			PartDefinition Skirt = Body.m_171599_("Skirt", CubeListBuilder.m_171558_().m_171514_(26, 72).m_171488_(-11.9F, -17.0F, -2.9F, 8.0F, 11.0F, 1.0F, new CubeDeformation(0.0F))
					.m_171514_(57, 38).m_171488_(-12.15F, -16.9F, -3.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.0F))
					.m_171514_(57, 56).m_171488_(-4.65F, -16.9F, -3.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.0F))
					.m_171514_(72, 42).m_171488_(-11.9F, -17.0F, 1.9F, 8.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(7.9F, 20.2F, 0.0F));
			// cube_r2 at x 0 and cube_r8 at x -15.8 each sit 7.9 from the centre line, with
			// opposite z rotations of -0.3054 and 0.3054, so they mirror each other.
			Skirt.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(63, 0).m_171488_(-1.0F, -12.0F, -2.0F, 1.0F, 16.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.3054F));
			// cube_r3, cube_r7, cube_r9 and cube_r10 form the four corners. Their x poses -1.4142
			// and -14.3858 are each 6.4858 from -7.9, their z poses are 4.7071 or -4.7071, and the
			// rotation signs flip with the side each piece is on.
			Skirt.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(0, 55).m_171488_(0.75F, -15.75F, -2.5F, 1.0F, 16.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.4142F, 4.0F, 4.7071F, 0.3655F, -0.7119F, -0.5299F));
			// cube_r4, cube_r5 and cube_r6 share y 3.35 and x rotation 0.7418 and fan out at y
			// rotations -0.7854, 0.7854 and 0 towards positive z; cube_r6 sits at the centre line,
			// -7.9.
			Skirt.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(46, 19).m_171488_(-5.0F, -16.1487F, 0.3081F, 7.0F, 17.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-14.9F, 3.35F, 10.9F, 0.7418F, -0.7854F, 0.0F));
			Skirt.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(46, 0).m_171488_(-2.0F, -16.1487F, 0.3081F, 7.0F, 17.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.9F, 3.35F, 10.9F, 0.7418F, 0.7854F, 0.0F));
			Skirt.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.0F, -16.1487F, 0.3081F, 8.0F, 17.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-7.9F, 3.35F, 12.9F, 0.7418F, 0.0F, 0.0F));
			Skirt.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(13, 55).m_171488_(-1.75F, -15.75F, -2.5F, 1.0F, 16.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-14.3858F, 4.0F, 4.7071F, 0.3655F, 0.7119F, 0.5299F));
			Skirt.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(72, 21).m_171488_(0.0F, -12.0F, -2.0F, 1.0F, 16.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-15.8F, 0.0F, 0.0F, 0.0F, 0.0F, 0.3054F));
			Skirt.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(31, 50).m_171488_(-1.75F, -15.75F, -2.5F, 1.0F, 16.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-14.3858F, 4.0F, -4.7071F, -0.3655F, -0.7119F, 0.5299F));
			Skirt.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(44, 50).m_171488_(0.75F, -15.75F, -2.5F, 1.0F, 16.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.4142F, 4.0F, -4.7071F, -0.3655F, 0.7119F, -0.5299F));
			Skirt.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(0, 19).m_171488_(-4.0F, -12.0F, 0.0F, 8.0F, 16.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-7.9F, 0.0F, -5.9F, -0.3054F, 0.0F, 0.0F));
			// Skirtback nests under Skirt, so its own x of 1.1 adds to its children's poses.
			// cube_r15 at -9.0 therefore lands on Skirt's centre line, -7.9, while the pieces at 0
			// and -18.0 sit 9.0 either side with rotation signs swapped between them.
			PartDefinition Skirtback = Skirt.m_171599_("Skirtback", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.1F, 2.3055F, 14.8436F));
			// Some rear sheets use a deformation of 0.01 instead of 0.0, slightly inflating them
			// so they do not lie exactly on the surface of the sheets they overlap.
			Skirtback.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(72, 55).m_171488_(-6.0F, -8.25F, 0.0F, 10.0F, 9.0F, 0.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.1465F, 0.5576F, -0.1102F));
			Skirtback.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(0, 82).m_171488_(-3.5F, 0.75F, -0.1F, 7.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-18.0F, 0.0F, 0.0F, 1.2774F, -0.5576F, 0.1102F));
			Skirtback.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(75, 80).m_171488_(-3.5F, 0.65F, -0.1F, 7.0F, 4.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.2774F, 0.5576F, -0.1102F));
			Skirtback.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(0, 50).m_171488_(-7.5F, 0.75F, -0.1F, 15.0F, 4.0F, 0.0F, new CubeDeformation(0.0F))
					.m_171514_(74, 10).m_171488_(-4.0F, -6.25F, -0.1F, 8.0F, 7.0F, 0.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-9.0F, -0.25F, 2.0F, 1.1781F, 0.0F, 0.0F));
			Skirtback.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(72, 65).m_171488_(-4.0F, -8.25F, 0.0F, 10.0F, 9.0F, 0.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-18.0F, 0.0F, 0.0F, 1.1465F, -0.5576F, 0.1102F));
			Body.m_171599_("Breast", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.25F, 5.0F, -3.0F));
			// Bow hangs off body at y 10.0 and z 2.65. cube_r18 to cube_r20 share the position (0,
			// -3.0, 0.85) and place left and right pieces with mirrored x origins, 0.9107 against
			// -3.9107, and mirrored y and z rotations.
			PartDefinition Bow = Body.m_171599_("Bow", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 10.0F, 2.65F));
			Bow.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(63, 21).m_171488_(-2.0F, -1.75F, 1.25F, 4.0F, 6.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.7418F, 0.0F, 0.0F));
			Bow.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(63, 34).m_171488_(1.0F, -1.0F, -0.6F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
					.m_171514_(0, 87).m_171488_(-4.0F, -1.0F, -0.6F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0F, 0.85F, -0.2618F, 0.0F, 0.0F));
			Bow.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(35, 85).m_171488_(0.9107F, -0.5843F, -0.5F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
					.m_171514_(87, 85).m_171488_(-3.9107F, -1.4157F, -0.5F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0F, 0.85F, -0.1872F, -0.1841F, -0.7681F));
			Bow.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(69, 85).m_171488_(0.9107F, -1.4157F, -0.5F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F))
					.m_171514_(78, 85).m_171488_(-3.9107F, -0.5843F, -0.5F, 3.0F, 2.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -3.0F, 0.85F, -0.1872F, 0.1841F, 0.7681F));
			// A single 2 by 2 by 2 block on the bow's centre line, posed 2.0 above the Bow origin.
			Bow.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(17, 77).m_171488_(-1.0F, -2.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, -2.0F, 0.0F, -0.0873F, 0.0F, 0.0F));
			// The arm pieces mirror each other, with poses at x -5.0 and 5.0, inner offsets -1.25
			// and 1.25 and z rotations 0.6109 and -0.6109. With box origins -3.0 and -4.0, each
			// 7-wide box reaches 4 units towards the body's centre line and 3 units away from it.
			PartDefinition RightArm = partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
			RightArm.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(19, 0).m_171488_(-3.0F, -1.0F, -3.0F, 7.0F, 3.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.25F, 0.3F, 0.0F, 0.0F, 0.0F, 0.6109F));
			PartDefinition LeftArm = partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, 2.0F, 0.0F));
			LeftArm.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(19, 10).m_171488_(-4.0F, -1.0F, -3.0F, 7.0F, 3.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.25F, 0.3F, 0.0F, 0.0F, 0.0F, -0.6109F));
			// Shoe groups sit at y 10.525 under legs posed at y 12.0, with x nudged -0.1 on the
			// right and 0.1 on the left. Paired cubes swap the origins -2.99 and -3.01 between the
			// sides, so overlapping soles never coincide exactly.
			PartDefinition RightLeg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
			PartDefinition ShoesRight = RightLeg.m_171599_("ShoesRight", CubeListBuilder.m_171558_().m_171514_(63, 28).m_171488_(-1.0F, -0.025F, 3.15F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(-0.1F, 10.525F, -2.15F));
			ShoesRight.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(83, 34).m_171488_(-2.0F, -1.575F, -3.25F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));
			ShoesRight.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(75, 75).m_171488_(-3.0F, 0.1783F, -1.5894F, 6.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.25F, -0.6F, -0.3927F, 0.0F, 0.0F));
			ShoesRight.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(19, 30).m_171488_(-2.99F, -0.275F, -1.0F, 6.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.25F, -0.6F, 0.0436F, 0.0F, 0.0F));
			ShoesRight.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(19, 20).m_171488_(-3.01F, -0.175F, -1.25F, 6.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.25F, -0.6F, 0.3927F, 0.0F, 0.0F));
			PartDefinition LeftLeg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
			PartDefinition ShoesLeft = LeftLeg.m_171599_("ShoesLeft", CubeListBuilder.m_171558_().m_171514_(26, 85).m_171488_(-1.0F, -0.025F, 3.15F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.1F, 10.525F, -2.15F));
			ShoesLeft.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(56, 83).m_171488_(-2.0F, -1.575F, -3.25F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));
			ShoesLeft.m_171599_("cube_r29", CubeListBuilder.m_171558_().m_171514_(0, 77).m_171488_(-3.0F, 0.1783F, -1.5894F, 6.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.25F, -0.6F, -0.3927F, 0.0F, 0.0F));
			ShoesLeft.m_171599_("cube_r30", CubeListBuilder.m_171558_().m_171514_(27, 40).m_171488_(-3.01F, -0.275F, -1.0F, 6.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.25F, -0.6F, 0.0436F, 0.0F, 0.0F));
			ShoesLeft.m_171599_("cube_r31", CubeListBuilder.m_171558_().m_171514_(0, 40).m_171488_(-2.99F, -0.175F, -1.25F, 6.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.25F, -0.6F, 0.3927F, 0.0F, 0.0F));
			// Passes 128, 128 where LeggingsLayer passes 64, 64; the two-integer pairs used
			// throughout this method go as high as 87.
			return LayerDefinition.m_171565_(meshdefinition, 128, 128);
		}
	}

	/**
	 * Unlike MainLayer this nested class has no client-only annotation; like it, it adds nothing
	 * over its base class except the static mesh builder.
	 */
	public static class LeggingsLayer extends ArmorLayers.LeggingsLayer
	{
		public LeggingsLayer(ArmorPieceModel definition, ModelPart root)
		{
			super(definition, root);
		}

		public static LayerDefinition createBodyLayer()
		{
			MeshDefinition meshdefinition = createBaseLayer();
			PartDefinition partdefinition = meshdefinition.m_171576_();
			// Both legs reuse MainLayer's leg poses, x -1.9 and 1.9 at y 12.0, each with one 4 by
			// 12 by 4 box inflated by a deformation of 0.5. The right leg takes texture pair (0,
			// 0) and the left (0, 17).
			partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
			partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 17).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
			return LayerDefinition.m_171565_(meshdefinition, 64, 64);
		}
	}

}
