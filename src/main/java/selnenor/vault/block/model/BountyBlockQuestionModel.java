/*
 * Builds and draws a question mark made of four parts. createBodyLayer defines the parts under
 * fixed names on a 32 by 32 texture, the constructor looks those names up in the baked root, and
 * the render method draws all four with the caller's light, overlay and colour. LAYER_LOCATION and
 * MATERIAL let a renderer bake this layer and fetch its texture.
 */
package selnenor.vault.block.model;

import selnenor.vault.VaultMod;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;

/**
 * The floating question mark over a bounty table with bounties on offer: hook, stem and dot.
 */
public class BountyBlockQuestionModel extends Model {
    /**
     * A renderer bakes the layer from createBodyLayer under this key before it can pass a root to
     * the constructor.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(VaultMod.id("bounty_block_question"), "main");
    /**
     * The texture comes from the block atlas; the UV offsets in createBodyLayer assume it is laid
     * out on 32 by 32.
     */
    public static final Material MATERIAL = new Material(TextureAtlas.f_118259_, VaultMod.id("block/bounty_block_question"));

    private final ModelPart hook;
    private final ModelPart hook_side;
    private final ModelPart stem;
    private final ModelPart dot;

    /**
     * Each lookup name must match a name given in createBodyLayer, so renaming a part means
     * changing both places.
     */
    public BountyBlockQuestionModel(ModelPart root) {
        // This render-type factory is what the model hands back when asked for a render type for a
        // texture.
        super(RenderType::m_110473_);
        this.hook = root.m_171324_("hook");
        this.hook_side = root.m_171324_("hook_side");
        this.stem = root.m_171324_("stem");
        this.dot = root.m_171324_("dot");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // All four parts share the offset (8, 24, 8), so the boxes stack by their own y ranges:
        // hook -14 to -12, hook side -12 to -9, stem -9 to -5 and dot -3 to -1, which leaves a
        // two-unit gap between stem and dot.
        root.m_171599_("hook", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3F, -14F, -1F, 6F, 2F, 2F), PartPose.m_171419_(8.0F, 24.0F, 8.0F));
        root.m_171599_("hook_side", CubeListBuilder.m_171558_().m_171514_(0, 4).m_171481_(1F, -12F, -1F, 2F, 3F, 2F), PartPose.m_171419_(8.0F, 24.0F, 8.0F));
        root.m_171599_("stem", CubeListBuilder.m_171558_().m_171514_(8, 4).m_171481_(-1F, -9F, -1F, 2F, 4F, 2F), PartPose.m_171419_(8.0F, 24.0F, 8.0F));
        root.m_171599_("dot", CubeListBuilder.m_171558_().m_171514_(16, 0).m_171481_(-1F, -3F, -1F, 2F, 2F, 2F), PartPose.m_171419_(8.0F, 24.0F, 8.0F));
        // The texture size 32 by 32 must match the image, since the UV offsets (0,0), (0,4), (8,4)
        // and (16,0) are read against it.
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Every part gets the same light, overlay and tint, so a caller fades or tints the whole
        // mark through the last four arguments.
        this.hook.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.hook_side.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.stem.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.dot.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
