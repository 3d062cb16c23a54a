package selnenor.vault.client.render.charm;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix3f;
import com.mojang.math.Matrix4f;
import com.mojang.math.Quaternion;
import com.mojang.math.Vector3f;

import selnenor.vault.VaultMod;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.client.particles.GreedPixelBaseParticle;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.vault.influence.VaultGod;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.data.VaultGearData;
import selnenor.vault.init.ModRenderTypes;
import selnenor.vault.item.gear.GreedyCharmItem;
import selnenor.vault.item.gear.VaultCharmItem;

import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The worn-charm float: one worn charm hovering above its wearer's main-hand shoulder, drawn as a
 * camera-facing sprite and shedding pixel particles.
 *
 * Position follows an eased lag toward the anchor: the float covers a share of the remaining
 * distance per tick, and jumps straight to the anchor when it falls too far behind.
 *
 * One instance per wearer; everything ticks client-side from the wearer's live state.
 */
@OnlyIn(Dist.CLIENT)
final class WornCharmFloat {
    /** Sideways distance from the wearer toward the main-hand side, in blocks. */
    private static final double SIDE_OFFSET = 0.62;
    /** Height of the anchor above the top of the wearer's bounding box. */
    private static final double HEIGHT_ABOVE_HEAD = 0.27;
    /** How far behind the wearer the orbit is centred. */
    private static final double BACK_OFFSET = 0.2;
    /** Radius of the slow orbit around the anchor. */
    private static final double ORBIT_RADIUS = 0.155;
    /**
     * 144 ticks is 7.2 seconds per orbit at 20 ticks per second.
     */
    private static final int ORBIT_PERIOD_TICKS = 144;
    /** Peak vertical bob. */
    private static final double BOB_HEIGHT = 0.05;
    /**
     * 2.6 seconds per bob.
     */
    private static final int BOB_PERIOD_TICKS = 52;
    /** Share of the remaining distance to the anchor covered each tick. */
    private static final double FOLLOW_SHARE_PER_TICK = 0.3;

    /** Past this distance the float jumps to its anchor instead of lagging: teleports, respawns. */
    private static final double TELEPORT_DISTANCE = 4.0;

    /** Edge length of the sprite quad, in blocks. */
    private static final float SPRITE_SIZE = 0.25F;

    /** The hover sway's peak tilt, in degrees. */
    private static final float SWAY_DEGREES = 6F;
    /**
     * 3.5 seconds per sway cycle.
     */
    private static final int SWAY_PERIOD_TICKS = 70;

    /** Pixel rate of a god charm by rarity; unlisted rarities fall back to the common rate. */
    private static final Map<VaultGearRarity, Float> GOD_PIXELS_PER_SECOND = Map.of(
            VaultGearRarity.COMMON, 2F,
            VaultGearRarity.RARE, 3F,
            VaultGearRarity.EPIC, 6F,
            VaultGearRarity.OMEGA, 8F
    );
    /**
     * A god pixel's nominal life; lifetimeAround varies it to 14..22 ticks.
     */
    private static final int GOD_PIXEL_LIFETIME_TICKS = 18;
    private static final double GOD_PIXEL_FALL_PER_TICK = 0.005;
    private static final double GOD_PIXEL_DRAG = 0.9;
    /** Share of the float's own motion a god pixel starts with. */
    private static final double GOD_PIXEL_INHERIT = 0.15;
    /**
     * A god's three pixel colors: its own, 45% toward white, and scaled to 72% brightness.
     */
    private static final float GOD_PIXEL_TOWARD_WHITE = 0.45F;
    private static final double GOD_PIXEL_DARKER = 0.72;

    /**
     * Horizontal spawn scatter is ±0.09 blocks, and vertical scatter is 60% of that, ±0.054.
     */
    private static final double PIXEL_SPREAD = 0.09;
    private static final double PIXEL_SPREAD_HEIGHT_SHARE = 0.6;
    private static final float LIFETIME_SPREAD = 0.2F;

