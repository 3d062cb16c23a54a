/*
 * Draws a VaultDecoyEntity as a posed player figure standing on a training-dummy base. The
 * constructor builds two DecoyPlayerRenderer instances once, one on a wide DecoyModel and one on a
 * slim one, and each frame picks one by the entity's hasSlimSkin. The chosen renderer's drawing is
 * handed to TrainingDummyRenderer.renderOnDummyBase as a callback, along with the hit motion and
 * body yaw. The inner renderer works out the skin texture, and DecoyModel pins every limb to a
 * fixed pose so that only the head follows yaw and pitch.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.entity.entity.VaultDecoyEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class DecoyRenderer extends EntityRenderer<VaultDecoyEntity> {

    private final DecoyPlayerRenderer steveRenderer;
    private final DecoyPlayerRenderer alexRenderer;

    public DecoyRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.3F;
        DecoyModel steveModel = new DecoyModel(context, false);
        steveModel.f_102610_ = true;
        this.steveRenderer = new DecoyPlayerRenderer(context, steveModel);

        DecoyModel alexModel = new DecoyModel(context, true);
        alexModel.f_102610_ = true;
        this.alexRenderer = new DecoyPlayerRenderer(context, alexModel);
    }

    @Override
    public void m_7392_(
            VaultDecoyEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack matrices,
            MultiBufferSource bufferSource,
            int light
    ) {
        // Both renderers already exist, so choosing one per frame allocates nothing; a slim skin
        // takes the renderer whose model was built with slim set to true.
        DecoyPlayerRenderer renderer = entity.hasSlimSkin() ? this.alexRenderer : this.steveRenderer;
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        // The figure is drawn inside a lambda so that renderOnDummyBase decides when it runs, on
        // the same matrices and buffers it receives.
        TrainingDummyRenderer.renderOnDummyBase(
                entity.getHitMotion(),
                entity,
                bodyYaw,
                partialTick,
                matrices,
                bufferSource,
                light,
                () -> renderer.m_7392_(entity, entityYaw, partialTick, matrices, bufferSource, light)
        );
    }

    @Override
    public ResourceLocation m_5478_(VaultDecoyEntity entity) {
        // Only this outer renderer returns the plain default skin; the texture the figure actually
        // uses comes from DecoyPlayerRenderer's override.
        return DefaultPlayerSkin.m_118626_();
    }

    /**
     * Draws the figure itself. One instance exists per model shape, and each is only ever called
     * through DecoyRenderer.
     */
    private static class DecoyPlayerRenderer extends LivingEntityRenderer<VaultDecoyEntity, DecoyRenderer.DecoyModel> {

        /**
         * Each of the two inner renderers owns its own updater, so the slim and wide paths never
         * share one.
         */
        private final PlayerSkinUpdater playerSkinUpdater = new PlayerSkinUpdater();

        public DecoyPlayerRenderer(EntityRendererProvider.Context context, DecoyRenderer.DecoyModel model) {
            super(context, model, 0.3F);
        }

        @Override
        protected boolean m_6512_(VaultDecoyEntity entity) {
            // Always returns false, whatever the entity's state.
            return false;
        }

        @Override
        public ResourceLocation m_5478_(VaultDecoyEntity decoy) {
            // Fallback order: the entity's own skin location, then a skin the updater resolves
            // from the game profile, then the default skin. orElseGet keeps the updater from
            // running while a skin location is present.
            return decoy.getSkinLocation()
                    .orElseGet(() -> decoy.getGameProfile()
                            .map(gameProfile -> this.playerSkinUpdater.updatePlayerSkin(decoy, gameProfile))
                            .orElse(DefaultPlayerSkin.m_118626_()));
        }
    }

    public static class DecoyModel extends PlayerModel<VaultDecoyEntity> {

        public DecoyModel(EntityRendererProvider.Context context, boolean slim) {
            // slim picks one of two model layers and is also passed on to the parent constructor.
            super(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim);
        }

        @Override
        public void m_6973_(VaultDecoyEntity decoy, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            this.m_8009_(true);
            this.f_102817_ = false;
            this.f_102816_ = HumanoidModel.ArmPose.EMPTY;
            this.f_102815_ = HumanoidModel.ArmPose.EMPTY;
            // Incoming head angles are in degrees and are converted to radians, so 90 becomes
            // about 1.571.
            this.f_102808_.f_104204_ = netHeadYaw * (float) (Math.PI / 180.0);
            this.f_102808_.f_104203_ = headPitch * (float) (Math.PI / 180.0);
            this.f_102809_.m_104315_(this.f_102808_);
            this.f_102810_.f_104203_ = 0.0F;
            this.f_102810_.f_104204_ = 0.0F;
            this.f_102810_.f_104205_ = 0.0F;
            this.f_102811_.f_104203_ = 0.0F;
            this.f_102811_.f_104204_ = 0.0F;
            this.f_102811_.f_104205_ = (float) (Math.PI / 2);
            this.f_102812_.f_104203_ = 0.0F;
            this.f_102812_.f_104204_ = 0.0F;
            this.f_102812_.f_104205_ = (float) -(Math.PI / 2);
            this.f_102813_.f_104203_ = 0.0F;
            this.f_102813_.f_104204_ = 0.0F;
            this.f_102813_.f_104205_ = 0.0F;
            this.f_102814_.f_104203_ = 0.0F;
            this.f_102814_.f_104204_ = 0.0F;
            this.f_102814_.f_104205_ = 0.0F;
            // These copies run only after all base parts are set, so each one picks up this
            // frame's values and not the previous frame's.
            this.f_103378_.m_104315_(this.f_102810_);
            this.f_103375_.m_104315_(this.f_102811_);
            this.f_103374_.m_104315_(this.f_102812_);
            this.f_103377_.m_104315_(this.f_102813_);
            this.f_103376_.m_104315_(this.f_102814_);
        }
    }
}
