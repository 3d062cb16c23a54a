/*
 * Draws a translucent copy of the vault spawner block at each registered position, overlaid on the
 * client view of the world. show and hide record level tick timestamps in a shared position-keyed
 * map. The after-particles render stage reads that map each frame to derive alpha and scale from
 * those timestamps, and it removes entries once their pop has finished. Both the entry points and
 * the render hook first compare the current client level with the remembered one, so a world
 * change empties the map before anything else runs.
 */
package selnenor.vault.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import selnenor.vault.block.render.ArtifactProjectorRenderer;
import selnenor.vault.init.ModBlocks;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.EmptyModelData;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spawner ghost overlay: each shown spawner position gets a translucent, breathing copy of the vault
 * spawner block drawn at it. Hiding a ghost plays a short pop (it grows and fades out) before it is removed.
 *
 * Pure client-side rendering - the ghosts do not exist in the world, and they are dropped whenever the
 * client level changes.
 */
@OnlyIn( Dist.CLIENT )
@Mod.EventBusSubscriber( value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE )
public final class SpawnerGhostRenderer {
    /**
     * Alpha breathes between the LOW and HIGH values over a 40-tick period. A new ghost fades in
     * over 4 ticks, and a hidden ghost pops over 6 ticks, growing by up to 30% of its size.
     */
    private static final float ALPHA_LOW = 0.20F;
    private static final float ALPHA_HIGH = 0.40F;
    private static final float BREATH_TICKS = 40F;
    private static final float FADE_IN_TICKS = 4F;
    private static final float POP_TICKS = 6F;
    private static final float POP_GROWTH = 0.3F;
    /** Distance past which ghosts are skipped, so the breathing overlay never lingers when far away. */
    private static final double MAX_DISTANCE = 64D;

    /** Spawner position -> its ghost's show and hide times. */
    private static final Map<BlockPos, Ghost> GHOSTS = new ConcurrentHashMap<>();
    /** The level the ghosts belong to - a world change is detected by identity and clears them. */
    private static ClientLevel ghostLevel;

    /**
     * Holds only timestamps. All animation is recomputed from them every frame, so nothing has to
     * be advanced per tick.
     */
    private static final class Ghost {
        private final long shownAt;
        /**
         * A value of -1 means the ghost is still shown. Any value of zero or above is the tick at
         * which hiding began.
         */
        private long hiddenAt = -1L;

        private Ghost(long shownAt) {
            this.shownAt = shownAt;
        }
    }

    private SpawnerGhostRenderer() {
    }

    /** Shows a ghost for this spawner, replacing any ghost already at that position. */
    public static void show(BlockPos spawner) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        // The map is synced first, so a leftover entry from a previous world can never sit beside
        // the new one.
        syncLevel(level);
        // The key is passed through m_7949_ before it is stored. A fresh Ghost restarts both the
        // fade-in and any pending pop.
        GHOSTS.put(spawner.m_7949_(), new Ghost(level.m_46467_()));
    }

    /** Starts hiding this spawner's ghost (a short pop). No-op if it was never shown or is already hiding. */
    public static void hide(BlockPos spawner) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Ghost ghost = GHOSTS.get(spawner);
        // A second hide is ignored, so the first hide timestamp stays and the pop is never
        // restarted.
        if (level == null || ghost == null || ghost.hiddenAt >= 0L) {
            return;
        }

        ghost.hiddenAt = level.m_46467_();
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // This runs before the null check, so leaving a world (level becomes null) also clears the
        // ghosts.
        syncLevel(level);
        if (level == null || GHOSTS.isEmpty()) {
            return;
        }

        long gameTime = level.m_46467_();
        float partialTick = event.getPartialTick();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        BlockState spawner = ModBlocks.VAULT_SPAWNER.m_49966_();

        // Iterator removal on the ConcurrentHashMap view is allowed while show or hide change
        // entries.
        Iterator<Map.Entry<BlockPos, Ghost>> iterator = GHOSTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Ghost> each = iterator.next();
            BlockPos pos = each.getKey();
            Ghost ghost = each.getValue();

            // For example, hiddenAt 100, game time 103 and partialTick 0.5 give 3.5 / 6 ≈ 0.58. A
            // shown ghost always gets 0.
            float popped = ghost.hiddenAt < 0L ? 0F : (gameTime - ghost.hiddenAt + partialTick) / POP_TICKS;
            // The entry is dropped once the pop is complete, which is about 6 ticks after hide.
            if (popped >= 1F) {
                iterator.remove();
                continue;
            }

            // Squared distances are compared (64² = 4096) to avoid a square root. Ghosts that are
            // too far away are skipped but kept in the map.
            if (camera.m_82557_(Vec3.m_82512_(pos)) > MAX_DISTANCE * MAX_DISTANCE) {
                continue;
            }

            // Continuing the example, popped 0.58 leaves 42% of the breathing alpha.
            float alpha = breathingAlpha(gameTime - ghost.shownAt + partialTick) * (1F - popped);
            // With popped 0.58, easeOut gives 1 − 0.42² ≈ 0.83, so the scale is about 1.25.
            float scale = 1F + POP_GROWTH * easeOut(popped);

            poseStack.m_85836_();
            // The pose moves to the block centre before scaling and back by half a block after, so
            // the ghost grows around its centre rather than its corner.
            poseStack.m_85837_(pos.m_123341_() + 0.5D - camera.f_82479_,
                pos.m_123342_() + 0.5D - camera.f_82480_,
                pos.m_123343_() + 0.5D - camera.f_82481_);
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_85837_(-0.5D, -0.5D, -0.5D);
            // Alpha reaches the block through the TransparentRenderType wrapper. Light is sampled
            // at the real position, so the ghost matches its surroundings.
            minecraft.m_91289_().renderSingleBlock(spawner,
                poseStack,
                new ArtifactProjectorRenderer.TransparentRenderType(buffers, alpha, null),
                LevelRenderer.m_109541_(level, pos),
                OverlayTexture.f_118083_,
                EmptyModelData.INSTANCE);
            poseStack.m_85849_();
        }

        // The buffer source is called once after the loop, covering every ghost drawn this frame.
        buffers.m_109911_();
    }

    /** A sine breath between {@link #ALPHA_LOW} and {@link #ALPHA_HIGH}, faded in over the first few ticks. */
    private static float breathingAlpha(float age) {
        // For example, age 0 gives 0 (invisible), age 2 gives 0.5, and from age 4 onward it gives
        // 1.
        float fadeIn = Mth.m_14036_(age / FADE_IN_TICKS, 0F, 1F);
        // The sine is mapped into 0..1. Age 10 gives a quarter period, so the breath is 1 and
        // alpha is 0.40. Age 30 gives a breath of 0 and alpha 0.20.
        float breath = 0.5F + 0.5F * Mth.m_14031_(age * (2F * (float) Math.PI) / BREATH_TICKS);
        return fadeIn * Mth.m_14179_(breath, ALPHA_LOW, ALPHA_HIGH);
    }

    /**
     * The curve grows quickly and then slows: progress 0 gives 0, 0.5 gives 0.75, and 1 gives 1.
     */
    private static float easeOut(float progress) {
        float inverse = 1F - progress;
        return 1F - inverse * inverse;
    }

    /** Drops all ghosts when the client moves to another world - the positions belong to the old level. */
    private static void syncLevel(ClientLevel level) {
        // Levels are matched by identity, so a reload that builds a new ClientLevel object also
        // clears the ghosts.
        if (level == ghostLevel) {
            return;
        }

        GHOSTS.clear();
        ghostLevel = level;
    }
}
