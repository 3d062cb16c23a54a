/*
 * Draws a chaos mine whose size, tint and light follow its state: armed mines pulse, while
 * triggered mines blink, swell and use a fixed light. Each frame it lifts the mine to its center,
 * spins it, and tumbles it while airborne. It then draws a TNT block through TimeBombRenderer for
 * chest traps, or the grenade model otherwise.
 */
package selnenor.vault.entity.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.entity.entity.ChaosMineEntity;
import selnenor.vault.entity.model.VaultGrenadeModel;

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
public class ChaosMineRenderer extends EntityRenderer<ChaosMineEntity> {
    private static final ResourceLocation TEXTURE = VaultMod.id("textures/entity/vault_grenade.png");
    /**
     * Applied after scaling, so it is measured in model units rather than blocks.
     */
    private static final float GRENADE_MODEL_PIVOT = 0.2F;
    private static final float MINE_SCALE = 0.42F;
    /**
     * Extra rotation per tick of age, added only while airborne; at age 10 the tumble angle is
     * 380.
     */
    private static final float FLIGHT_TUMBLE_DEGREES_PER_TICK = 38.0F;
    private static final float RESTING_SPIN_DEGREES_PER_TICK = 2.5F;
    private static final float ARMED_PULSE_SPEED = 0.22F;
    private static final float ARMED_PULSE_SIZE = 0.06F;
    private static final float TRIGGERED_BLINK_SPEED = 2.2F;
    private static final float TRIGGERED_SWELL = 1.25F;

    private final VaultGrenadeModel<ChaosMineEntity> model;

    public ChaosMineRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new VaultGrenadeModel<>(context.m_174023_(VaultGrenadeModel.LAYER_LOCATION));
    }

    @Override
    public ResourceLocation m_5478_(ChaosMineEntity mine) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(ChaosMineEntity mine, float yaw, float partialTicks, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        float age = mine.f_19797_ + partialTicks;
        int state = mine.getState();
        boolean airborne = !mine.m_20096_();

        // Base scale and tint.
        float scale = MINE_SCALE;
        float red = 0.7F;
        float green = 0.5F;
        float blue = 0.9F;
        int mineLight = packedLight;

        switch (state) {
            case 1 -> {
                // Gentle heartbeat pulse once armed.
                float pulse = 0.5F + 0.5F * Mth.m_14031_(age * ARMED_PULSE_SPEED + mine.m_142049_());
                scale *= 1F + pulse * ARMED_PULSE_SIZE;
                red = 0.85F + pulse * 0.15F;
                green = 0.6F + pulse * 0.25F;
                blue = 1F;
            }
            case 2 -> {
                // Warning: rapid blink and a swell before detonation.
                boolean on = Mth.m_14031_(age * TRIGGERED_BLINK_SPEED) > 0F;
                scale *= TRIGGERED_SWELL;
                red = on ? 1F : 0.6F;
                green = on ? 0.9F : 0.6F * 0.9F;
                blue = 1F;
                // Full brightness
                mineLight = 15728880;
            }
            default -> {
                // Other states: base scale and tint, plain light.
            }
        }

        poseStack.m_85836_();

        // Lift to the entity's vertical center.
        float modelHeight = mine.m_20206_() / 2.0F;
        poseStack.m_85837_(0, modelHeight, 0);

        // Slow spin always; tumble while in flight.
        float spin = age * 2.5F + mine.m_142049_() * 37F;
        // The spin grows 2.5 per tick of age, offset by 37 per unit of m_142049_().
        poseStack.m_85845_(Vector3f.f_122225_.m_122240_(spin));
        if (airborne) {
            poseStack.m_85845_(Vector3f.f_122223_.m_122240_(age * FLIGHT_TUMBLE_DEGREES_PER_TICK));
        }

        if (mine.isChestTrap()) {
            // Triggered mines always show a lit fuse. Armed mines light it only while their wave
            // term exceeds 0.8, and that term has no m_142049_() offset.
            boolean fuseLit = state == 2
                    || (state == 1 && Mth.m_14031_(age * ARMED_PULSE_SPEED) > 0.8F);
            TimeBombRenderer.renderTnt(poseStack, buffer, mineLight, scale, fuseLit);
            // The pose is popped before the early return to keep push and pop balanced; this
            // branch skips the grenade model and the base renderer call.
            poseStack.m_85849_();
            return;
        }

        // Scaling first puts the offsets below in model units: at scale 0.42, the 0.2 + 1 shift
        // moves the model 0.504 blocks down.
        poseStack.m_85841_(scale, scale, scale);
        // Offset the grenade model by its pivot and one block down.
        poseStack.m_85837_(0, -GRENADE_MODEL_PIVOT, 0);
        poseStack.m_85837_(0, -1, 0);

        VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110473_(TEXTURE));
        this.model.m_7695_(poseStack, vertexConsumer, mineLight, OverlayTexture.f_118083_, red, green, blue, 1.0F);

        poseStack.m_85849_();

        // Runs after the pop, with the caller's pose and the original packedLight.
        super.m_7392_(mine, yaw, partialTicks, poseStack, buffer, packedLight);
    }
}
