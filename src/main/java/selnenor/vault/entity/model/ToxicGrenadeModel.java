/*
 * Builds and draws a static three-part mesh that works with any Entity type. createBodyLayer
 * defines three root parts, Lid, Viper and Flask, each with nested children. The constructor takes
 * the built root and stores those three parts plus two nested ones: Eyes under Viper and GlassPart
 * under Flask. Rendering passes the pose, light, overlay and colour to the three root parts in
 * order. No method here moves any part, so the shape stays as laid out in createBodyLayer.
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

public class ToxicGrenadeModel<T extends Entity> extends EntityModel<T> {
	/**
	 * Pairs the id from VaultMod.id("toxic_grenade") with the layer name "main". Being public and
	 * static, it can be read without an instance.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(VaultMod.id("toxic_grenade"), "main");
	private final ModelPart Lid;
	private final ModelPart Viper;
	private final ModelPart Eyes;
	private final ModelPart Flask;
	private final ModelPart GlassPart;

	/**
	 * Eyes and GlassPart are taken from Viper and Flask, not from root, because createBodyLayer
	 * nests them there. For that reason Viper and Flask must be assigned before them, as they are
	 * here.
	 */
	public ToxicGrenadeModel(ModelPart root) {
		this.Lid = root.m_171324_("Lid");
		this.Viper = root.m_171324_("Viper");
		this.Eyes = Viper.m_171324_("Eyes");
		this.Flask = root.m_171324_("Flask");
		this.GlassPart = Flask.m_171324_("GlassPart");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		// Lid sits at y 11.6 and stacks four boxes. The two 4 by 1 by 4 boxes share offset (0, 24)
		// and sit one unit apart, at y 1.9 and 0.9, and the lower one has a 0.1 deformation.
		PartDefinition Lid = partdefinition.m_171599_("Lid", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171488_(-2.0F, 1.9F, -2.0F, 4.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
				.m_171514_(0, 24).m_171488_(-2.0F, 0.9F, -2.0F, 4.0F, 1.0F, 4.0F, new CubeDeformation(0.1F)).m_171514_(34, 0).m_171488_(-1.5F, -0.1F, -1.5F, 3.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
				.m_171514_(34, 20).m_171488_(-1.0F, -2.6F, -1.0F, 2.0F, 1.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171419_(0.0F, 11.6F, 0.0F));

		// cube_r1 to cube_r4 are the same 2 by 2 by 2 box with the same zero pivot. They differ
		// only in a value of plus or minus 0.3927 on the first or the third of the last three
		// arguments, so they form two opposite pairs.
		PartDefinition cube_r1 = Lid.m_171599_("cube_r1", CubeListBuilder.m_171558_().m_171514_(34, 15).m_171488_(-1.0F, -2.1F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

		PartDefinition cube_r2 = Lid.m_171599_("cube_r2", CubeListBuilder.m_171558_().m_171514_(26, 39).m_171488_(-1.0F, -2.1F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		PartDefinition cube_r3 = Lid.m_171599_("cube_r3", CubeListBuilder.m_171558_().m_171514_(34, 10).m_171488_(-1.0F, -2.1F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.3927F));

		PartDefinition cube_r4 = Lid.m_171599_("cube_r4", CubeListBuilder.m_171558_().m_171514_(34, 5).m_171488_(-1.0F, -2.1F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.3927F));

		// Viper has no boxes of its own; its shape comes from cube_r5 to cube_r21 and Eyes, each
		// placed relative to Viper's offset. For example, cube_r21 at x 0.2071 and z -2.0797 lands
		// at 2.7929 + 0.2071 = 3.0 and 2.0797 - 2.0797 = 0 from the root.
		PartDefinition Viper = partdefinition.m_171599_("Viper", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.7929F, 13.1124F, 2.0797F));

		PartDefinition cube_r5 = Viper.m_171599_("cube_r5", CubeListBuilder.m_171558_().m_171514_(39, 36).m_171488_(-0.5F, -0.5F, -1.2F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 2.7691F, 1.2043F, 2.4431F));

		// cube_r6 and the first box of cube_r7 both use offset (45, 26) with a height of 0, so
		// each is a flat 1 by 1 sheet.
		PartDefinition cube_r6 = Viper.m_171599_("cube_r6", CubeListBuilder.m_171558_().m_171514_(45, 26).m_171488_(-0.5F, 0.0F, -0.5F, 1.0F, 0.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.4941F, 3.0405F, -6.3651F, 1.1887F, -0.119F, 1.0907F));

		PartDefinition cube_r7 = Viper.m_171599_("cube_r7", CubeListBuilder.m_171558_().m_171514_(45, 26).m_171488_(-0.2F, 0.65F, -2.75F, 1.0F, 0.0F, 1.0F, new CubeDeformation(0.0F))
				.m_171514_(45, 23).m_171488_(-0.2F, 0.05F, -1.85F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.05F)).m_171514_(25, 44).m_171488_(-0.2F, 0.05F, -0.65F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.2F)), PartPose.m_171423_(-2.1009F, 1.4378F, -5.3329F, 0.3104F, 1.1715F, -0.1927F));

		PartDefinition cube_r8 = Viper.m_171599_("cube_r8", CubeListBuilder.m_171558_().m_171514_(43, 19).m_171488_(-0.55F, -0.95F, 1.65F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(-4.2491F, 1.8407F, 0.8193F, 2.1252F, 1.4168F, 1.7818F));

		PartDefinition cube_r9 = Viper.m_171599_("cube_r9", CubeListBuilder.m_171558_().m_171514_(43, 15).m_171488_(-0.6F, -0.95F, -0.25F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-4.2491F, 1.8407F, 0.5693F, 1.2118F, 1.4311F, 0.8599F));

		PartDefinition cube_r10 = Viper.m_171599_("cube_r10", CubeListBuilder.m_171558_().m_171514_(18, 41).m_171488_(-0.5F, -0.6F, -0.7F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-4.3398F, 6.04F, -5.7349F, 0.3491F, 1.4399F, 1.1781F));

		PartDefinition cube_r11 = Viper.m_171599_("cube_r11", CubeListBuilder.m_171558_().m_171514_(44, 36).m_171488_(-0.5F, 0.45F, 0.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-3.3021F, 5.7657F, -5.716F, 0.5236F, 1.4399F, 1.1781F));

		PartDefinition cube_r12 = Viper.m_171599_("cube_r12", CubeListBuilder.m_171558_().m_171514_(32, 44).m_171488_(-0.5F, -0.3F, -0.6F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.m_171423_(-1.4776F, 8.2489F, -5.322F, 0.2618F, 1.4399F, 1.1781F));

		PartDefinition cube_r13 = Viper.m_171599_("cube_r13", CubeListBuilder.m_171558_().m_171514_(35, 39).m_171488_(-0.3F, -0.5F, -2.9F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.2929F, 10.9666F, -3.096F, -0.6775F, 0.2409F, -0.1896F));

		PartDefinition cube_r14 = Viper.m_171599_("cube_r14", CubeListBuilder.m_171558_().m_171514_(0, 40).m_171488_(-0.8F, -0.5F, -1.3F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-5.0929F, 4.9376F, -5.0797F, 0.8302F, -0.5973F, -0.2856F));

		PartDefinition cube_r15 = Viper.m_171599_("cube_r15", CubeListBuilder.m_171558_().m_171514_(9, 41).m_171488_(0.05F, -0.5F, -1.1F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-5.9101F, 2.1781F, -0.1183F, 0.6415F, 0.4469F, 0.3569F));

		// cube_r16 and cube_r17 share the pivot (-6.1761, 3.4892, -3.6627) and the last two
		// angles. Only the first angle (0.3519 versus 0.4391) and the box origin differ.
		PartDefinition cube_r16 = Viper.m_171599_("cube_r16", CubeListBuilder.m_171558_().m_171514_(44, 40).m_171488_(-0.5F, -0.4F, 0.9F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-6.1761F, 3.4892F, -3.6627F, 0.3519F, 0.013F, 0.053F));

		PartDefinition cube_r17 = Viper.m_171599_("cube_r17", CubeListBuilder.m_171558_().m_171514_(39, 44).m_171488_(-0.4F, -0.3F, -1.0F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-6.1761F, 3.4892F, -3.6627F, 0.4391F, 0.013F, 0.053F));

		PartDefinition cube_r18 = Viper.m_171599_("cube_r18", CubeListBuilder.m_171558_().m_171514_(43, 10).m_171488_(-0.95F, -0.6F, -1.4F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.2804F, 1.1662F, -3.9797F, 0.2541F, 0.0923F, 0.1333F));

		PartDefinition cube_r19 = Viper.m_171599_("cube_r19", CubeListBuilder.m_171558_().m_171514_(43, 5).m_171488_(-0.5F, 0.4F, -1.9F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-0.0929F, -0.5956F, -0.9586F, 0.2564F, -0.1611F, 0.0674F));

		PartDefinition cube_r20 = Viper.m_171599_("cube_r20", CubeListBuilder.m_171558_().m_171514_(0, 45).m_171488_(-0.5F, -0.2F, -1.5F, 1.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(-1.1186F, 12.3895F, 0.0778F, -0.8118F, -0.7493F, 0.3956F));

		PartDefinition cube_r21 = Viper.m_171599_("cube_r21", CubeListBuilder.m_171558_().m_171514_(39, 31).m_171488_(-0.8F, -0.5F, -1.3F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.2071F, 11.3876F, -2.0797F, -0.3927F, 0.0F, 0.0F));

		// Like Viper, Eyes holds no boxes itself; it is the named child of Viper that the
		// constructor stores as a field.
		PartDefinition Eyes = Viper.m_171599_("Eyes", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.0987F, 1.9865F, -5.704F));

		// Each of the four boxes has size 0, 0, 0, so whatever extent they have comes only from
		// the 0.2 deformation. They form two pairs, one at y 0.7 and one at y -0.7.
		PartDefinition cube_r22 = Eyes.m_171599_("cube_r22", CubeListBuilder.m_171558_().m_171514_(12, 33).m_171488_(0.0F, 0.7F, 0.35F, 0.0F, 0.0F, 0.0F, new CubeDeformation(0.2F))
				.m_171514_(12, 33).m_171488_(0.0F, -0.7F, 0.35F, 0.0F, 0.0F, 0.0F, new CubeDeformation(0.2F))
				.m_171514_(12, 33).m_171488_(-0.1F, 0.7F, 0.1F, 0.0F, 0.0F, 0.0F, new CubeDeformation(0.2F))
				.m_171514_(12, 33).m_171488_(-0.1F, -0.7F, 0.1F, 0.0F, 0.0F, 0.0F, new CubeDeformation(0.2F))

				, PartPose.m_171423_(0.0F, 0.0F, 0.0F, 1.3074F, -0.3037F, 0.541F));

		// Flask sits at y 24 with no boxes of its own. cube_r23 and cube_r24 mirror each other on
		// x, with origins -2.25 and -1.75 and third angles -0.2182 and 0.2182. cube_r26 and
		// cube_r27 do the same on z, using the first angle instead.
		PartDefinition Flask = partdefinition.m_171599_("Flask", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

		PartDefinition cube_r23 = Flask.m_171599_("cube_r23", CubeListBuilder.m_171558_().m_171514_(17, 0).m_171488_(-2.25F, -6.5F, -2.0F, 4.0F, 7.0F, 4.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(0.0F, 0.25F, 0.0F, 0.0F, 0.0F, -0.2182F));

		PartDefinition cube_r24 = Flask.m_171599_("cube_r24", CubeListBuilder.m_171558_().m_171514_(17, 12).m_171488_(-1.75F, -6.5F, -2.0F, 4.0F, 7.0F, 4.0F, new CubeDeformation(0.07F)), PartPose.m_171423_(0.0F, 0.25F, 0.0F, 0.0F, 0.0F, 0.2182F));

		PartDefinition cube_r25 = Flask.m_171599_("cube_r25", CubeListBuilder.m_171558_().m_171514_(17, 24).m_171488_(-1.0F, -2.0F, -2.0F, 3.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.m_171423_(0.0F, 2.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		PartDefinition cube_r26 = Flask.m_171599_("cube_r26", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-2.0F, -6.5F, -2.25F, 4.0F, 7.0F, 4.0F, new CubeDeformation(0.08F)), PartPose.m_171423_(0.0F, 0.25F, 0.0F, 0.2182F, 0.0F, 0.0F));

		PartDefinition cube_r27 = Flask.m_171599_("cube_r27", CubeListBuilder.m_171558_().m_171514_(0, 12).m_171488_(-2.0F, -6.5F, -1.75F, 4.0F, 7.0F, 4.0F, new CubeDeformation(0.07F)), PartPose.m_171423_(0.0F, 0.25F, 0.0F, -0.2182F, 0.0F, 0.0F));

		// The -1.5427 x offset here is cancelled by the children. cube_r29 and cube_r31 sit at x
		// 1.5427, which lands at 0, and cube_r30 sits at 3.0854, which lands at +1.5427. Together
		// with cube_r28 at -1.5427 and the z values of ±1.5427, the four pieces surround the
		// Flask's centre line.
		PartDefinition GlassPart = Flask.m_171599_("GlassPart", CubeListBuilder.m_171558_(), PartPose.m_171419_(-1.5427F, -5.4537F, 0.0F));

		PartDefinition cube_r28 = GlassPart.m_171599_("cube_r28", CubeListBuilder.m_171558_().m_171514_(13, 32).m_171488_(-2.0F, -3.5F, -2.0F, 2.0F, 4.0F, 4.0F, new CubeDeformation(0.081F)), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.3491F));

		PartDefinition cube_r29 = GlassPart.m_171599_("cube_r29", CubeListBuilder.m_171558_().m_171514_(26, 32).m_171488_(-2.0F, -3.5F, 0.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.082F)), PartPose.m_171423_(1.5427F, 0.0F, 1.5427F, 0.3491F, 0.0F, 0.0F));

		PartDefinition cube_r30 = GlassPart.m_171599_("cube_r30", CubeListBuilder.m_171558_().m_171514_(0, 31).m_171488_(0.0F, -3.5F, -2.0F, 2.0F, 4.0F, 4.0F, new CubeDeformation(0.082F)), PartPose.m_171423_(3.0854F, 0.0F, 0.0F, 0.0F, 0.0F, -0.3491F));

		PartDefinition cube_r31 = GlassPart.m_171599_("cube_r31", CubeListBuilder.m_171558_().m_171514_(32, 24).m_171488_(-2.0F, -3.5F, -2.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.081F)), PartPose.m_171423_(1.5427F, 0.0F, -1.5427F, -0.3491F, 0.0F, 0.0F));

		// The largest offsets used above are 45 on each axis, which fits inside the 64 by 64 given
		// here.
		return LayerDefinition.m_171565_(meshdefinition, 64, 64);
	}

	/**
	 * Left empty, so every part keeps the fixed pose from createBodyLayer.
	 */
	@Override
	public void m_6973_(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {

	}

	/**
	 * Only the three root parts are passed to m_104306_. Eyes and GlassPart are not drawn directly
	 * here; they sit under Viper and Flask in the layer. All three calls receive the same light,
	 * overlay and colour values.
	 */
	@Override
	public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue,
	                    float alpha) {
		Lid.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		Viper.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
		Flask.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