    private static final float GREEDY_MOTES_PER_SECOND = 5F;
    private static final double GREEDY_MOTE_RISE_SPEED = 0.012;
    private static final double GREEDY_MOTE_DRIFT_SPEED = 0.006;
    private static final int GREEDY_MOTE_LIFETIME_TICKS = 22;
    private static final int GREEDY_SPARKLE_EVERY_TICKS = 60;
    private static final int GREEDY_SPARKLE_PIXELS = 4;
    private static final double GREEDY_SPARKLE_SPEED = 0.03;
    private static final double GREEDY_SPARKLE_DRAG = 0.82;
    private static final int GREEDY_SPARKLE_MIN_LIFETIME_TICKS = 8;
    private static final int GREEDY_SPARKLE_LIFETIME_SPREAD_TICKS = 6;
    /**
     * With four sparkle pixels, a third rounds to 1, so the floor is one pixel.
     */
    private static final float MIN_SPARKLE_SHARE = 1F / 3F;
    private static final float TICKS_PER_SECOND = 20F;

    /** Which look this charm shows, resolved once from its item. */
    private record Look(ResourceLocation sprite, boolean greedy, float pixelsPerSecond, int[] pixelColors) {}

    /**
     * Null until the first successful tick; render draws nothing until then.
     */
    private Vec3 position;
    private Vec3 previousPosition;
    private int age;
    /**
     * Fractional carry between ticks, always in [0, 1) after emitPixels.
     */
    private float pixelsOwed;
    private int ticksSinceSparkle;

    /**
     * Compared by reference, so the look is resolved again only when a different stack instance
     * arrives.
     */
    @Nullable
    private ItemStack lookOf;

    @Nullable
    private Look look;

    /**
     * Moves the float toward its anchor beside the wearer, snapping there when it is too far off,
     * then emits this tick's pixels if asked to. Called from the client tick; returns false when
     * the charm has no look.
     */
    boolean tick(Player wearer, ItemStack charm, ClientLevel level, boolean emitsPixels, Random random) {
        if (charm != this.lookOf) {
            this.lookOf = charm;
            this.look = WornCharmFloat.lookOf(charm).orElse(null);
        }

        if (this.look == null) {
            return false;
        }

        this.age++;
        Vec3 target = targetOf(wearer);
        // Snaps on the first tick and after a jump past 4 blocks.
        if (this.position == null || this.position.m_82554_(target) > TELEPORT_DISTANCE) {
            this.position = target;
        }

        // Set after any snap, so a teleport doesn't interpolate as a streak across the gap.
        this.previousPosition = this.position;
        // Closes 30% of the remaining gap. A 1 block lag drops to 0.7, then 0.49, and never quite
        // reaches zero while the anchor moves.
        this.position = this.position.m_82549_(target.m_82546_(this.position).m_82490_(FOLLOW_SHARE_PER_TICK));

        if (emitsPixels) {
            emitPixels(level, look, random);
        }

        return true;
    }

    /**
     * The look a charm wears: a greedy charm is its own art; anything else is its god's particle
     * sprite with pixels in the god's color, mixed toward white and darkened, at a rate set by the
     * charm's rarity.
     */
    private static Optional<Look> lookOf(ItemStack charm) {
        if (charm.m_41720_() instanceof GreedyCharmItem) {
            return Optional.of(new Look(GreedyCharmItem.SPRITE, true, GREEDY_MOTES_PER_SECOND,
                    GreedPixelBaseParticle.GOLD_COLORS));
        }

        Optional<VaultGod> god = VaultCharmItem.getGod(charm);
        // A charm with no god gets no look, and the float is then dropped by the caller.
        if (god.isEmpty()) {
            return Optional.empty();
        }

        VaultGearRarity rarity = VaultGearData.read(charm).getRarity();
        int godRgb = god.get().getColor();
        int[] pixelColors = new int[]{
                godRgb,
                ColorUtil.mixRgb(godRgb, 0xFFFFFF, GOD_PIXEL_TOWARD_WHITE),
                ColorUtil.scaleRgb(godRgb, GOD_PIXEL_DARKER)
        };
        return Optional.of(new Look(
                VaultMod.id(VaultCharmItem.getParticleLoc(charm)),
                false,
                GOD_PIXELS_PER_SECOND.getOrDefault(rarity, GOD_PIXELS_PER_SECOND.get(VaultGearRarity.COMMON)),
                pixelColors
        ));
    }

    /**
     * The anchor, relative to the wearer's body yaw: above the head, off to the main-hand side and
     * a little behind, circling slowly with a bob on top.
     */
    private Vec3 targetOf(Player wearer) {
        double yaw = Math.toRadians(wearer.f_20883_); // body orientation, not the crosshair yaw.
        // Two perpendicular horizontal unit vectors built from the body yaw. The anchor is offset
        // across and along them.
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);

