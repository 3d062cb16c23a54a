/*
 * Builds and draws a two-cube fireball. createBodyLayer defines parts named core and shell, and
 * the constructor fetches both by those names. The render method draws core then shell with the
 * same caller-supplied colour and alpha, so a tint or fade applies equally to both.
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
 * The fireball (also drawn for meteors and plastic bolts): a core cube inside a larger shell, both centred on the entity; the renderers tint and fade it.
 */
public class FireballModel extends Model {
    /**
     * Layer key that ties createBodyLayer's mesh to the baked root passed into the constructor.
     */
    public static final ModelLayerLocation MODEL_LOCATION = new ModelLayerLocation(VaultMod.id("fireball"), "main");
    private final ModelPart core;
    private final ModelPart shell;

    public FireballModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.core = root.m_171324_("core");
        this.shell = root.m_171324_("shell");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // The core spans -4 to 4 on each axis. Its texture block starts at 0,0 and unwraps to 32
        // by 16, ending exactly where the shell's block begins at v=16.
        parts.m_171599_("core", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4F, -4F, -4F, 8F, 8F, 8F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        // The shell spans -5 to 5, one unit beyond the core on every side, so it encloses the
        // core. Its 40 by 20 unwrap from 0,16 reaches v=36, inside the 64 by 64 texture.
        parts.m_171599_("shell", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-5F, -5F, -5F, 10F, 10F, 10F, CubeDeformation.f_171458_), PartPose.m_171419_(0F, 0F, 0F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        this.core.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        this.shell.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
