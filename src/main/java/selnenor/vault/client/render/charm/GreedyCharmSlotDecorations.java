package selnenor.vault.client.render.charm;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Matrix4f;

import selnenor.vault.client.gui.helper.ScreenDrawHelper;
import selnenor.vault.client.particles.GreedPixelBaseParticle;
import selnenor.vault.client.render.drip.DripSlotDecorations;
import selnenor.vault.item.gear.GreedyCharmItem;

import net.minecraft.Util;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Slot decorations for a Greedy charm: a gentle gold breathing glow behind its slot plus small gold
 * motes rising off the charm.
 */
@OnlyIn(Dist.CLIENT)
public final class GreedyCharmSlotDecorations {
    /** Gold tint of the slot glow. */
    private static final int SLOT_GLOW_RGB = 0xFFC530;
    /** Peak alpha of the pulse. */
    private static final float SLOT_GLOW_ALPHA = 0.6F;
    /** One breath cycle, in milliseconds. */
    private static final long SLOT_GLOW_PULSE_PERIOD_MS = 6000L;
    /** How much of the alpha the breath gives and takes: 0.6 .. 1.0 of {@link #SLOT_GLOW_ALPHA}. */
    private static final float SLOT_GLOW_PULSE_DEPTH = 0.4F;
    /**
     * Milliseconds phase-shift between neighboring slots so a charm bar never breathes in lockstep.
     * 977 is prime, so adjacent slots drift out of sync almost immediately.
     */
    private static final int GLOW_PHASE_MS_PER_SEED = 977;

    /** How many motes rise per second. */
    private static final float SLOT_MOTES_PER_SECOND = 1.2F;
    /** The lifetime of a mote, in milliseconds. */
    private static final long SLOT_MOTE_LIFETIME_MS = 1400L;
    /** How far a mote rises over its lifetime, in slot pixels (16-pixel slots). */
    private static final float SLOT_MOTE_RISE_PIXELS = 7.0F;
    /**
     * Spawn times are pushed up to this fraction of the spawn interval off the even grid, so the
     * motes don't arrive in a metronome beat.
     */
    private static final float MOTE_BIRTH_JITTER = 0.8F;

    /**
     * Where the motes emerge, in 16-pixel-slot coordinates: starting near the charm's bottom edge
     * and spread across its lower-middle pixels.
     */
    private static final int MOTE_LOWEST_X = 3;
    private static final int MOTE_X_SPREAD = 10;
    private static final int MOTE_START_Y = 12;

    /**
     * The plane above the item pass where the decorations render, high enough to paint over the
     * item itself like an overlay.
     */
    private static final float DECORATION_Z = 50F;

    /** The slot's native size in item pixels. */
    private static final int ITEM_SIZE = 16;

    private GreedyCharmSlotDecorations() {
    }

    /**
     * Draws only for a Greedy charm stack; any other stack returns before touching render state.
     */
    public static void renderUnder(ItemStack stack, int x, int y, float blitOffset) {
        if (!(stack.m_41720_() instanceof GreedyCharmItem)) {
            return;
        }
        long millis = Util.m_137550_();
        // Per-slot seed: no two slots breathe or erupt in lockstep.
        int seed = x * 31 + y;
        // Lifted above the slot's blit offset so the glow and motes paint over the item drawn
        // there.
        float z = blitOffset + DECORATION_Z;

        // The phase shift is taken modulo the period inside breathe, so any seed works. With seed
        // 0, alpha is 0.6 at 1500 ms and 0.36 at 4500 ms.
        float glowAlpha = SLOT_GLOW_ALPHA * breathe(millis + (long) seed * GLOW_PHASE_MS_PER_SEED);
        DripSlotDecorations.renderGlow(new PoseStack(), x, y, z, ITEM_SIZE, SLOT_GLOW_RGB, glowAlpha);
        renderMotes(x, y, z, seed, millis);

        RenderSystem.m_69482_();
    }