        // Mirrors the side offset by main arm.
        double side = wearer.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;

        double orbit = age * Math.PI * 2 / ORBIT_PERIOD_TICKS;
        double bob = Math.sin(age * Math.PI * 2 / BOB_PERIOD_TICKS) * BOB_HEIGHT;

        // Example: at orbit angle 0 with side +1, the anchor sits 0.775 blocks across and 0.2
        // behind.
        double acrossReach = side * SIDE_OFFSET + Math.cos(orbit) * ORBIT_RADIUS;
        double alongReach = -BACK_OFFSET + Math.sin(orbit) * ORBIT_RADIUS;

        return new Vec3(
                wearer.m_20185_() + rightX * acrossReach + forwardX * alongReach,
                wearer.m_20186_() + wearer.m_20206_() + HEIGHT_ABOVE_HEAD + bob,
                wearer.m_20189_() + rightZ * acrossReach + forwardZ * alongReach
        );
    }

    /**
     * Spawns this tick's pixels. Greedy floats shed rising gold motes plus a periodic white-gold
     * sparkle; god floats shed pixels that inherit some of the float's motion and fall slowly.
     * Accumulator-driven, so fractional rates come out exact over time.
     */
    private void emitPixels(ClientLevel level, Look look, Random random) {
        // Accumulated so fractional rates come out right. An unscaled greedy rate of 5 per second
        // is 0.25 per tick, one mote every fourth tick.
        float pixelsThisTick = GreedDripParticle.scalePixelsPerSecondForParticleSetting(look.pixelsPerSecond())
                / TICKS_PER_SECOND;
        pixelsOwed += pixelsThisTick;
        int toSpawn = (int) pixelsOwed;
        pixelsOwed -= toSpawn;

        // This tick's step. God pixels take 15% of it, so they trail the float's movement.
        Vec3 motion = position.m_82546_(previousPosition);
        for (int i = 0; i < toSpawn; i++) {
            double x = position.f_82479_ + spread(random, PIXEL_SPREAD);
            double y = position.f_82480_ + spread(random, PIXEL_SPREAD * PIXEL_SPREAD_HEIGHT_SHARE);
            double z = position.f_82481_ + spread(random, PIXEL_SPREAD);

            if (look.greedy()) {
                GreedDripParticle.spawnPixel(level, x, y, z,
                        spread(random, GREEDY_MOTE_DRIFT_SPEED),
                        GREEDY_MOTE_RISE_SPEED,
                        spread(random, GREEDY_MOTE_DRIFT_SPEED),
                        0.0,
                        1.0,
                        lifetimeAround(GREEDY_MOTE_LIFETIME_TICKS, random),
                        GreedPixelBaseParticle.GOLD_COLORS
                );
            } else {
                GreedDripParticle.spawnPixel(level, x, y, z,
                        motion.f_82479_ * GOD_PIXEL_INHERIT,
                        motion.f_82480_ * GOD_PIXEL_INHERIT,
                        motion.f_82481_ * GOD_PIXEL_INHERIT,
                        GOD_PIXEL_FALL_PER_TICK,
                        GOD_PIXEL_DRAG,
                        lifetimeAround(GOD_PIXEL_LIFETIME_TICKS, random),
                        look.pixelColors()
                );
            }
        }

        // Counts only ticks that emit pixels, so the 60-tick (3 second) cadence pauses while
        // emission is off.
        if (look.greedy() && ++ticksSinceSparkle >= GREEDY_SPARKLE_EVERY_TICKS) {
            ticksSinceSparkle = 0;

            // The glitter thins with the particle setting, but never below a third of its full
            // count, and always at least one pixel.
            float share = Math.max(MIN_SPARKLE_SHARE, GreedDripParticle.scalePixelsPerSecondForParticleSetting(1.0F));
            int sparkles = Math.max(1, Math.round(GREEDY_SPARKLE_PIXELS * share));
            for (int i = 0; i < sparkles; i++) {
                GreedDripParticle.spawnPixel(level, position.f_82479_, position.f_82480_, position.f_82481_,
                        spread(random, GREEDY_SPARKLE_SPEED),
                        spread(random, GREEDY_SPARKLE_SPEED),
                        spread(random, GREEDY_SPARKLE_SPEED),
                        0.0,
                        GREEDY_SPARKLE_DRAG,
                        GREEDY_SPARKLE_MIN_LIFETIME_TICKS + random.nextInt(GREEDY_SPARKLE_LIFETIME_SPREAD_TICKS + 1),
                        GreedPixelBaseParticle.WHITE_AND_GOLD_COLORS
                );
            }
        }
    }

    private static double spread(Random random, double amount) {
        // Uniform in [-amount, amount).
        return (random.nextDouble() * 2 - 1) * amount;
    }

    /**
     * A per-pixel lifetime within {@link #LIFETIME_SPREAD} of the nominal one, so identical pixels
     * don't all vanish at once.
     */
    private static int lifetimeAround(int ticks, Random random) {
        // Scales by 0.8..1.2. For example, 22 ticks becomes 18..26 after rounding.
        return Math.round(ticks * (1 - LIFETIME_SPREAD + random.nextFloat() * LIFETIME_SPREAD * 2));
    }

    /**
     * Draws the sprite quad at the interpolated float position, facing the camera with a slight
     * hover sway around the view axis, lit by the packed light at its position.
     */
    void render(PoseStack poseStack, MultiBufferSource buffers, Vec3 entityRenderPosition, float partialTick,
                Quaternion cameraOrientation, ClientLevel level) {
        // Nothing to draw before the first tick sets a position, or when the charm has no look.
        if (this.look == null || this.position == null) {
            return;
        }

        // Blends the last two tick positions, so movement stays smooth between ticks.
        Vec3 at = previousPosition.m_165921_(position, partialTick);

        // Paired with the pop at the end, so the caller's pose is left as it was.
        poseStack.m_85836_();
        // The event's pose is placed at the entity's render position, so the float is offset
        // relative to it.
        poseStack.m_85837_(
                at.f_82479_ - entityRenderPosition.f_82479_,
                at.f_82480_ - entityRenderPosition.f_82480_,
                at.f_82481_ - entityRenderPosition.f_82481_
        );

        // The normal matrix is taken before the billboard rotation, so the up-facing normal stays in
        // world orientation.
        Matrix3f worldNormal = poseStack.m_85850_().m_85864_().m_8183_();

        // The camera orientation turns the quad to face the viewer; sway is applied after it, in
        // the camera-facing frame.
        poseStack.m_85845_(cameraOrientation);
        float swayDegrees = SWAY_DEGREES * Mth.m_14031_((this.age + partialTick) * (float) (Math.PI * 2) / SWAY_PERIOD_TICKS);
        poseStack.m_85845_(Vector3f.f_122227_.m_122240_(swayDegrees));
        Matrix4f pose = poseStack.m_85850_().m_85861_();

        Minecraft McMinecraftMinecraftInstance = Minecraft.m_91087_();
        TextureAtlasSprite sprite = McMinecraftMinecraftInstance.f_91061_.f_107296_.m_118316_(this.look.sprite());
        // Lit from the block the float is in, not the wearer's block.
        int light = LevelRenderer.m_109541_(level, new BlockPos(at));

        VertexConsumer spriteConsumer = buffers.m_6299_(RenderType.m_110458_(ModRenderTypes.PARTICLE_ATLAS));
        // Half-extent 0.125 gives a 0.25-block square.
        putQuad(spriteConsumer, pose, worldNormal, SPRITE_SIZE / 2F,
                sprite.m_118409_(), sprite.m_118411_(), sprite.m_118410_(), sprite.m_118412_(), light);

        poseStack.m_85849_();
    }

    /** A square quad centred on the pose origin, with its U mirrored. */
    private static void putQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f worldNormal, float s,
                                float u0, float v0, float u1, float v1, int light) {
        putVertex(consumer, pose, worldNormal, -s, -s, u1, v1, light);
        putVertex(consumer, pose, worldNormal, -s, s, u1, v0, light);
        putVertex(consumer, pose, worldNormal, s, s, u0, v0, light);
        putVertex(consumer, pose, worldNormal, s, -s, u0, v1, light);
    }

    private static void putVertex(VertexConsumer consumer, Matrix4f pose, Matrix3f worldNormal, float x, float y, float u,
                                  float v, int light) {
        consumer.m_85982_(pose, x, y, 0F)
                .m_85950_(1F, 1F, 1F, 1F)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_) // no overlay tint
                .m_85969_(light)
                .m_85977_(worldNormal, 0F, 1F, 0F) // up-facing normal
                .m_5752_();
    }
}
