/*
 * Draws the damage totem's shot beams on top of the glow layer from TotemGlowRenderer. Each frame
 * it subtracts the tile entity's last shot time from the level's game time, and for the first
 * BEAM_TICKS ticks after a shot draws one thin box toward the bounding-box centre of each target
 * still present, narrowing it to zero width as the shot ages. Sparks at each target and at the
 * effect origin are spawned once per shot, with the shot time stored in the tile entity's render
 * context so later frames of the same shot skip them.
 */
package selnenor.vault.block.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;
import com.mojang.math.Vector4f;

import selnenor.vault.block.TotemMobDamageBlock;
import selnenor.vault.block.entity.TotemMobDamageTileEntity;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModRenderTypes;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class TotemMobDamageRenderer
        extends TotemGlowRenderer<TotemMobDamageTileEntity> {

    /**
     * Beam lifetime in game ticks: a beam shows while the shot's age is 0 to 7, and its width
     * reaches zero at the end of tick 7.
     */
    private static final int BEAM_TICKS = 8;
    /**
     * Half-width of the beam's square cross-section at the moment of the shot, since the box spans
     * -width to +width on both Y and Z.
     */
    private static final float BEAM_WIDTH = 0.07f;
    /**
     * The cast beams are lightened versions of the totem's particle-effect colour.
     * {@code 0} keeps the colour as-is; {@code 1} blows it out to white.
     */
    private static final float BEAM_LIGHTEN = 0.25f;
    private static final int STRUCK_SPARKS = 4;
    private static final int EYE_SPARKS = 6;
    /**
     * Largest offset of a spark from its centre on each axis, so sparks land inside a cube 0.6
     * wide.
     */
    private static final double SPARK_SPREAD = 0.3D;

    public TotemMobDamageRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    @Nonnull
    protected BlockState getGlowBlockState() {
        return ModBlocks.TOTEM_MOB_DAMAGE.m_49966_().m_61124_(TotemMobDamageBlock.TYPE, TotemMobDamageBlock.Type.GLOW);
    }

    @Override
    @ParametersAreNonnullByDefault
    public void m_6922_(TotemMobDamageTileEntity blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        super.m_6922_(blockEntity, partialTick, pose, buffer, light, overlay);

        Level level = blockEntity.m_58904_();

        if (level == null) {
            return;
        }

        // Both values are game-time ticks, so this is the shot's age; it is negative when the
        // stored shot time is ahead of the level clock, and the next check skips that case.
        long ticksSinceShot = level.m_46467_() - blockEntity.getLastShotGameTime();

        if (ticksSinceShot < 0 || ticksSinceShot >= BEAM_TICKS) {
            return;
        }

        // Remaining share of the beam's life, smoothed between ticks with partialTick: at age 2
        // and partialTick 0.5 it is 1 - 2.5/8 = 0.6875, giving a width of about 0.048.
        float normProgress = 1.0F - Math.min(1.0F, (ticksSinceShot + partialTick) / (float) BEAM_TICKS);
        Vector3f particleRgb = TotemMobDamageTileEntity.PARTICLE_EFFECT_COLOR;
        Vector4f color = new Vector4f(lighten(particleRgb.m_122239_()), lighten(particleRgb.m_122260_()), lighten(particleRgb.m_122269_()), 1.0F);
        VertexConsumer buf = buffer.m_6299_(ModRenderTypes.TOTEM_LASER_EFFECT);
        TotemMobDamageTileEntity.RenderContext ctx = (TotemMobDamageTileEntity.RenderContext) blockEntity.getRenderContext();
        // A mismatch with the stored spark time means this frame is the first to render the
        // current shot.
        boolean freshShot = ctx.sparkedShotGameTime != blockEntity.getLastShotGameTime();
        Vec3 eye = blockEntity.getEffectOrigin();
        for (int targetId : blockEntity.getLastShotTargetIds()) {
            // Targets are stored as ids and looked up every frame; an id with no entity in the
            // client level gets neither a beam nor sparks.
            Entity target = level.m_6815_(targetId);

            if (target == null) {
                continue;
            }

            Vec3 hit = target.m_142469_().m_82399_();
            this.renderLaser(eye, hit, BEAM_WIDTH * normProgress, color, buf, pose);

            if (freshShot) {
                sparks(level, blockEntity, hit, STRUCK_SPARKS);
            }
        }

        if (freshShot) {
            sparks(level, blockEntity, eye, EYE_SPARKS);
            // Stamped after the loop, so the target sparks and the origin sparks all come from the
            // same first frame.
            ctx.sparkedShotGameTime = blockEntity.getLastShotGameTime();
        }
    }

    private static float lighten(float channel) {
        // Linear blend toward 1: a channel of 0.2 becomes 0.2 + 0.8 * 0.25 = 0.4, and 1 stays 1.
        return channel + (1.0F - channel) * BEAM_LIGHTEN;
    }

    /** A handful of the totem's fountain particles scattered around a point. */
    private static void sparks(Level level, TotemMobDamageTileEntity blockEntity, Vec3 center, int count) {
        for (int i = 0; i < count; i++) {
            // nextDouble() - 0.5 lies in [-0.5, 0.5), so doubling it and scaling by SPARK_SPREAD
            // keeps each coordinate within 0.3 of the centre.
            double x = center.f_82479_ + (level.f_46441_.nextDouble() - 0.5D) * SPARK_SPREAD * 2.0D;
            double y = center.f_82480_ + (level.f_46441_.nextDouble() - 0.5D) * SPARK_SPREAD * 2.0D;
            double z = center.f_82481_ + (level.f_46441_.nextDouble() - 0.5D) * SPARK_SPREAD * 2.0D;
            level.m_7106_(blockEntity.getFountainParticleOptions(), x, y, z, 0.0D, 0.0D, 0.0D);
        }
    }

    private void renderLaser(Vec3 eye, Vec3 hit, float width, Vector4f color, VertexConsumer buf, PoseStack pose) {
        Vec3 dir = hit.m_82546_(eye);
        float yaw = 0.0F;
        // Pitch is dir's elevation above the horizontal plane, roll is its heading around the
        // vertical axis, and yaw stays 0.
        float pitch = (float) Math.atan2(dir.f_82480_, Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_));
        float roll = (float) Math.atan2(-dir.f_82481_, dir.f_82479_);
        float len = (float) dir.m_82553_();

        pose.m_85836_();
        // The beam starts at the block's centre in block-local space; eye and hit supply only its
        // direction and length.
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        // The box is laid out along local +X, so this rotation is what aims it along dir.
        pose.m_85845_(Quaternion.m_175228_(yaw, roll, pitch));

        this.renderLaser(buf, pose.m_85850_().m_85861_(), width, len, color.m_123601_(), color.m_123615_(), color.m_123616_(), color.m_123617_());

        pose.m_85849_();
    }

    /**
     * Four quads of four vertices each form the long sides of a square tube from x = 0 to boxLen,
     * in the order z = +width, z = -width, y = +width, y = -width; both ends are left open.
     */
    private void renderLaser(VertexConsumer buf, Matrix4f matrix, float width, float boxLen, float r, float g, float b, float a) {
        buf.m_85982_(matrix, boxLen, width, width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, 0, width, width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, 0, -width, width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, boxLen, -width, width).m_85950_(r, g, b, a).m_5752_();

        buf.m_85982_(matrix, boxLen, -width, -width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, 0, -width, -width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, 0, width, -width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, boxLen, width, -width).m_85950_(r, g, b, a).m_5752_();

        buf.m_85982_(matrix, boxLen, width, -width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, 0, width, -width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, 0, width, width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, boxLen, width, width).m_85950_(r, g, b, a).m_5752_();

        buf.m_85982_(matrix, boxLen, -width, width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, 0, -width, width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, 0, -width, -width).m_85950_(r, g, b, a).m_5752_();
        buf.m_85982_(matrix, boxLen, -width, -width).m_85950_(r, g, b, a).m_5752_();
    }
}
