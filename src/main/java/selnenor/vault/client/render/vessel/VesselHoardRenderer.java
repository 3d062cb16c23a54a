package selnenor.vault.client.render.vessel;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Vector3f;

import selnenor.vault.client.render.boss.floor.BossFloorClient;
import selnenor.vault.init.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the Vessel fight's hoard motes (see {@link VesselFightClient}) as spinning coin items at their
 * interpolated positions, with spin and blink derived from the render tick. Motes blink near the end of
 * their life.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class VesselHoardRenderer {

    /** Angular speed of the spin, in radians per second. */
    private static final double SPIN_RADIANS_PER_SECOND = 3.0;

    /** How many ticks before the end of its life a landed mote starts blinking. */
    private static final int BLINK_TICKS = 40;

    /** Blinks per second. */
    private static final double BLINKS_PER_SECOND = 5.0;

    /** Scale of the rendered coin. */
    private static final float COIN_SCALE = 0.9f;

    /** Floor on the computed block light. */
    private static final int MIN_COIN_BLOCK_LIGHT = 12;

    /** Game ticks per second. */
    private static final double TICKS_PER_SECOND = 20.0;

    /** The coin item, created lazily when the first mote is drawn. */
    private static ItemStack coinStack = ItemStack.f_41583_;

    /** Item drawn for reputation motes. */
    private static final ItemStack REPUTATION_STACK = new ItemStack(Items.f_151049_);

    private VesselHoardRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage, so without this check the motes would be drawn several
        // times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Returns before any level or item work when there is nothing to draw.
        if (VesselFightClient.motes().isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        if (coinStack.m_41619_()) {
            coinStack = new ItemStack(ModItems.GREED_COIN);
        }

        float partialTicks = event.getPartialTick();
        double now = BossFloorClient.renderTick(partialTicks);
        // For example, render tick 100 is 5 seconds.
        double nowSeconds = now / TICKS_PER_SECOND;
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        for (VesselFightClient.ClientMote entry : VesselFightClient.motes()) {
            // Blink once the mote has finished its flight and is within BLINK_TICKS of its end
            double age = now - entry.mote.bornTick();
            // Taking the max means a mote never blinks during its flight. With life 200 and flight
            // 30, blinking starts at age 160; with life 50 and flight 30, it starts at age 30.
            int urgentFor = Math.max(entry.mote.flightTicks(), entry.mote.lifeTicks() - BLINK_TICKS);
            // nowSeconds * 10 flips parity every 0.1 s, so the mote is hidden half the time at 5
            // blinks per second. All blinking motes blink in step because they share the same
            // clock.
            if (age > urgentFor && Math.floor(nowSeconds * BLINKS_PER_SECOND * 2) % 2 == 0) {
                continue;
            }

            // Positions are interpolated between the last two ticks so motes move smoothly between
            // ticks.
            double x = Mth.m_14139_(partialTicks, entry.previousX, entry.x);
            double y = Mth.m_14139_(partialTicks, entry.previousY, entry.y);
            double z = Mth.m_14139_(partialTicks, entry.previousZ, entry.z);

            int lightAt = LevelRenderer.m_109541_(level, new BlockPos(x, y, z));
            // The block light is kept at least MIN_COIN_BLOCK_LIGHT while the other light part is
            // left as sampled.
            int coinLight = LightTexture.m_109885_(
                    Math.max(LightTexture.m_109883_(lightAt), MIN_COIN_BLOCK_LIGHT),
                    LightTexture.m_109894_(lightAt));

            poseStack.m_85836_();
            // Positions are made relative to the camera before the spin and scale are applied.
            poseStack.m_85837_(x - camera.f_82479_, y - camera.f_82480_, z - camera.f_82481_);
            // The angle grows by 3 radians each second, plus the mote's own bobPhase so coins
            // don't all spin in step.
            poseStack.m_85845_(Vector3f.f_122225_.m_122270_((float) (nowSeconds * SPIN_RADIANS_PER_SECOND + entry.mote.bobPhase())));
            poseStack.m_85841_(COIN_SCALE, COIN_SCALE, COIN_SCALE);

            minecraft.m_91291_().m_174269_(entry.mote.reputation() ? REPUTATION_STACK : coinStack,
                    ItemTransforms.TransformType.GROUND, coinLight, OverlayTexture.f_118083_,
                    poseStack, buffers, entry.mote.id());
            poseStack.m_85849_();
        }

        buffers.m_109911_();
    }
}
