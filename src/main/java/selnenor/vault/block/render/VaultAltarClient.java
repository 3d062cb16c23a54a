/*
 * Plays the altar's client-side particle and sound effects from the tile entity's
 * VaultAltarDisplayState, and formats the altar's text readouts. Each tick first refreshes the
 * reroll-aim target from the local player's crosshair and held item. It then asks the display
 * state, by game time, whether a pillar burst, the ready moment or the crafted moment is due, and
 * plays each effect when it is. While the altar is infusing, a pulse is emitted every
 * INFUSION_PULSE_TICKS ticks. The hint and item-cycling helpers depend only on their arguments.
 */
package selnenor.vault.block.render;

import selnenor.vault.altar.AltarInfusionRecipe;
import selnenor.vault.altar.RequiredItems;
import selnenor.vault.block.VaultAltarBlock;
import selnenor.vault.block.entity.VaultAltarDisplayState;
import selnenor.vault.block.entity.VaultAltarTileEntity;
import selnenor.vault.client.gui.helper.UIHelper;
import selnenor.vault.client.particles.GreedDripParticle;
import selnenor.vault.init.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side effects and readouts for the altar: the particle moments driven by
 * {@link VaultAltarDisplayState}, plus small formatting helpers for the altar's text.
 */
@OnlyIn(Dist.CLIENT)
public final class VaultAltarClient {

    /** Sparkle colours for the altar's particle effects, white through soft lavender. */
    public static final int[] ALTAR_COLORS = {
            0xFFFFFF,   // white
            0xF1ECFF,
            0xD9CCFF,
            0xB9A5FF,
    };

    // ── Timing --------------------------------------------------------------------------------

    /** Game ticks each accepted item is shown for when a slot takes any one of several. */
    public static final int ITEM_CYCLE_TICKS = 30;

    // ── Hints ---------------------------------------------------------------------------------

    private static final Component FEED_HINT = new TranslatableComponent("message.the_vault.vault_altar.hint_feed");
    private static final Component REROLL_HINT = new TranslatableComponent("message.the_vault.vault_altar.hint_reroll");
    private static final Component READY_HINT = new TranslatableComponent("message.the_vault.vault_altar.hint_ready");

    /** Hint telling the player what to give to reroll. */
    public static final Component REROLL_TARGET_HINT =
            new TranslatableComponent("message.the_vault.vault_altar.hint_give_to_reroll");

    /**
     * Marker for "no pillar"; valid pillar indices are 0 to 3, the range tick loops over.
     */
    private static final int NO_PILLAR = -1;

    /** Fade time, in milliseconds, of the reroll aim highlight. */
    private static final int REROLL_AIM_FADE_MS = 150;

    /** Height above the altar block at which a completed pillar bursts. */
    private static final double PILLAR_BURST_HEIGHT = 1.3;

    /** Pixels in a pillar burst, before the particle setting scales them. */
    private static final int PILLAR_BURST_PIXELS = 16;

    /** Outward speed of a pillar burst. */
    private static final double PILLAR_BURST_SPEED = 0.06;

    // ── The recipe completes: a column of pixels rising from the altar's top. ──

    /** Top of the altar, in block-local Y. */
    private static final double ALTAR_TOP = 1.0;

    /** Pixels in the column, before the particle setting scales them. */
    private static final int READY_COLUMN_PIXELS = 36;

    /** Upward speed of the slowest pixel in the column. */
    private static final double READY_COLUMN_SLOWEST = 0.18;

    /** Upward speed of the fastest pixel in the column. */
    private static final double READY_COLUMN_FASTEST = 0.34;

    /** Horizontal scatter of the column's pixels. */
    private static final double READY_COLUMN_SPREAD = 0.06;

    /** Drag applied to the column's pixels. */
    private static final double READY_COLUMN_DRAG = 0.9;

    /** How far above the altar's top the column starts. */
    private static final double READY_COLUMN_START_LIFT = 0.05;

    /** Base lifetime, in ticks, of a column pixel. */
    private static final int READY_COLUMN_LIFETIME = 18;

