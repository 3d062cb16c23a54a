/*
 * Defines a client model for a cannon ball. createBodyLayer builds a mesh with one cube named
 * ball, and the constructor fetches that part from the baked root by the same name. The render
 * method draws it with the caller's pose, light, overlay and colour.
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
 * A pirate cannon ball: one round-ish cube of 8, centred on the entity.
 */
public class CannonBallModel extends Model {
    /**
     * Key under which the layer from createBodyLayer is baked into the root that reaches the
     * constructor.
     */
    public static final ModelLayerLocation MODEL_LOCATION = new ModelLayerLocation(VaultMod.id("cannon_ball"), "main");
    private final ModelPart ball;

    public CannonBallModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.ball = root.m_171324_("ball");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // The cube spans -4 to 4 on every axis, so it is centred on the origin. Its unwrap is
        // 2*(8+8)=32 wide by 8+8=16 high, which exactly fills the 32 by 16 texture below.
        parts.m_171599_("ball", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4F, -4F, -4F, 8F, 8F, 8F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        return LayerDefinition.m_171565_(mesh, 32, 16);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        this.ball.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
