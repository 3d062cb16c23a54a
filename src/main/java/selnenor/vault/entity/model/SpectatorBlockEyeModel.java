/*
 * Builds and draws an eye model. createBodyLayer defines an eyeball cube and a pupil, and the
 * constructor fetches both by name. Rendering draws the eye and then the pupil with the caller's
 * light and colour. No member uses the type parameter, so the model draws the same for any entity
 * type.
 */
package selnenor.vault.entity.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;
import net.minecraft.world.entity.Entity;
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
 * The eye floating over a spectator terminal: an eyeball cube with its pupil on the front face.
 */
public class SpectatorBlockEyeModel<T extends Entity> extends Model {
    /**
     * Layer key tying createBodyLayer's definition to the root the constructor gets.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(VaultMod.id("spectator_block_eye"), "main");
    private final ModelPart eye;
    private final ModelPart pupil;

    public SpectatorBlockEyeModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.eye = root.m_171324_("eye");
        this.pupil = root.m_171324_("pupil");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // The eyeball spans -3 to 3 on each axis, a 6-unit cube centred on the origin. Its 24 by
        // 12 unwrap starts at 0,0.
        parts.m_171599_("eye", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-3F, -3F, -3F, 6F, 6F, 6F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        // The pupil is 2 by 2 and 1 deep, running from z=-3.5 to -2.5, so it stands half a unit
        // proud of the eye's front face at z=-3 instead of lying in the same plane. Its 6 by 3
        // unwrap starts at v=12, just below the eye's block, and ends at v=15, within the 16-high
        // texture.
        parts.m_171599_("pupil", CubeListBuilder.m_171558_().m_171514_(0, 12).m_171488_(-1F, -1F, -3.5F, 2F, 2F, 1F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        return LayerDefinition.m_171565_(mesh, 32, 16);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        this.eye.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.pupil.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
