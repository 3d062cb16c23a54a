/*
 * Defines and animates the acid orb's model from one part, bb_main: createBodyLayer declares it,
 * the constructor fetches it by that name, m_6973_ sets its pose on each call and m_7695_ draws
 * it, so the name must match in both places.
 */
package selnenor.vault.entity.model.greed.acid;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.greed.acid.AcidOrbEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class AcidOrbModel<T extends AcidOrbEntity> extends EntityModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(VaultMod.id("greed/acid_orb"), "main");
    private final ModelPart bb_main;

    public AcidOrbModel(ModelPart root) {
        this.bb_main = root.m_171324_("bb_main");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // A single cube from the numbers -1, -2, -1 and 2, 2, 2, posed at 0, 24, 0, which is the
        // resting position m_6973_ returns to.
        partdefinition.m_171599_("bb_main",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171488_(-1.0F, -2.0F, -1.0F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        return LayerDefinition.m_171565_(meshdefinition, 16, 16);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.bb_main.f_104203_ = 0.0F;
        // Rises 0.1 per tick of ageInTicks, e.g. 2.0 at 20 ticks; the other two are zeroed on
        // every call.
        this.bb_main.f_104204_ = ageInTicks * 0.1F;
        this.bb_main.f_104205_ = 0.0F;

        if (entity.m_20069_()) {
            // Ranges over -0.1 to 0.1: at ageInTicks 15.7, sin(1.57) is about 1, so y is about
            // 24.1; the else branch puts back exactly 24.
            float bob = (float) Math.sin(ageInTicks * 0.1F) * 0.1F;
            this.bb_main.m_104227_(0.0F, 24.0F + bob, 0.0F);
        } else {
            this.bb_main.m_104227_(0.0F, 24.0F, 0.0F);
        }
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        this.bb_main.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
