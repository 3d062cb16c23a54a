/*
 * Defines and draws a fixed two-part entity model. createBodyLayer builds the mesh: a large cube
 * named "bone", and a cluster of small boxes whose parent is "bone2". The constructor then takes
 * those two named parts back out of the baked root, so the names in both places must agree.
 * Rendering draws bone and then bone2 with the caller's settings. The per-frame pose override is
 * empty, so nothing here changes the pose that was built.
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

/**
 * Generic over any Entity, but neither override reads the entity, so the same geometry is drawn
 * whatever entity is passed in.
 */
public class VaultGrenadeModel<T extends Entity> extends EntityModel<T> {

	/**
	 * Public static layer key made from the "vault_grenade" id and the "main" layer name, usable
	 * without a model instance.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(VaultMod.id("vault_grenade"), "main");

	/**
	 * Final top-level parts set once in the constructor; only these two are drawn, and bone2's
	 * children are reached through it.
	 */
	private final ModelPart bone;
	private final ModelPart bone2;

	/**
	 * Expects a root baked from createBodyLayer's mesh: the strings "bone" and "bone2" here must
	 * match the names given there.
	 */
	public VaultGrenadeModel(ModelPart root) {
		this.bone = root.m_171324_("bone");
		this.bone2 = root.m_171324_("bone2");
	}