    /**
     * A 0.6..1.0 factor that eases in and out instead of jumping between its two values.
     */
    private static float breathe(long millis) {
        // Reducing millis modulo the period first keeps the float sine argument in [0, 2π), where
        // float precision holds up on a long-running clock.
        float wave = 0.5F + 0.5F * Mth.m_14031_((float) (millis % SLOT_GLOW_PULSE_PERIOD_MS)
                * (float) (Math.PI * 2D) / (float) SLOT_GLOW_PULSE_PERIOD_MS);
        return (1F - SLOT_GLOW_PULSE_DEPTH) + SLOT_GLOW_PULSE_DEPTH * wave;
    }

    /**
     * Draws every mote still alive this frame. Only spawns that can fall inside a mote lifetime are
     * considered.
     */
    private static void renderMotes(int x, int y, float z, int seed, long millis) {
        float motesPerMs = SLOT_MOTES_PER_SECOND / 1000F;
        double moteIntervalMs = 1D / motesPerMs;
        // Interval is 1000 / 1.2 ≈ 833 ms. Jitter only pushes births later, so an index one below
        // the lifetime window can still be alive. A 1400 ms life keeps about two motes up at once.
        long firstSpawn = (long) Math.floor((millis - SLOT_MOTE_LIFETIME_MS) / moteIntervalMs) - 1L;
        // One index past now is included; births still ahead are dropped by the age check.
        long lastSpawn = (long) Math.floor(millis / moteIntervalMs) + 1L;

        // A fresh stack holds the identity matrix, so quads land in plain screen coordinates.
        Matrix4f pose = new PoseStack().m_85850_().m_85861_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_69465_();
        ScreenDrawHelper.draw(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_, buffer -> {
            for (long spawn = firstSpawn; spawn <= lastSpawn; spawn++) {
                // Int arithmetic wraps, so large seeds still give a fixed, repeatable value per
                // spawn index.
                int moteSeed = seed * 7919 + (int) spawn;
                // Example: spawn 3 with a hash of 0.5 is born at (3 + 0.4) × 833 ≈ 2833 ms.
                double bornMs = (spawn + (double) hash(moteSeed) * MOTE_BIRTH_JITTER) * moteIntervalMs;
                float ageMs = (float) (millis - bornMs);
                // Skips motes not born yet or past their 1400 ms life, so the window may
                // over-reach safely.
                if (ageMs < 0F || ageMs >= SLOT_MOTE_LIFETIME_MS) {
                    continue;
                }
                float progress = ageMs / SLOT_MOTE_LIFETIME_MS;
                // Each mote keeps its own column (the hash picks it once per mote) and rises the
                // same course every mote takes.
                int moteX = MOTE_LOWEST_X + (int) (hash(seed * 104729 + (int) spawn * 31) * MOTE_X_SPREAD);
                // Progress 0 starts at row 12, and a full life ends at row 5.
                int moteY = Math.round(MOTE_START_Y - SLOT_MOTE_RISE_PIXELS * progress);
                int rgb = GreedPixelBaseParticle.GOLD_COLORS[(int) (hash(seed * 31 + (int) spawn * 17)
                        * GreedPixelBaseParticle.GOLD_COLORS.length)];
                // Fade in and out along a half sine over the mote's life.
                int alpha = Math.round(Mth.m_14031_((float) Math.PI * progress) * 255F);
                // Alpha goes into the top byte over the 24-bit RGB, giving ARGB.
                ScreenDrawHelper.coloredQuad(buffer, pose, x + moteX, y + moteY, z, 1F, 1F, (alpha << 24) | rgb);
            }
        });
    }

    /**
     * A cheap integer hash mapped to [0, 1), so each mote has stable per-frame randomness without
     * any state to keep track of between frames.
     */
    private static float hash(int seed) {
        // Wrapping multiplications and shifts mix all 32 bits. The result is read as unsigned and
        // divided by 2^32 to scale it below 1.
        int value = (seed ^ 0x9E3779B9) * 0x85EBCA6B;
        value ^= value >>> 13;
        value *= 0xC2B2AE35;
        value ^= value >>> 16;
        return (float) ((value & 0xFFFFFFFFL) / 4294967296D);
    }
}