    /** Pixels in the ground puff at the column's foot. */
    private static final int READY_PUFF_PIXELS = 24;

    /** Radius of the ground puff. */
    private static final double READY_PUFF_RADIUS = 1.1;

    // ── Infusing: a ring gathers and motes rise while the altar works. ──

    /** Ticks between infusion pulses. */
    private static final int INFUSION_PULSE_TICKS = 3;

    /** Ring pixels at the start of infusion. */
    private static final int INFUSION_RING_FEWEST_PIXELS = 6;

    /** Ring pixels at the end of infusion. */
    private static final int INFUSION_RING_MOST_PIXELS = 18;

    /** Radius the gathering ring starts from. */
    private static final double INFUSION_RING_RADIUS = 1.4;

    /** Height above the altar block at which a mote rises. */
    private static final double INFUSION_MOTE_HEIGHT = 1.4;

    // ── Crafted: the recipe pays out. ──

    /** Height above the altar block of the crafted burst. */
    private static final double CRAFTED_HEIGHT = 1.95;

    /** Pixels in the crafted burst. */
    private static final int CRAFTED_BURST_PIXELS = 40;

    /** Outward speed of the crafted burst. */
    private static final double CRAFTED_BURST_SPEED = 0.12;

    /** Pixels in the crafted sparkle. */
    private static final int CRAFTED_SPARKLE_PIXELS = 18;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private VaultAltarClient() {
    }

    /** Advance the altar's particle effects by one tick, off the server-synced state. */
    public static void tick(Level level, BlockPos pos, VaultAltarTileEntity altar) {
        // A server-side call returns before the display state is touched, so the due flags are
        // read only where effects can play.
        if (!(level instanceof ClientLevel clientLevel)) {
            return; // only the client animates
        }
        VaultAltarDisplayState display = altar.getDisplayState();
        // Called every tick, passing NO_PILLAR when no valid pillar is aimed at, so the highlight
        // is updated even when nothing is targeted.
        display.tickRerollAim(rerollTarget(altar), REROLL_AIM_FADE_MS);
        long now = clientLevel.m_46467_();
        // the altar has four pillars
        for (int slot = 0; slot < 4; slot++) {
            // Each pillar is checked on its own, so several requirements finishing in the same
            // tick each get their own burst.
            if (display.takePillarBurstDue(slot, now)) {
                pillarDone(clientLevel, pos, slot);
            }
        }
        if (display.takeReadyMomentDue(now)) {
            recipeComplete(clientLevel, pos);
        }
        // With a period of 3, pulses fall on game times 0, 3, 6 and so on; progress is sampled
        // with a partial tick of 0.
        if (display.isInfusing() && now % INFUSION_PULSE_TICKS == 0) {
            infusionPulse(clientLevel, pos, display.infusionProgress(now, 0.0F));
        }
        if (display.takeCraftedMoment()) {
            crafted(clientLevel, pos);
        }
    }

    /**
     * {@code +{capacityGain} Capacity  +{formatShortTimeString(timeGainSeconds * 20)} Time}, the
     * exotic-recipe readout.
     */
    public static String exoticEffectText(int capacityGain, int timeGainSeconds) {
        // Seconds times 20 gives ticks, multiplied as a long: 90 seconds becomes 1800 ticks.
        return "+" + capacityGain + " Capacity  +" + UIHelper.formatShortTimeString(timeGainSeconds * 20L) + " Time";
    }

    /**
     * The item a slot shows at {@code gameTime}: its accepted items in turn, each for
     * {@link #ITEM_CYCLE_TICKS} ticks.
     */
    public static ItemStack shownItem(RequiredItems line, long gameTime) {
        List<ItemStack> stacks = line.getItems();
        // gameTime / 30 counts elapsed 30-tick windows, and floorMod keeps the index in range even
        // for negative times: with 3 items, time 100 gives window 3, index 0. An empty item list
        // makes floorMod throw ArithmeticException.
        return stacks.get(Math.floorMod(gameTime / ITEM_CYCLE_TICKS, stacks.size()));
    }

