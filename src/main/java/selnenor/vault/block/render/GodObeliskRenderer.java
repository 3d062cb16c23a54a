/*
 * Renders the god obelisk block entity as a geo model enlarged eightfold around the block's
 * centre. While the entity is in the beam-drawing animation state and has a controller position,
 * it also draws a pulsing coloured laser. The laser starts ten blocks above the obelisk's centre
 * and points toward the block above the controller. Its length grows with the entity's beam
 * progress, and its colour comes from the entity's god. A 256-block view distance and an
 * always-true m_5932_ keep the tall model in view from far away.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;
import com.mojang.math.Quaternion;

import selnenor.vault.block.GodObeliskBlock;
import selnenor.vault.block.entity.GodObeliskBlockEntity;
import selnenor.vault.block.model.GodObeliskModel;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.init.ModRenderTypes;
import selnenor.vault.util.AnimationTicks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib3.renderers.geo.GeoBlockRenderer;

public class GodObeliskRenderer extends GeoBlockRenderer<GodObeliskBlockEntity> {
    private static final float SCALE = 8.0F;

    public GodObeliskRenderer(BlockEntityRendererProvider.Context renderManager) {
        super(renderManager, new GodObeliskModel());
    }

    @Override
    public int m_142163_() {
        // The 256-block radius returned here is also the one m_142756_ tests against.
        return 256;
    }

    @Override
    public boolean m_142756_(BlockEntity blockEntity, Vec3 cameraPos) {
        // Compares the block's centre with the camera position, using the 256-block radius as the
        // cut-off.
        return Vec3.m_82512_(blockEntity.m_58899_()).m_82509_(cameraPos, (double)this.m_142163_());
    }

    public boolean m_5932_(BlockEntity blockEntity) {
        return true;
    }

    @Override
    public void render(GodObeliskBlockEntity tile, float partialTicks, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int packedLight) {
        // Draws only for an entity that is not removed and has a level, and only while the block
        // at its position is still an obelisk.
        if (!tile.m_58901_() && tile.m_58904_() != null) {
            if (tile.m_58904_().m_8055_(tile.m_58899_()).m_60734_() instanceof GodObeliskBlock) {
                poseStack.m_85836_();
                // With the scale of 8 applied next, a model spanning 0 to 1 ends up spanning -3.5
                // to 4.5, which is centred on 0.5, the block's centre.
                poseStack.m_85837_(-3.5, 0.0, -3.5);
                poseStack.m_85841_(8.0F, 8.0F, 8.0F);
                
                super.render(tile, partialTicks, poseStack, bufferSource, packedLight);
                
                // The pose is popped before the beam is drawn, because renderBeam works in
                // unscaled block units.
                poseStack.m_85849_();
                
                if (tile.getAnimationState() == GodObeliskBlockEntity.AnimationState.BEAM_DRAWING && 
                    tile.getControllerPos() != null) {
                    this.renderBeam(tile, partialTicks, poseStack, bufferSource);
                }
            }
        }
    }
    
    private void renderBeam(GodObeliskBlockEntity tile, float partialTicks, PoseStack poseStack, 
                           MultiBufferSource bufferSource) {
        BlockPos controllerPos = tile.getControllerPos();
        
        if (controllerPos == null) {
            return;
        }
        
        float beamProgress = tile.getBeamProgress();
        if (beamProgress <= 0.0F) {
            return;
        }
        
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        
        float[] color = this.getGodBeamColor(tile.getGodType());
        
        // The beam runs from ten blocks above the obelisk's centre to the centre of the block
        // directly above the controller.
        Vec3 origin = Vec3.m_82512_(tile.m_58899_()).m_82520_(0.0, 10.0, 0.0);
        Vec3 target = Vec3.m_82512_(controllerPos.m_7494_());
        Vec3 vec = target.m_82546_(origin);
        float fullLength = (float)vec.m_82553_();
        
        // The beam grows with progress: for example, a full length of 20 at progress 0.25 gives a
        // beam 5 blocks long.
        float currentLength = fullLength * beamProgress;
        
        long gameTime = level.m_46467_();
        float BASE_PULSE_FREQ = 0.3F;
        
        float pulse = (float)Math.sin((double)AnimationTicks.of(gameTime, partialTicks) * (double)BASE_PULSE_FREQ);
        // Maps the sine from the range -1..1 onto 0..1, so alpha swings between 0.5 and 1.
        float normalizedPulse = pulse * 0.5F + 0.5F;
        float alpha = 0.5F + 0.5F * normalizedPulse;
        
        float WIDTH_PULSE_BASE = 0.95F;
        float WIDTH_PULSE_RANGE = 0.1F;
        float widthPulse = WIDTH_PULSE_BASE + WIDTH_PULSE_RANGE * normalizedPulse;
        float BASE_BEAM_WIDTH = 0.5F;
        float MAX_BEAM_WIDTH = 1.0F;
        // The width pulse ranges from 0.95 to 1.05, so the width varies between 0.475 and 0.525.
        float width = Math.min(BASE_BEAM_WIDTH * widthPulse, MAX_BEAM_WIDTH);
        
        // Pitch is the elevation of the vector to the target and yaw is its heading in the
        // horizontal plane. Together they turn the local X axis, along which renderLaser lays the
        // beam, toward the target.
        float pitch = (float)Math.atan2(vec.f_82480_, Math.sqrt(vec.f_82479_ * vec.f_82479_ + vec.f_82481_ * vec.f_82481_));
        float yaw = (float)Math.atan2(-vec.f_82481_, vec.f_82479_);
        
        VertexConsumer vertexConsumer = bufferSource.m_6299_(ModRenderTypes.TOTEM_LASER_EFFECT);
        
        poseStack.m_85836_();
        
        // This offset equals the origin above in block-local coordinates: the block's centre at
        // 0.5, plus 10 blocks up in Y.
        poseStack.m_85837_(0.5, 10.5, 0.5);
        poseStack.m_85845_(Quaternion.m_175228_(0.0F, yaw, pitch));
        
        this.renderLaser(vertexConsumer, poseStack.m_85850_().m_85861_(), width, currentLength, 
                        color[0], color[1], color[2], alpha);
        
        poseStack.m_85849_();
    }
    
    /**
     * Gives each of the four gods an RGB triple in the 0..1 range; any other value throws.
     */
    private float[] getGodBeamColor(VaultGod god) {
        float[] fs;
        switch (god) {
            case WENDARR -> fs = new float[]{1.0F, 0.84F, 0.0F};
            case IDONA -> fs = new float[]{1.0F, 0.27F, 0.27F};
            case TENOS -> fs = new float[]{0.33F, 1.0F, 1.0F};
            case VELARA -> fs = new float[]{0.33F, 1.0F, 0.33F};
            default -> throw new IncompatibleClassChangeError();
        }
        return fs;
    }
    
    private void renderLaser(VertexConsumer buf, Matrix4f matrix, float laserWidth, float length, 
                            float r, float g, float b, float a) {
        // Draws four nested boxes to give a layered glow. Their half-widths are 0.25, 0.5, 0.75
        // and 1 times laserWidth, and their alphas are a, 0.8a, 0.6a and 0.4a. So the widest layer
        // is the faintest.
        for(int i = 0; i < 4; ++i) {
            float width = laserWidth * (float)(i + 1) * 0.25F;
            float alpha = a * (1.0F - (float)i * 0.2F);
            
            // Each layer emits 16 vertices, four for each long side face (+Z, -Z, +Y, -Y), running
            // from x=0 to x=length. The two ends of the box are left open.
            buf.m_85982_(matrix, length, width, width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, 0.0F, width, width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, 0.0F, -width, width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, length, -width, width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, length, -width, -width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, 0.0F, -width, -width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, 0.0F, width, -width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, length, width, -width).m_85950_(r, g, b, alpha).m_5752_();
            
            buf.m_85982_(matrix, length, width, -width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, 0.0F, width, -width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, 0.0F, width, width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, length, width, width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, length, -width, width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, 0.0F, -width, width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, 0.0F, -width, -width).m_85950_(r, g, b, alpha).m_5752_();
            buf.m_85982_(matrix, length, -width, -width).m_85950_(r, g, b, alpha).m_5752_();
        }
    }
}
