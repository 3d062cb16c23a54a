/*
 * Draws a falling meteor at a point that it computes itself along the fall path, using MeteorLook
 * to get the fall progress, the floor height below the spawn point and the position for that
 * progress. m_5523_ asks MeteorLook whether the meteor is falling, so visibility and drawing
 * follow the same timeline. The ball itself is drawn through FireballRenderer.renderGlowingBall
 * with a FireballModel baked in the constructor.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.client.particles.MeteorLook;
import selnenor.vault.entity.entity.MeteorStrikeEntity;
import selnenor.vault.entity.model.FireballModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Renderer for the falling-meteor {@link MeteorStrikeEntity}.
 *
 * <p>Draws the glowing fireball of {@link FireballRenderer} while the meteor falls towards its landing spot.</p>
 */
@OnlyIn(Dist.CLIENT)
public class MeteorStrikeRenderer extends EntityRenderer<MeteorStrikeEntity> {

    /**
     * Applied after the offset and the rotations, so the ball grows 2.2 times while the offset
     * keeps its length.
     */
    private static final float METEOR_SCALE = 2.2F;

    /**
     * A full turn about Y every 20 ticks. At age 10 the ball has turned 180 degrees about Y and,
     * with the tumble, 70 degrees about X.
     */
    private static final float SPIN_DEGREES_PER_TICK = 18F;
    /** Degrees per tick around X, so the meteor tumbles as it falls. */
    private static final float TUMBLE_DEGREES_PER_TICK = 7F;

    /**
     * Baked once from FireballModel.MODEL_LOCATION and shared by every meteor this renderer draws.
     */
    private final FireballModel model;

    public MeteorStrikeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new FireballModel(context.m_174023_(FireballModel.MODEL_LOCATION));
    }

    /**
     * The frustum and camera position are ignored, so whether the meteor is drawn depends only on
     * MeteorLook.isFalling.
     */
    @Override
    public boolean m_5523_(MeteorStrikeEntity meteor, Frustum frustum, double camX, double camY, double camZ) {
        return MeteorLook.isFalling(meteor, Minecraft.m_91087_().m_91296_());
    }

    @Override
    public void m_7392_(MeteorStrikeEntity meteor, float entityYaw, float partialTicks, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        float t = MeteorLook.fallProgress(meteor, partialTicks);
        // A t of exactly 1 counts as landed, so the ball is never drawn sitting at the landing
        // point.
        if (t < 0F || t >= 1F) {
            return; // not falling yet, or already landed
        }

        // Finding the landing floor needs a ClientLevel. On any other level type nothing is drawn,
        // and super.m_7392_ is skipped as well.
        if (!(meteor.f_19853_ instanceof ClientLevel clientLevel)) {
            return;
        }

        // The entity's own position serves as the spawn point, and the landing point keeps its X
        // and Z, changing only Y to the floor height.
        var spawn = meteor.m_20182_();
        double landingFloorY = MeteorLook.landingFloorY(clientLevel, spawn);
        Vec3 landing = new Vec3(spawn.f_82479_, landingFloorY, spawn.f_82481_);
        Vec3 pos = MeteorLook.fallingPosition(landing, t);

        float age = meteor.f_19797_ + partialTicks;
        poseStack.m_85836_();
        // The offset is the fall position minus the entity position, so the ball is drawn on the
        // fall path relative to where the entity sits.
        poseStack.m_85837_(pos.f_82479_ - spawn.f_82479_, pos.f_82480_ - spawn.f_82480_, pos.f_82481_ - spawn.f_82481_);
        // Spin around Y and tumble around X as it falls.
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(age * SPIN_DEGREES_PER_TICK));
        poseStack.m_85845_(Vector3f.f_122223_.m_122240_(age * TUMBLE_DEGREES_PER_TICK));
        poseStack.m_85841_(METEOR_SCALE, METEOR_SCALE, METEOR_SCALE);

        FireballRenderer.renderGlowingBall(this.model, poseStack,
                buffer.m_6299_(RenderType.m_110473_(FireballRenderer.FIREBALL)), true, 1F);
        poseStack.m_85849_();

        // Runs after the matching m_85849_, so the base renderer works with the unchanged pose;
        // the early returns above skip it.
        super.m_7392_(meteor, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(MeteorStrikeEntity meteor) {
        return FireballRenderer.FIREBALL;
    }
}