    /**
     * The hint the altar offers: READY once complete; for the owner while accepting, REROLL when an
     * Echoed Ender is held in the main hand and FEED otherwise; empty in all other cases.
     */
    public static Optional<Component> baseHint(VaultAltarTileEntity altar, LocalPlayer player) {
        VaultAltarTileEntity.AltarState state = altar.getAltarState();
        // Checked before the owner test, so every player sees the READY hint.
        if (state == VaultAltarTileEntity.AltarState.COMPLETE) {
            return Optional.of(READY_HINT);
        }
        // Any other state, or a player who is not the owner, gets no hint.
        if (state != VaultAltarTileEntity.AltarState.ACCEPTING
                || !player.m_142081_().equals(altar.getOwner())) {
            return Optional.empty();
        }
        ItemStack held = player.m_21205_();
        return Optional.of(held.m_150930_(ModItems.ECHOED_ENDER) ? REROLL_HINT : FEED_HINT);
    }

    /**
     * The pillar the owner is aiming an Echoed Ender at while the altar accepts, or
     * {@link #NO_PILLAR} if there is none or its requirement is already complete.
     */
    private static int rerollTarget(VaultAltarTileEntity altar) {
        // The client player is null until a world is joined.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null
                || altar.getAltarState() != VaultAltarTileEntity.AltarState.ACCEPTING
                || !player.m_142081_().equals(altar.getOwner())) {
            return NO_PILLAR;
        }
        // Only an Echoed Ender in the main hand aims a reroll, matching the test in baseHint.
        if (!player.m_21205_().m_150930_(ModItems.ECHOED_ENDER)) {
            return NO_PILLAR;
        }
        AltarInfusionRecipe recipe = altar.getRecipe();
        int slot = aimedPillar(altar);
        // Recipes with fewer than four requirements have pillars with no matching entry; this
        // guard keeps the get below in bounds.
        if (recipe == null || slot == NO_PILLAR || slot >= recipe.getRequiredItems().size()) {
            return NO_PILLAR;
        }
        // A requirement that is already complete cannot be the reroll target.
        return recipe.getRequiredItems().get(slot).isComplete() ? NO_PILLAR : slot;
    }

    /** The altar pillar the client's crosshair rests on, or {@link #NO_PILLAR}. */
    private static int aimedPillar(VaultAltarTileEntity altar) {
        HitResult looking = Minecraft.m_91087_().f_91077_;
        // The type check also rejects block results that are not BLOCK hits.
        if (looking instanceof BlockHitResult block && looking.m_6662_() == HitResult.Type.BLOCK) {
            // Aiming at any other block counts as no pillar.
            if (!block.m_82425_().equals(altar.m_58899_())) {
                return NO_PILLAR;
            }
            // Subtracting the block origin leaves the hit point's position inside the block: a hit
            // at x 10.25 on block x 10 gives 0.25.
            double localX = block.m_82450_().f_82479_ - altar.m_58899_().m_123341_();
            double localZ = block.m_82450_().f_82481_ - altar.m_58899_().m_123343_();
            return VaultAltarBlock.pillarIndexAt(localX, localZ);
        }
        return NO_PILLAR;
    }

    /** A requirement completes: a burst and a chime over its own pillar. */
    private static void pillarDone(ClientLevel level, BlockPos pos, int slot) {
        // Each pillar's centre offsets come from VaultAltarBlock, so the burst sits over the
        // pillar whose requirement finished.
        double x = pos.m_123341_() + VaultAltarBlock.pillarCentreX(slot);
        double y = pos.m_123342_() + PILLAR_BURST_HEIGHT;
        double z = pos.m_123343_() + VaultAltarBlock.pillarCentreZ(slot);
        // The pixel count is scaled down by the client's particle setting before spawning.
        GreedDripParticle.spawnBurst(level, x, y, z,
                GreedDripParticle.scaleForParticleSetting(PILLAR_BURST_PIXELS), PILLAR_BURST_SPEED, ALTAR_COLORS);
        level.m_7785_(x, y, z, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.8F, 1.3F, false);
    }

    /** The recipe completes: a rising column of pixels, a ground puff and a sound at the altar's top. */
    private static void recipeComplete(ClientLevel level, BlockPos pos) {
        // Horizontal centre of the altar block; the column rises from its top face.
        double cx = pos.m_123341_() + 0.5;
        double baseY = pos.m_123342_() + ALTAR_TOP;
        double cz = pos.m_123343_() + 0.5;

        // n may be reduced by the particle setting, and the loop simply spawns fewer pixels.
        int n = GreedDripParticle.scaleForParticleSetting(READY_COLUMN_PIXELS);
        for (int i = 0; i < n; i++) {
            // share of the way through the column, 0..1, picks the upward speed between slowest and fastest
            double t = (double) i / Math.max(1, n - 1);
            // Math.max above keeps n = 1 from dividing by zero (t = 0, speed 0.18). With n = 36,
            // pixel 0 rises at 0.18, pixel 35 at 0.34, and pixel 17 at about 0.258.
            double upward = READY_COLUMN_SLOWEST + (READY_COLUMN_FASTEST - READY_COLUMN_SLOWEST) * t;
            // Horizontal drift on each axis lies in [-0.03, 0.03).
            double dx = (level.f_46441_.nextDouble() - 0.5) * READY_COLUMN_SPREAD;
            double dz = (level.f_46441_.nextDouble() - 0.5) * READY_COLUMN_SPREAD;
            // nextInt(6) yields 0 to 5, so each pixel lives 18 to 23 ticks and starts 0.05 above
            // the altar's top.
            GreedDripParticle.spawnPixel(level, cx, baseY + READY_COLUMN_START_LIFT, cz,
                    dx, upward, dz, 0.0, READY_COLUMN_DRAG,
                    READY_COLUMN_LIFETIME + level.f_46441_.nextInt(6), ALTAR_COLORS);
        }

        // The puff sits at the top face itself, under the column's start.
        GreedDripParticle.spawnGroundPuff(level, cx, baseY, cz,
                GreedDripParticle.scaleForParticleSetting(READY_PUFF_PIXELS), READY_PUFF_RADIUS, ALTAR_COLORS);

        level.m_7785_(cx, baseY, cz, SoundEvents.f_11739_, SoundSource.BLOCKS, 0.9F, 1.4F, false);
    }

    /** One infusion pulse: a gathering ring that grows with progress, and a rising mote. */
    private static void infusionPulse(ClientLevel level, BlockPos pos, float progress) {
        double cx = pos.m_123341_() + 0.5;
        double cz = pos.m_123343_() + 0.5;
        // Ring size grows with progress: 0 gives 6 pixels, 0.5 gives 12, 1 gives 18, rounded to
        // the nearest whole pixel before the particle setting scales it.
        int pixels = Math.round(INFUSION_RING_FEWEST_PIXELS
                + (INFUSION_RING_MOST_PIXELS - INFUSION_RING_FEWEST_PIXELS) * progress);
        // The ring forms at the altar's top with a starting radius of 1.4.
        GreedDripParticle.spawnGatheringRing(level, cx, pos.m_123342_() + ALTAR_TOP,
                cz, GreedDripParticle.scaleForParticleSetting(pixels), INFUSION_RING_RADIUS, ALTAR_COLORS);
        GreedDripParticle.spawnRisingMote(level, cx, pos.m_123342_() + INFUSION_MOTE_HEIGHT, cz, ALTAR_COLORS);
    }

    /** The craft completes: a burst and a sparkle above the altar. */
    private static void crafted(ClientLevel level, BlockPos pos) {
        // The burst and the sparkle share one point, centred on the block and 1.95 above its base.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + CRAFTED_HEIGHT;
        double z = pos.m_123343_() + 0.5;
        GreedDripParticle.spawnBurst(level, x, y, z, GreedDripParticle.scaleForParticleSetting(CRAFTED_BURST_PIXELS),
                CRAFTED_BURST_SPEED, ALTAR_COLORS);
        GreedDripParticle.spawnSparkle(level, x, y, z,
                GreedDripParticle.scaleForParticleSetting(CRAFTED_SPARKLE_PIXELS), ALTAR_COLORS);
    }
}
