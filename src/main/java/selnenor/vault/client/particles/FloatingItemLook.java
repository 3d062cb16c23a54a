/*
 * Drives the ambient effect around a floating item: paletteFor and shimmers read the stack, and
 * tick takes their results plus the item's age and spawns one tick's worth of pixels. tick times
 * drips, the floor ring and shimmer bursts off age, rolls per-tick counts for pool pixels, the
 * rising column and motes, and hands the spawning to DelayedPixelParticle and GreedDripParticle. A
 * single static RandomSource, seeded from the nano clock, serves every call.
 */
package selnenor.vault.client.particles;

import selnenor.vault.client.gui.overlay.pickupnotifier.PickupTiers;
import selnenor.vault.client.util.ColorizationHelper;
import selnenor.vault.client.util.color.ColorUtil;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.random.RandomSource;
import selnenor.vault.gear.VaultGearRarity;
import selnenor.vault.gear.data.GearDataCache;
import selnenor.vault.gear.item.VaultGearItem;

import java.awt.Color;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class FloatingItemLook {

    /**
     * White doubles as "no colour": nameRgb discards a white name colour, a white spawnerRgb falls
     * through to the item colour, and itemRgb falls back to white.
     */
    private static final int PLAIN_RGB = 0xFFFFFF;
    private static final int BLACK_RGB = 0x000000;
    private static final float MOTES_PER_SECOND = 5.0f;
    private static final float COLUMN_PIXELS_PER_SECOND = 10.0f;
    private static final double COLUMN_SPREAD = 0.07;
    private static final double COLUMN_RISE_SPEED = 0.055;
    private static final int COLUMN_LIFE_TICKS = 34;
    private static final double MOTE_SPREAD = 0.35;
    private static final double MOTE_LIFT = 0.1;
    private static final int DRIP_EVERY_TICKS = 18;
    private static final double DRIP_START_SPREAD = 0.2;
    private static final double DRIP_GRAVITY = 0.02;
    private static final double DRIP_DRAG = 0.98;
    private static final int DRIP_PIXELS = 1;
    private static final float POOL_PIXELS_PER_SECOND = 4.0f;
    private static final double POOL_RADIUS = 0.32;
    private static final int POOL_LIFE_TICKS = 50;
    private static final float POOL_HOLD = 0.6f;
    private static final int RING_EVERY_TICKS = 40;
    private static final int RING_PIXELS = 14;
    private static final double RING_RADIUS = 0.7;
    /**
     * Bounds, in blocks, on the gap between the item and the floor below it, for the pool and ring
     * to appear.
     */
    private static final double MIN_FLOOR_DROP = 0.05;
    private static final double MAX_FLOOR_DROP = 4.0;
    private static final int SHIMMER_EVERY_TICKS = 22;
    private static final int SHIMMER_PIXELS = 5;
    private static final double SHIMMER_SPEED = 0.05;
    private static final float SHIMMER_BRIGHT_SHARE = 0.45f;

    /**
     * Blend shares for the light and dark ends of a normal palette.
     */
    private static final float LIGHT_SHARE = 0.50f;
    private static final float DARK_SHARE = 0.35f;

    private static final int[] LEGENDARY_COLORS =
            {0xFCBA03, 0xFFF8E0, 0xFFFFFF};

    private static final RandomSource RANDOM = JavaRandom.ofNanoTime();

    private FloatingItemLook() {
    }

    /**
     * Returns a three-colour palette. Legendary gear gets a copy of LEGENDARY_COLORS, leaving the
     * shared array untouched if a caller edits it; unique gear gets its name colour or the UNIQUE
     * rarity colour, a lifted version and white; everything else is built around one base colour.
     */
    public static int[] paletteFor(ItemStack stack, int spawnerRgb) {
        if (stack.m_41720_() instanceof VaultGearItem) {
            GearDataCache cache = GearDataCache.of(stack);
            if (PickupTiers.isLegendary(cache)) {
                return LEGENDARY_COLORS.clone();
            }
            if (isUnique(cache)) {
                // The & 0xFFFFFF drops the alpha byte so colours compare and blend as plain RGB.
                int uniqueRgb = nameRgb(stack).orElse(VaultGearRarity.UNIQUE.getColor().m_131265_() & 0xFFFFFF);
                return new int[]{uniqueRgb, ColorUtil.liftTowardWhite(uniqueRgb, SHIMMER_BRIGHT_SHARE), PLAIN_RGB};
            }
        }
        // Base colour order: name colour, then spawnerRgb unless it is white, then the item's own
        // colour; orElseGet means itemRgb only runs when the first two give nothing.
        int rgb = nameRgb(stack).orElseGet(
                () -> spawnerRgb != PLAIN_RGB ? spawnerRgb : itemRgb(stack));
        // Palette order is light, base, dark: the base lifted toward white by LIGHT_SHARE, the
        // base itself, and the base mixed with black at DARK_SHARE.
        return new int[]{ColorUtil.liftTowardWhite(rgb, LIGHT_SHARE), rgb,
                ColorUtil.mixRgb(rgb, BLACK_RGB, DARK_SHARE)};
    }

    /**
     * True only for vault gear that is legendary or unique, the same two cases that get special
     * palettes in paletteFor.
     */
    public static boolean shimmers(ItemStack stack) {
        if (!(stack.m_41720_() instanceof VaultGearItem)) {
            return false;
        }
        GearDataCache cache = GearDataCache.of(stack);
        return PickupTiers.isLegendary(cache) || isUnique(cache);
    }

    /**
     * age picks the periodic events: a drip falls at ages 0, 18, 36 and so on, and a ring appears
     * at ages 0, 40, 80. quiet keeps drips and the pool but stops the ring, column, motes and
     * shimmer.
     */
    public static void tick(ClientLevel level, double x, double y, double z, int[] colors,
                            boolean shimmers, int age, boolean quiet) {
        if (age % DRIP_EVERY_TICKS == 0) {
            Vec3 dripStart = new Vec3(x + (RANDOM.nextDouble() - 0.5) * DRIP_START_SPREAD, y,
                    z + (RANDOM.nextDouble() - 0.5) * DRIP_START_SPREAD);
            DelayedPixelParticle.fallAndSplat(level, dripStart, 0.0, 0.0, 0.0, DRIP_GRAVITY,
                    DRIP_DRAG, pick(colors), DRIP_PIXELS, RANDOM);
        }
        int poolPixels = GreedDripParticle.rollPixelsThisTick(RANDOM, POOL_PIXELS_PER_SECOND);
        boolean ringThisTick = !quiet && age % RING_EVERY_TICKS == 0;
        if (poolPixels > 0 || ringThisTick) {
            // The floor is looked up only when a pool pixel or ring is due, since nothing else
            // here needs it.
            double floorY = FloorPlacement.floorBelow(level, new Vec3(x, y, z));
            // Only draw the pool and ring when the floor is neither touching nor too far below.
            if (y - floorY > MIN_FLOOR_DROP && y - floorY <= MAX_FLOOR_DROP) {
                // For an item at y 65.0 over a floor at 64.0 the drop is 1.0, inside the bounds; a
                // drop of 0.05 or less, or above 4.0, skips both pool and ring this tick.
                spawnPool(level, x, floorY, z, poolPixels, colors);
                if (ringThisTick) {
                    GreedDripParticle.spawnGatheringRing(level, x, floorY, z,
                            GreedDripParticle.scaleForParticleSetting(RING_PIXELS), RING_RADIUS, colors);
                }
            }
        }
        if (quiet) {
            return;
        }
        for (int pixel = GreedDripParticle.rollPixelsThisTick(RANDOM, COLUMN_PIXELS_PER_SECOND); pixel > 0; pixel--) {
            // Column pixels start within COLUMN_SPREAD of the centre on x and z, at MOTE_LIFT
            // above y, and rise at 0.8 to 1.2 times COLUMN_RISE_SPEED, so from 0.044 to 0.066 per
            // tick.
            GreedDripParticle.spawnPixel(level, x + (RANDOM.nextDouble() * 2.0 - 1.0) * COLUMN_SPREAD,
                    y + MOTE_LIFT,
                    z + (RANDOM.nextDouble() * 2.0 - 1.0) * COLUMN_SPREAD, 0.0,
                    COLUMN_RISE_SPEED * (0.8 + RANDOM.nextDouble() * 0.4), 0.0, 0.0, 1.0,
                    COLUMN_LIFE_TICKS, colors);
        }
        for (int mote = GreedDripParticle.rollPixelsThisTick(RANDOM, MOTES_PER_SECOND); mote > 0; mote--) {
            // Motes spread wider, up to MOTE_SPREAD on x and z, and start anywhere from y to y +
            // MOTE_LIFT.
            GreedDripParticle.spawnRisingMote(level, x + (RANDOM.nextDouble() * 2.0 - 1.0) * MOTE_SPREAD,
                    y + MOTE_LIFT * RANDOM.nextDouble(),
                    z + (RANDOM.nextDouble() * 2.0 - 1.0) * MOTE_SPREAD, colors);
        }
        // Shimmer bursts need both the shimmers flag and an age on a multiple of
        // SHIMMER_EVERY_TICKS.
        if (shimmers && age % SHIMMER_EVERY_TICKS == 0) {
            GreedDripParticle.spawnBurst(level, x, y + MOTE_LIFT, z,
                    GreedDripParticle.scaleForParticleSetting(SHIMMER_PIXELS), SHIMMER_SPEED, colors);
        }
    }

    private static void spawnPool(ClientLevel level, double x, double floorY, double z, int pixels, int[] colors) {
        for (int pixel = pixels; pixel > 0; pixel--) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            // The square root spreads pixels evenly over the disc's area; a plain random distance
            // would crowd them toward the centre.
            double distance = Math.sqrt(RANDOM.nextDouble()) * POOL_RADIUS;
            // Each floor pixel gets a one-colour array drawn from the palette.
            DelayedPixelParticle.layOnFloor(level, x + Math.cos(angle) * distance, floorY,
                    z + Math.sin(angle) * distance, 0.0f, POOL_LIFE_TICKS, POOL_HOLD,
                    new int[]{pick(colors)}, RANDOM);
        }
    }

    private static int pick(int[] colors) {
        // The palette must not be empty, since there is no entry to pick.
        return colors[RANDOM.nextInt(colors.length)];
    }

    private static boolean isUnique(GearDataCache cache) {
        // An item with no known rarity counts as not unique.
        return PickupTiers.rarityOf(cache).filter(rarity -> rarity == VaultGearRarity.UNIQUE).isPresent();
    }

    /**
     * Gives the colour from the display name, or empty. A white styled colour yields empty at once
     * without trying the rarity colour; with no coloured part, COMMON rarity or a rarity style
     * without a colour also yields empty.
     */
    private static Optional<Integer> nameRgb(ItemStack stack) {
        // First coloured, non-blank part of the display name.
        Optional<Integer> styledRgb = stack.m_41786_().m_7451_(
                (style, text) -> {
                    TextColor color = style.m_131135_();
                    return color == null || text.isBlank() ? Optional.empty() :
                            Optional.of(color.m_131265_() & 0xFFFFFF);
                }, Style.f_131099_);
        if (styledRgb.isPresent()) {
            return styledRgb.filter(rgb -> rgb != PLAIN_RGB);
        }
        Rarity rarity = stack.m_41791_();
        TextColor rarityColor = rarity.getStyleModifier().apply(Style.f_131099_).m_131135_();
        return rarity == Rarity.COMMON || rarityColor == null ? Optional.empty() :
                Optional.of(rarityColor.m_131265_() & 0xFFFFFF);
    }

    private static int itemRgb(ItemStack stack) {
        // A missing colour falls back to white, and the mask strips the alpha byte that
        // Color.getRGB sets.
        return ColorizationHelper.getColor(stack).map(Color::getRGB).orElse(PLAIN_RGB) & 0xFFFFFF;
    }
}
