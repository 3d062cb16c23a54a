/*
 * Builds and draws a three-part javelin. createBodyLayer lays out a shaft, tip and fletching along
 * the z axis, and the constructor looks each one up by name. The render method draws all three
 * with the caller's pose and colour, so one pose orients the whole javelin.
 */
package selnenor.vault.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

/**
 * The vessel's scrappy javelin: a long shaft with a tip at its front and a flat fletching at its back, pointing along z.
 */
public class ScrappyJavelinModel extends Model {
    /**
     * Layer key linking createBodyLayer's mesh to the root the constructor receives.
     */
    public static final ModelLayerLocation MODEL_LOCATION = new ModelLayerLocation(VaultMod.id("scrappy_javelin"), "main");
    private final ModelPart shaft;
    private final ModelPart tip;
    private final ModelPart fletching;

    public ScrappyJavelinModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.shaft = root.m_171324_("shaft");
        this.tip = root.m_171324_("tip");
        this.fletching = root.m_171324_("fletching");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // The shaft is 1 by 1 across and 24 long, running from z=-12 to z=12 and centred on the
        // origin. Its unwrap is 2*(24+1)=50 wide by 24+1=25 high.
        parts.m_171599_("shaft", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-0.5F, -0.5F, -12F, 1F, 1F, 24F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        // The tip runs from z=-16 to z=-12, butting onto the front end of the shaft. At 3 by 3 it
        // is wider than the shaft, and its texture block starts at v=26, below the shaft's 25-high
        // block.
        parts.m_171599_("tip", CubeListBuilder.m_171558_().m_171514_(0, 26).m_171488_(-1.5F, -1.5F, -16F, 3F, 3F, 4F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        // The fletching runs from z=10 to z=13, overlapping the last 2 units of the shaft and
        // extending 1 past its end. At 4 wide and 1 thick it forms a flat fin across x.
        parts.m_171599_("fletching", CubeListBuilder.m_171558_().m_171514_(10, 26).m_171488_(-2F, -0.5F, 10F, 4F, 1F, 3F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        this.shaft.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.tip.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.fletching.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
