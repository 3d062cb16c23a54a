/*
 * Keeps one static pool of short-lived coloured pixels in screen space, shared by every caller.
 * spawn adds a burst of pixels with random positions, velocities and lifetimes inside a rectangle.
 * draw is called every frame: it ages each pixel, removes expired ones, moves the rest under
 * constant gravity and draws them fading out. Because positions are stored in screen space, the
 * pose-based spawn converts its rect first, and draw expects an untranslated pose.
 */
package selnenor.vault.client.render.hud.modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector4f;

import selnenor.vault.client.gui.helper.GuiMotion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Small pixel shards for the bar art: a falling shower off big hits, and a soft rising drift off
 * big heals.
 *
 * <p>{@link #spawn} projects a rect through the pose, {@link #draw} ages, moves and draws every
 * live shard. The pool caps at {@link #MAX_SHARDS} shards.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class HudPixelShards {
    /**
     * Velocities and gravity are in pixels per second (and per second squared); positive y points
     * down the screen, so gravity pulls shards downward.
     */
    private static final float SHARD_GRAVITY = 260.0f;
    private static final float SPARKLE_GRAVITY = 40.0f;
    private static final float SHARD_SPREAD = 80.0f;
    private static final float SPARKLE_SPREAD = 30.0f;
    private static final float SHARD_LIFT_MIN = 35.0f;
    private static final float SHARD_LIFT_RANGE = 70.0f;
    private static final float SPARKLE_LIFT_MIN = 18.0f;
    private static final float SPARKLE_LIFT_RANGE = 30.0f;
    /**
     * Lifetimes are in seconds: hit shards live 0.35-0.7 s, heal sparkles 0.6-1.1 s.
     */
    private static final float SHARD_LIFE_MIN = 0.35f;
    private static final float SHARD_LIFE_RANGE = 0.35f;
    private static final float SPARKLE_LIFE_MIN = 0.6f;
    private static final float SPARKLE_LIFE_RANGE = 0.5f;
    /**
     * A quarter of the pixels are drawn 2x2 instead of 1x1.
     */
    private static final float BIG_PIXEL_CHANCE = 0.25f;
    /**
     * New shards are dropped once the pool holds this many, so a burst can be cut short.
     */
    private static final int MAX_SHARDS = 96;

    /**
     * One static pool shared by every bar; only draw and clear ever remove entries.
     */
    private static final List<Shard> SHARDS = new ArrayList<>();
    private static final Random RANDOM = new Random();

    private HudPixelShards() {
    }

    /**
     * Burst at a rect given in the pose's coordinates. The rect is pushed through the pose, so
     * spawn while the bar art is still translated.
     *
     * @param rising heal drift (soft, upward) instead of the falling hit shower
     */
    public static void spawn(PoseStack poseStack, float x, float y, float width, float height,
            int[] rgbs, int count, boolean rising) {
        // Both corners go through the current pose matrix, so the stored rect is in screen space
        // no matter what translation is active.
        Matrix4f pose = poseStack.m_85850_().m_85861_();
        Vector4f topLeft = new Vector4f(x, y, 0.0f, 1.0f);
        Vector4f bottomRight = new Vector4f(x + width, y + height, 0.0f, 1.0f);
        topLeft.m_123607_(pose);
        bottomRight.m_123607_(pose);
        // Width and height are taken between the transformed corners, so a scaling pose scales the
        // spawn area too.
        spawn(topLeft.m_123601_(), topLeft.m_123615_(),
                bottomRight.m_123601_() - topLeft.m_123601_(), bottomRight.m_123615_() - topLeft.m_123615_(),
                rgbs, count, rising);
    }

    /** Burst over a screen-space rectangle. */
    public static void spawn(float x, float y, float width, float height, int[] rgbs, int count, boolean rising) {
        // Reduced motion spawns nothing, and shards already live keep playing out.
        if (GuiMotion.isOff()) {
            return;
        }
        // The count is capped by the free room in the pool, checked before each add.
        for (int i = 0; i < count && SHARDS.size() < MAX_SHARDS; i++) {
            float spread = rising ? SPARKLE_SPREAD : SHARD_SPREAD;
            float lift = rising
                    ? SPARKLE_LIFT_MIN + RANDOM.nextFloat() * SPARKLE_LIFT_RANGE
                    : SHARD_LIFT_MIN + RANDOM.nextFloat() * SHARD_LIFT_RANGE;
            float life = rising
                    ? SPARKLE_LIFE_MIN + RANDOM.nextFloat() * SPARKLE_LIFE_RANGE
                    : SHARD_LIFE_MIN + RANDOM.nextFloat() * SHARD_LIFE_RANGE;
            // Positions are spread at random over the rect, at least one pixel wide and tall.
            // Horizontal speed is centred on 0 within the spread, the initial vertical speed is
            // upward by `lift`, and colours cycle through `rgbs` by index.
            SHARDS.add(new Shard(
                    x + RANDOM.nextFloat() * Math.max(1.0f, width),
                    y + RANDOM.nextFloat() * Math.max(1.0f, height),
                    (RANDOM.nextFloat() - 0.5f) * spread,
                    -lift,
                    life,
                    rising ? SPARKLE_GRAVITY : SHARD_GRAVITY,
                    rgbs[i % rgbs.length],
                    RANDOM.nextFloat() < BIG_PIXEL_CHANCE ? 2 : 1));
        }
    }

    /** Settle and draw every live shard. Call under a zeroed pose, where coordinates are screen space. */
    public static void draw(PoseStack poseStack, float deltaSeconds) {
        Iterator<Shard> iterator = SHARDS.iterator();
        while (iterator.hasNext()) {
            Shard shard = iterator.next();
            // Ageing happens before the move, so a shard whose life ran out this frame is removed
            // and never drawn again.
            shard.age += deltaSeconds;
            if (shard.age >= shard.life) {
                iterator.remove();
                continue;
            }
            // Velocity is updated before position, so this frame's gravity already affects this
            // frame's move.
            shard.velocityY += shard.gravity * deltaSeconds;
            shard.x += shard.velocityX * deltaSeconds;
            shard.y += shard.velocityY * deltaSeconds;
            // Alpha is 1 - progress squared: it stays bright early and drops fast near the end, so
            // at half life it is 0.75.
            float progress = shard.age / shard.life;
            ModernHud.fill(poseStack, Math.round(shard.x), Math.round(shard.y),
                    shard.size, shard.size, shard.rgb, 1.0f - progress * progress);
        }
    }

    /** Drop every shard. */
    public static void clear() {
        SHARDS.clear();
    }

    /**
     * Mutable per-pixel state: position, vertical velocity and age change every frame, the rest is
     * fixed at spawn.
     */
    private static final class Shard {
        private float x;
        private float y;
        private final float velocityX;
        private float velocityY;
        private final float life;
        private final float gravity;
        private final int rgb;
        private final int size;
        private float age;

        private Shard(float x, float y, float velocityX, float velocityY,
                float life, float gravity, int rgb, int size) {
            this.x = x;
            this.y = y;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.life = life;
            this.gravity = gravity;
            this.rgb = rgb;
            this.size = size;
        }
    }
}
