/*
 * Builds and draws a small model with five top-level parts named "head", "head2", "leftWing",
 * "rightWing" and "body". createBodyLayer defines them on a 32 by 32 texture, and the constructor
 * looks up the same five names on the baked root. Rendering draws each part in turn with the
 * caller's settings. The per-frame pose override is empty, so every part keeps its built pose.
 */
package selnenor.vault.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.Entity;

public class VaultWyrmModel<T extends Entity> extends EntityModel<T> {
	/**
	 * Layer key from the "vaultwyrm" id and the "main" layer name.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(VaultMod.id("vaultwyrm"), "main");
	private final ModelPart head;
	private final ModelPart head2;
	private final ModelPart leftWing;
	private final ModelPart rightWing;
	private final ModelPart body;

	/**
	 * Each string must match a name registered in createBodyLayer, or that part cannot be found on
	 * the root.
	 */
	public VaultWyrmModel(ModelPart root) {
		this.head = root.m_171324_("head");
		this.head2 = root.m_171324_("head2");
		this.leftWing = root.m_171324_("leftWing");
		this.rightWing = root.m_171324_("rightWing");
		this.body = root.m_171324_("body");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		partdefinition.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-1.5F, -1.5F, -4.0F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 20.0F, 0.0F));

		partdefinition.m_171599_("head2", CubeListBuilder.m_171558_().m_171514_(16, 0).m_171488_(-1.5F, -0.25F, -1.5F, 3.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 21).m_171488_(-1.5F, -1.25F, -1.5F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(0.0F, 20.75F, -2.5F));

		// The wing parents get an empty CubeListBuilder, so they hold no boxes; each acts only as
		// a pivot for the single child that carries the panel.
		PartDefinition leftWing = partdefinition.m_171599_("leftWing", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.5F, 19.067F, 0.384F));

		// A flat panel 8 wide, 5 tall and 0 deep, tilted by 0.5236 radians (30 degrees). The child
		// offset cancels the parent's: 1.5 - 1.5 = 0 on x, 19.067 + 0.933 = 20 on y, and 0.384 -
		// 1.384 = -1 on z.
		leftWing.m_171599_("leftWing_r1", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(0.5F, -3.0F, 1.0F, 8.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.5F, 0.933F, -1.384F, 0.5236F, 0.0F, 0.0F));

		PartDefinition rightWing = partdefinition.m_171599_("rightWing", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.5F, 19.067F, -0.384F));

		// Mirrors the left panel: the box starts at x -8.5 instead of 0.5, so it extends the other
		// way. Its offsets also sum to (0, 20, -1), the same pivot as the left panel, and it uses
		// texture row 5 instead of 0.
		rightWing.m_171599_("rightWing_r1", CubeListBuilder.m_171558_().m_171514_(0, 5).m_171488_(-8.5F, -3.0F, 1.0F, 8.0F, 5.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(1.5F, 0.933F, -0.616F, 0.5236F, 0.0F, 0.0F));

		// Body pivot at y 24; both children use negative y offsets, so they sit above it.
		PartDefinition body = partdefinition.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

		// CubeDeformation(-0.2F) shrinks this 2x8x2 box slightly, and it is tilted by 1.4399
		// radians, about 82.5 degrees.
		body.m_171599_("body_r1", CubeListBuilder.m_171558_().m_171514_(12, 10).m_171488_(-1.5F, -2.5F, -1.0F, 2.0F, 8.0F, 2.0F, new CubeDeformation(-0.2F)), PartPose.m_171423_(0.5F, -1.5F, 3.0F, 1.4399F, 0.0F, 0.0F));

		body.m_171599_("body_r2", CubeListBuilder.m_171558_().m_171514_(0, 10).m_171488_(-1.5F, -2.0F, -1.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.5F, -3.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		// Uses a 32 by 32 texture, half the grenade's size, so all texture offsets above fall
		// within that range.
		return LayerDefinition.m_171565_(meshdefinition, 32, 32);
	}

	/**
	 * Empty, so neither the head pieces nor the wings respond to motion or head angles.
	 */
	@Override
	public void m_6973_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// All five parts are drawn in order with the same pose stack, buffer, light, overlay and
		// colour.
		this.head.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		this.head2.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		this.leftWing.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		this.rightWing.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		this.body.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
