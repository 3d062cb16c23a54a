/*
 * Model of an exclamation mark made of two cubes on a 32×32 texture, a tall bar above a small dot.
 * Both cubes share the pivot (8, 24, 8), and rendering draws both with the same light, overlay and
 * colour.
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
 * The floating exclamation mark over a bounty table with a bounty ready to turn in: a bar and a dot.
 */
public class BountyBlockExclamationModel extends Model {
    /**
     * The layer that createBodyLayer's definition is registered under and baked from.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(VaultMod.id("bounty_block_exclamation"), "main");
    public static final Material MATERIAL = new Material(TextureAtlas.f_118259_, VaultMod.id("block/bounty_block_exclamation"));

    private final ModelPart bar;
    private final ModelPart dot;

    public BountyBlockExclamationModel(ModelPart root) {
        // Render type chosen per texture, passed to the base model.
        super(RenderType::m_110473_);
        this.bar = root.m_171324_("bar");
        this.dot = root.m_171324_("dot");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The bar is a 2×2×2-wide, 8-tall box from y -12 to -4 above the pivot; the dot spans y -3
        // to -1, leaving a one-unit gap. The texture offsets 0,0 and 8,0 keep their faces apart.
        root.m_171599_("bar", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1F, -12F, -1F, 2F, 8F, 2F), PartPose.m_171419_(8.0F, 24.0F, 8.0F));
        root.m_171599_("dot", CubeListBuilder.m_171558_().m_171514_(8, 0).m_171481_(-1F, -3F, -1F, 2F, 2F, 2F), PartPose.m_171419_(8.0F, 24.0F, 8.0F));
        // UVs are mapped against a 32×32 texture.
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Both parts use the same pose and tint, so the mark renders as one piece.
        this.bar.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.dot.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
