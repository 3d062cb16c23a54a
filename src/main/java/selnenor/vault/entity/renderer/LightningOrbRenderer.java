/*
 * Draws a lightning orb as a two-cube model sized by the entity's radius, but only while
 * ClassicAbilityParticles.isClassic() is true; otherwise it draws nothing and sets f_114477_ to 0.
 * The nested ChunkModel describes its mesh in getMesh, and the constructor bakes that mesh once.
 * On each frame m_7392_ lifts, scales and turns the pose, and then the model emits both of its
 * parts into a buffer built from TEXTURE.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.particles.ClassicAbilityParticles;
import selnenor.vault.entity.entity.LightningOrbEntity;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class LightningOrbRenderer extends EntityRenderer<LightningOrbEntity> {
    public static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/lightning_orb.png");

    /**
     * Baked once in the constructor from ChunkModel.getMesh and reused for every orb and every
     * frame.
     */
    private final LightningOrbRenderer.ChunkModel chunk;

    public LightningOrbRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);

        // Starting value only, because m_7392_ overwrites it on every frame with either 0.25 times
        // the radius or 0.
        this.f_114477_ = 0.25F;
        this.chunk = new LightningOrbRenderer.ChunkModel(LightningOrbRenderer.ChunkModel.getMesh().m_171564_());
    }

    @Override
    public void m_7392_(
            LightningOrbEntity entity,
            float entityYaw,
            float partialTicks,
            PoseStack matrixStack,
            MultiBufferSource buffer,
            int packedLight
    ) {
        float radius = entity.getRadius();

        // The check runs on every frame, so a change to the classic setting takes effect on the
        // next frame without rebuilding the renderer.
        if (!ClassicAbilityParticles.isClassic()) {
            f_114477_ = 0f;
        } else {
            // Opens a pose scope that the m_85849_ call at the end of this branch closes, so the
            // lift, scale and rotations stay local to this orb.
            matrixStack.m_85836_();
            f_114477_ = 0.25F * radius;
            // The lift comes before the scale, so the 0.25 offset is not multiplied by the radius.
            matrixStack.m_85837_(0, 0.25, 0);
            matrixStack.m_85841_(radius, radius, radius);
            // The negated m_146908_ value turns the orb about Y, and m_146909_ then turns it about
            // X.
            matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(-entity.m_146908_()));
            matrixStack.m_85845_(Vector3f.f_122223_.m_122240_(entity.m_146909_()));
            // Adds a spin about Y of 15 degrees per tick, blended by partialTicks between the
            // previous and the current tick. For example, at f_19797_ 10 and partialTicks 0.5 the
            // angle lies halfway between 135 and 150, which is 142.5 degrees.
            matrixStack.m_85845_(Vector3f.f_122225_.m_122240_(
                    Mth.m_14179_(partialTicks, (entity.f_19797_ - 1) * 15f, (entity.f_19797_) * 15f)
            ));

            VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(TEXTURE));
            // Uses a white tint with alpha 0.4 and a constant light value, so the packedLight
            // argument has no effect on the orb.
            this.chunk.m_7695_(matrixStack, vc, 0xF000F0, OverlayTexture.f_118083_, 1F, 1F, 1f, 0.4f);
            matrixStack.m_85849_();
        }
    }

    @Override
    public ResourceLocation m_5478_(LightningOrbEntity entity) {
        return TEXTURE;
    }

    public static class ChunkModel extends Model {
        protected final ModelPart outline;
        protected final ModelPart main;

        /**
         * The child names must match the ones added in getMesh.
         */
        public ChunkModel(ModelPart root) {
            super(RenderType::m_110458_);
            this.outline = root.m_171324_("outline");
            this.main = root.m_171324_("main");
        }

        @Override
        public void m_7695_(
                PoseStack matrices,
                VertexConsumer buffer,
                int light,
                int overlay,
                float red,
                float green,
                float blue,
                float alpha
        ) {
            // The outline is emitted before main, and both use the same light, overlay and tint.
            this.outline.m_104306_(matrices, buffer, light, overlay, red, green, blue, alpha);
            this.main.m_104306_(matrices, buffer, light, overlay, red, green, blue, alpha);
        }

        public static LayerDefinition getMesh() {
            MeshDefinition data = new MeshDefinition();
            PartDefinition root = data.m_171576_();

            // A 6-unit cube centred on the part origin, inflated by 0.3 on each side, so it spans
            // -3.3 to 3.3 and encloses main.
            root.m_171599_("outline", CubeListBuilder.m_171558_()
                            .m_171514_(0, 13)
                            .m_171488_(-3F, -3F, -3F, 6F, 6F, 6F,
                                    new CubeDeformation(0.3F)
                            ),
                    PartPose.m_171419_(0, 0, 0)
            );

            // The box spans y -7 to -1 before its part pose adds 4, which moves it to -3 to 3, so
            // it shares the outline's centre.
            root.m_171599_("main", CubeListBuilder.m_171558_()
                            .m_171514_(0, 0)
                            .m_171488_(-3F, -7F, -3F, 6F, 6F, 6F,
                                    new CubeDeformation(0.0F)
                            ),
                    PartPose.m_171419_(0, 4, 0)
            );

            // The texture dimensions of 32 by 32 must match the texture at TEXTURE.
            return LayerDefinition.m_171565_(data, 32, 32);
        }
    }
}
