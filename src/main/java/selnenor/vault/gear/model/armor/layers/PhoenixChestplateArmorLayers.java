/*
 * Builds the client-side armor model for one piece: for any equipment slot, the class hands out a
 * supplier that builds a single mesh, and a factory that wraps the built part tree in MainLayer.
 * createBodyLayer starts from the superclass base mesh and adds named parts to it. Geometry goes
 * only under body, right_arm and left_arm; head and both legs are added with empty cube lists.
 * Many child parts come in mirrored pairs whose x values and last pose value change sign.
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
 * Both overrides ignore their slot argument, so every slot gets the same geometry and the same
 * layer type.
 */
public class PhoenixChestplateArmorLayers extends ArmorLayers {

	@Override
	@OnlyIn(Dist.CLIENT)
	public Supplier<LayerDefinition> getGeometrySupplier(EquipmentSlot slot) {
		// A method reference, so the mesh is built only when the supplier is called, not when this
		// method returns.
		return PhoenixChestplateArmorLayers.MainLayer::createBodyLayer;
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public VaultArmorLayerSupplier<? extends BaseLayer> getLayerSupplier(EquipmentSlot slot) {
		// MainLayer's constructor takes the piece definition and the root part, which is what lets
		// its constructor reference serve as the layer supplier.
		return PhoenixChestplateArmorLayers.MainLayer::new;
	}

	@OnlyIn(Dist.CLIENT)
	public static class MainLayer extends ArmorLayers.MainLayer {
		public MainLayer(ArmorPieceModel definition, ModelPart root) {
			super(definition, root);
		}

		public static LayerDefinition createBodyLayer() {
			MeshDefinition meshdefinition = createBaseLayer();
			PartDefinition partdefinition = meshdefinition.m_171576_();

			// The head is added with an empty cube list and a zero pose, so the part name is
			// present but this layer adds no boxes to it.
			partdefinition.m_171599_("head", CubeListBuilder.m_171558_(),
					PartPose.m_171419_(0.0F, 0.0F, 0.0F));

			// The first two body boxes share a CubeDeformation of 0.29; the two smaller boxes
			// after them use 0.0.
			PartDefinition Body = partdefinition.m_171599_("body",
					CubeListBuilder.m_171558_()
					.m_171514_(0, 0)
					.m_171488_(-4.0F, 1F, -2.0F, 8, 19.0F, 4, new CubeDeformation(0.29F))
					.m_171514_(0, 23)
					.m_171488_(-5.0F, 0.9F, -3.0F, 10, 4.0F, 6, new CubeDeformation(0.29F))
					.m_171514_(24, 18)
					.m_171488_(-1.5F, 0.8F, -3.75F, 3, 4.0F, 1, new CubeDeformation(0.0F))
					.m_171514_(34, 47)
					.m_171488_(-1.0F, 1.3F, -4.25F, 2, 3.0F, 1, new CubeDeformation(0.0F)),
					PartPose.m_171419_(0.0F, 0.0F, 0.0F));

			// Every child from here through cube_r5 is added under Body, not under the root part.
			Body.m_171599_("cube_r1",
					CubeListBuilder.m_171558_()
					.m_171514_(22, 33)
					.m_171488_(-1.5F, -1.5F, -0.5F, 3, 3.0F, 1, new CubeDeformation(0.0F)),
					PartPose.m_171423_(0.0F, 5.25F, 2.7F, 0.0F, 0.0F, -0.7854F));

			// cube_r2 and cube_r3 mirror each other: same sizes, with the box x start, the pose x
			// and the last pose value negated.
			Body.m_171599_("cube_r2",
					CubeListBuilder.m_171558_()
					.m_171514_(24, 9)
					.m_171488_(-1.0F, -5.0F, 0.0F, 14, 9.0F, 0, new CubeDeformation(0.0F)),
					PartPose.m_171423_(1.4337F, 1.044F, -3.6527F, -0.3927F, 0.0F, -0.3927F));

			Body.m_171599_("cube_r3",
					CubeListBuilder.m_171558_()
					.m_171514_(24, 0)
					.m_171488_(-13.0F, -5.0F, 0.0F, 14, 9.0F, 0, new CubeDeformation(0.0F)),
					PartPose.m_171423_(-1.4337F, 1.044F, -3.6527F, -0.3927F, 0.0F, 0.3927F));

			// LeftArmLayer_r1 and RightArmLayer_r1 are another mirrored pair, with pose x of 5.28
			// and -5.28 and the last pose value sign-flipped.
			Body.m_171599_("LeftArmLayer_r1",
					CubeListBuilder.m_171558_()
					.m_171514_(22, 38)
					.m_171488_(-5.28F, 0.28F, 0.28F, 5, 3.0F, 6, new CubeDeformation(0.27F)),
					PartPose.m_171423_(5.28F, -1.56F, -3.28F, 0.0F, 0.0F, -0.3927F));

			Body.m_171599_("RightArmLayer_r1",
					CubeListBuilder.m_171558_()
					.m_171514_(0, 33)
					.m_171488_(0.28F, 0.28F, 0.28F, 5, 3.0F, 6, new CubeDeformation(0.27F)),
					PartPose.m_171423_(-5.28F, -1.56F, -3.28F, 0.0F, 0.0F, 0.3927F));

			// cube_r4 and cube_r5 differ only in the sign of the pose x (-2.5 versus 2.5) and of
			// the last pose value.
			Body.m_171599_("cube_r4",
					CubeListBuilder.m_171558_()
					.m_171514_(6, 50)
					.m_171488_(-1.0F, -1.0F, -0.5F, 2, 2.0F, 1, new CubeDeformation(0.0F)),
					PartPose.m_171423_(-2.5F, 5.1F, -2.7F, 0.0F, 0.0F, 0.7854F));

			Body.m_171599_("cube_r5",
					CubeListBuilder.m_171558_()
					.m_171514_(0, 50)
					.m_171488_(-1.0F, -1.0F, -0.5F, 2, 2.0F, 1, new CubeDeformation(0.0F)),
					PartPose.m_171423_(2.5F, 5.1F, -2.7F, 0.0F, 0.0F, -0.7854F));

			// Each arm has two boxes at 0.28 plus one child at 0.27, and the arm poses sit at x -5
			// and 5.
			PartDefinition RightArm = partdefinition.m_171599_("right_arm",
					CubeListBuilder.m_171558_()
					.m_171514_(44, 46)
					.m_171488_(-3F, 1.28F, -2F, 4, 5.72F, 4, new CubeDeformation(0.28F))
					.m_171514_(32, 18)
					.m_171488_(-4.0F, -3.28F, -3F, 5, 4.0F, 6, new CubeDeformation(0.28F)),
					PartPose.m_171419_(-5.0F, 2.0F, 0.0F));

			RightArm.m_171599_("RightArmLayer_r2",
					CubeListBuilder.m_171558_()
					.m_171514_(0, 42)
					.m_171488_(0.28F, 0.28F, 1.28F, 5, 4.0F, 4, new CubeDeformation(0.27F)),
					PartPose.m_171423_(-4.28F, -3.56F, -3.28F, 0.0F, 0.0F, 0.6109F));

			PartDefinition LeftArm = partdefinition.m_171599_("left_arm",
					CubeListBuilder.m_171558_()
					.m_171514_(18, 47)
					.m_171488_(-1F, 1.28F, -2F, 4, 5.72F, 4, new CubeDeformation(0.28F))
					.m_171514_(32, 28)
					.m_171488_(-1.0F, -3.28F, -3F, 5, 4.0F, 6, new CubeDeformation(0.28F)),
					PartPose.m_171419_(5.0F, 2.0F, 0.0F));

			LeftArm.m_171599_("LeftArmLayer_r2",
					CubeListBuilder.m_171558_()
					.m_171514_(44, 38)
					.m_171488_(-5.28F, 0.28F, 1.28F, 5, 4.0F, 4, new CubeDeformation(0.27F)),
					PartPose.m_171423_(4.28F, -3.56F, -3.28F, 0.0F, 0.0F, -0.6109F));

			// Like the head, both legs get empty cube lists and only a pose, at x -1.9 and 1.9.
			partdefinition.m_171599_("right_leg",
					CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.9F, 12.0F, 0.0F));

			partdefinition.m_171599_("left_leg",
					CubeListBuilder.m_171558_(), PartPose.m_171419_(1.9F, 12.0F, 0.0F));

			// Every texture offset pair above stays below 64 in each coordinate, in line with the
			// two 64 values passed here.
			return LayerDefinition.m_171565_(meshdefinition, 64, 64);
		}
	}
}