	/**
	 * Builds a new mesh on every call and caches nothing, so each caller gets its own definition.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// The main body is a single cube, 9 units on each side, starting at (-4, -9, -4).
		// CubeDeformation(0.1F) swells each face slightly. With the pose offset of -0.5 on x and
		// z, the cube spans -4.5 to 4.5 on both axes, which centres it.
		partdefinition.m_171599_("bone", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.0F, -9.0F, -4.0F, 9.0F, 9.0F, 9.0F, new CubeDeformation(0.1F)), PartPose.m_171419_(-0.5F, 23.0F, -0.5F));

		// bone2 is kept in a local so the boxes below can hang from it rather than from the root.
		// Its own two boxes sit at offset (4, 15.1149, 3.4771), and every child pose below is
		// measured from that point.
		PartDefinition bone2 = partdefinition.m_171599_("bone2", CubeListBuilder.m_171558_().m_171514_(11, 34).m_171488_(-1.0F, 6.2351F, -8.7271F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
		.m_171514_(37, 12).m_171488_(-1.0F, 7.2351F, -1.4771F, 2.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171419_(4.0F, 15.1149F, 3.4771F));

		// Each cube_rN child holds one or two small boxes with its own offset and three angles.
		// The angles are in radians; for example, -1.7453 is about -100 degrees.
		bone2.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(0, 34).m_171488_(-1.0F, -1.6469F, -1.6379F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.1F, 0.0F, 0.0F, -1.7453F, 0.0F, 0.0F));

		bone2.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(35, 25).m_171488_(-1.0F, -0.3549F, -1.6487F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.309F, 0.0F, 0.0F));

		bone2.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(0, 27).m_171488_(-1.0F, 1.4F, -7.15F, 2.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.1F, 5.0501F, -2.9885F, -1.1781F, 0.0F, 0.0F));

		bone2.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(37, 0).m_171488_(-1.0F, -1.6475F, -2.6379F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.9F, 6.95F, -7.75F, 0.0F, -1.5708F, -2.2253F));

		bone2.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(28, 19).m_171488_(-1.0F, -1.6475F, -2.6379F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-7.8F, 6.6F, -7.85F, 0.0F, -1.5708F, -1.5272F));

		bone2.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(15, 19).m_171488_(-1.0F, -2.7F, -2.35F, 2.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-6.2977F, 6.6151F, -7.65F, 0.0F, -1.5708F, -1.5708F));

		// Both boxes reuse texture offset (11, 34), as do bone2's first box and cube_r23, so they
		// show the same patch of texture. The two boxes differ only in their x start, -1.01
		// against -8.76, which puts them 7.75 units apart.
		bone2.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(11, 34).m_171488_(-1.01F, -1.6475F, -1.6379F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
		.m_171514_(11, 34).m_171488_(-8.76F, -1.6475F, -1.6379F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.25F, 0.0F, 0.25F, -2.4871F, 0.0F, 0.0F));

		bone2.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(37, 6).m_171488_(-1.0F, -0.3549F, -1.6487F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-8.0F, 0.0F, 0.25F, -2.0508F, 0.0F, 0.0F));

		bone2.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(33, 34).m_171488_(-1.0F, -1.6F, -0.9F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 3.3001F, -2.9885F, -1.1781F, 0.0F, 0.0F));

		// cube_r10 and cube_r11 share all three angles (-2.7053, -1.5272, -1.789) but have
		// different pivots, so their boxes are parallel.
		bone2.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(9, 40).m_171488_(-1.1782F, -1.9814F, -1.9226F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-9.1054F, -2.5459F, -7.7988F, -2.7053F, -1.5272F, -1.789F));

		// cube_r11 and cube_r12 share a pivot and their last two angles. They turn about the same
		// point and differ only in the first angle, -2.7053 against 2.7925.
		bone2.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(0, 40).m_171488_(-0.9782F, -1.5314F, -1.5226F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-7.1054F, 0.4541F, -7.7988F, -2.7053F, -1.5272F, -1.789F));

		bone2.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(24, 27).m_171488_(-1.0218F, -1.4938F, -0.7548F, 2.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-7.1054F, 0.4541F, -7.7988F, 2.7925F, -1.5272F, -1.789F));

		bone2.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(0, 19).m_171488_(-1.0F, -3.15F, -10.0F, 2.0F, 2.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 6.9851F, -2.7271F, -0.7418F, 0.0F, 0.0F));

		bone2.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(22, 34).m_171488_(-1.0F, -1.25F, -2.5F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.1F, 5.2351F, -2.7271F, -0.7418F, 0.0F, 0.0F));

		bone2.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(39, 17).m_171488_(-0.4353F, -1.0949F, -0.7473F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-7.9308F, 3.1168F, -3.1491F, 1.3312F, 0.3962F, 1.9695F));

		bone2.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(13, 27).m_171488_(-1.022F, -0.766F, -1.5871F, 2.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-7.9308F, 2.8668F, -3.7491F, -2.7489F, 0.0F, 0.2182F));

		// cube_r17, cube_r18 and cube_r19 use the same angles (0, 1.5708, -2.3126). Their pivots
		// differ, so they form parallel copies placed along bone2.
		bone2.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(13, 27).m_171488_(-2.0F, -1.7891F, -2.5328F, 2.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.8154F, 2.2283F, -0.4771F, 0.0F, 1.5708F, -2.3126F));

		bone2.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(18, 40).m_171488_(-2.0F, -0.7891F, -1.534F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.2346F, 6.5783F, -0.4771F, 0.0F, 1.5708F, -2.3126F));

		bone2.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(27, 40).m_171488_(-1.9996F, -0.7891F, -1.5328F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-8.0154F, 6.5783F, -0.4771F, 0.0F, 1.5708F, -2.3126F));

		// cube_r20 and cube_r22 have the same box, texture offset and angles. Only their pivots
		// differ, at z -8.2271 and -0.4771, placing the two copies 7.75 units apart.
		bone2.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(27, 40).m_171488_(-0.4846F, -1.6853F, -2.0083F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-8.1654F, 7.8283F, -8.2271F, 2.8362F, 0.0F, 3.1416F));

		bone2.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(39, 17).m_171488_(-1.0F, -1.0F, -1.0F, 2.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-4.5308F, 3.5716F, 0.3286F, 2.8317F, -0.1664F, -3.0886F));

		bone2.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(27, 40).m_171488_(-0.4846F, -1.6853F, -2.0083F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-8.1154F, 6.5783F, -0.4771F, 2.8362F, 0.0F, 3.1416F));

		bone2.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(11, 34).m_171488_(-0.4846F, -0.3432F, -2.0F, 2.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-8.0154F, 6.5783F, -0.4771F, -3.1416F, 0.0F, 3.1416F));

		bone2.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(35, 31).m_171488_(-0.4846F, -0.5306F, 0.8836F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-8.0154F, 6.5783F, -0.4771F, 2.3562F, 0.0F, -3.1416F));

		// cube_r25, cube_r26 and cube_r27 all use texture offset (27, 40), the same patch as
		// several earlier 2x2x2 boxes.
		bone2.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(27, 40).m_171488_(-1.0F, 0.25F, -9.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.1F, 6.8351F, 0.5229F, -0.3054F, 0.0F, 0.0F));

		bone2.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(27, 40).m_171488_(-1.0F, -0.85F, -0.9F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 6.7351F, 0.5229F, -0.3054F, 0.0F, 0.0F));

		bone2.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(27, 40).m_171488_(-1.0F, -0.5F, -0.46F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.0F, 7.5351F, -7.6271F, 0.0F, -1.5708F, 2.3126F));

		bone2.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(35, 31).m_171488_(-1.0F, -0.5F, -0.502F, 2.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.1F, 7.5351F, -5.7271F, -0.7854F, 0.0F, 0.0F));

		// The texture offsets used above are coordinates on this 64 by 64 texture; changing the
		// size without moving them would remap every box's texture.
		return LayerDefinition.m_171565_(meshdefinition, 64, 64);
	}

	/**
	 * Left empty: no part's pose depends on limb swing, age or head angles, so the grenade keeps
	 * the pose built in createBodyLayer.
	 */
	@Override
	public void m_6973_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// Both parts get the caller's pose stack, buffer, light, overlay and colour unchanged;
		// bone2's children are drawn along with it.
		bone.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		bone2.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
