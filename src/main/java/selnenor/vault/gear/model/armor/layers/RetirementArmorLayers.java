/*
 * Supplies the client-side model geometry for one armor set as two meshes: a leggings mesh for the
 * legs slot and a main mesh for every other slot. Both accessors use the same slot test, so a
 * slot's geometry and its layer object come from the same nested class. Each mesh adds parts to
 * the inherited base mesh and is baked against a 64 by 64 texture.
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

public class RetirementArmorLayers extends ArmorLayers {

	/**
	 * Only EquipmentSlot.LEGS selects the leggings geometry; head, chest, feet and any other slot
	 * fall through to the main mesh.
	 */
	@Override
	@OnlyIn(Dist.CLIENT)
	public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot equipmentSlot) {
		return equipmentSlot == EquipmentSlot.LEGS ? LeggingsLayer::createBodyLayer : MainLayer::createBodyLayer;
	}

	/**
	 * Hands back a constructor reference rather than an instance; the slot test must stay in step
	 * with getGeometrySupplier so each layer is built over the mesh its own class defines.
	 */
	@Override
	@OnlyIn(Dist.CLIENT)
	public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot equipmentSlot) {
		return equipmentSlot == EquipmentSlot.LEGS ? LeggingsLayer::new : MainLayer::new;
	}

	public static class MainLayer extends ArmorLayers.MainLayer {

		public MainLayer(ArmorPieceModel definition, ModelPart root) {
			super(definition, root);
		}

		public static LayerDefinition createBodyLayer() {
			MeshDefinition meshdefinition = createBaseLayer();
			PartDefinition partdefinition = meshdefinition.m_171576_();
			// The helmet is two thin plates: an 8 by 1 by 8 slab at y -7.5 spanning z -4.5 to 3.5,
			// and an 8 by 3 brim reaching forward to z -7.25, shrunk by 0.2 on every side.
			partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(16, 37).m_171488_(-4.0F, -7.5F, -4.5F, 8.0F, 1.0F, 8.0F, new CubeDeformation(0.0F)).m_171514_(35, 32).m_171488_(-4.0F, -7.25F, -7.25F, 8.0F, 1.0F, 3.0F, new CubeDeformation(-0.2F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

			partdefinition.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

			// Pivots sit 5 units either side of center and the box x ranges differ (-3 to 1 here,
			// -1 to 3 on the left), so each arm spans 4 to 8 units out from the middle.
			partdefinition.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(25, 0).m_171488_(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

			partdefinition.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(0, 26).m_171488_(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, new CubeDeformation(0.25F)), PartPose.m_171419_(5.0F, 2.0F, 0.0F));

			// Only the foot of the leg is covered: the pivot is at y 12 and the 3-tall box starts
			// at 9.01, so it spans about y 21 to 24; the part is kept so the decorative pieces
			// below attach to it.
			PartDefinition RightLeg = partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(17, 26).m_171488_(-2.0F, 9.01F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.3F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));

			// The last three pose values are rotations in radians; 1.5708 is a quarter turn, so
			// this 2 by 1 by 2 plate is turned 90 degrees about the vertical axis, 3.95 units
			// forward.
			RightLeg.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-0.5F, -0.51F, 0.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.31F)), PartPose.m_171423_(0.95F, 11.5F, -3.95F, 0.0F, -1.5708F, 0.0F));

			// cube_r2 and cube_r3 mirror each other, with x offsets 1.55 and -1.6 and yaw of plus
			// and minus 0.4363, so the two strips angle apart.
			RightLeg.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(15, 16).m_171488_(-0.5F, -0.51F, -2.25F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.3F)), PartPose.m_171423_(1.55F, 11.5F, -2.05F, 0.0F, 0.4363F, 0.0F));

			RightLeg.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(8, 16).m_171488_(-0.5F, -0.51F, -2.25F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.3F)), PartPose.m_171423_(-1.6F, 11.5F, -2.05F, 0.0F, -0.4363F, 0.0F));

			RightLeg.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(20, 0).m_171488_(-0.5F, -0.51F, 0.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.31F)), PartPose.m_171423_(0.95F, 10.7F, -2.95F, 1.5708F, -0.7854F, -1.5708F));

			PartDefinition LeftLeg = partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(33, 17).m_171488_(-1.8F, 9.01F, -2.0F, 4.0F, 3.0F, 4.0F, new CubeDeformation(0.3F)), PartPose.m_171419_(1.9F, 12.0F, 0.0F));

			// cube_r5 mirrors the right leg's cube_r4: the y and z rotations flip sign and the box
			// starts at x -1.5.
			LeftLeg.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(21, 16).m_171488_(-1.5F, -0.51F, 0.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.31F)), PartPose.m_171423_(-0.95F, 10.7F, -2.95F, 1.5708F, 0.7854F, 1.5708F));

			LeftLeg.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(7, 19).m_171488_(-0.5F, -0.51F, 0.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.31F)), PartPose.m_171423_(1.15F, 11.5F, -3.95F, 0.0F, -1.5708F, 0.0F));

			// The left leg's pieces reuse the right leg's layout with x offsets shifted by 0.2,
			// for example -1.6 becomes -1.4.
			LeftLeg.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(0, 19).m_171488_(-0.5F, -0.51F, -2.25F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.3F)), PartPose.m_171423_(-1.4F, 11.5F, -2.05F, 0.0F, -0.4363F, 0.0F));

			LeftLeg.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(15, 19).m_171488_(-0.5F, -0.51F, -2.25F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.3F)), PartPose.m_171423_(1.75F, 11.5F, -2.05F, 0.0F, 0.4363F, 0.0F));

			return LayerDefinition.m_171565_(meshdefinition, 64, 64);
		}
	}

	public static class LeggingsLayer extends ArmorLayers.LeggingsLayer {

		public LeggingsLayer(ArmorPieceModel definition, ModelPart root) {
			super(definition, root);
		}

		public static LayerDefinition createBodyLayer() {
			MeshDefinition meshdefinition = createBaseLayer();
			PartDefinition partdefinition = meshdefinition.m_171576_();
			partdefinition.m_171599_("belt", CubeListBuilder.m_171558_().m_171514_(16, 5).m_171488_(-5.0F, 11.0F, -3.0F, 10.0F, 1.0F, 6.0F, new CubeDeformation(-0.2F)), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
			// Each leg is a 6-tall box inflated by 0.3 plus a 1-tall cuff at y 5 inflated by 0.45,
			// so the cuff stands 0.15 proud of the box over its bottom unit.
			partdefinition.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 5).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.3F)).m_171514_(16, 27).m_171488_(-2.0F, 5.0F, -2.0F, 4.0F, 1.0F, 4.0F, new CubeDeformation(0.45F)), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
			partdefinition.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 17).m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.3F)).m_171514_(16, 17).m_171488_(-2.0F, 5.0F, -2.0F, 4.0F, 1.0F, 4.0F, new CubeDeformation(0.45F)), PartPose.m_171419_(1.9F, 12.0F, 0.0F));
			return LayerDefinition.m_171565_(meshdefinition, 64, 64);
		}
	}
}
