/*
 * Keeps a client-only momentum bar for the local player and turns it into movement and camera
 * effects. markWorn opens a short worn window. Each client tick at START counts that window down,
 * updates the bar, rewrites one movement speed modifier and adds air control, in that order. It
 * then checks for the top-speed beat, fades the field-of-view punch and passes the bar to
 * MomentumSounds. The field-of-view and jump handlers only read the static state the tick leaves
 * behind. forgetMomentum clears that state whenever no player or world exists.
 */
package selnenor.vault.client.momentum;

import selnenor.vault.client.LocalPlayerMovement;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.FOVModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns the momentum trinket into speed, jump height, air control and field of view for the
 * local player. Momentum is a bar from empty (0) to full (1) that fills while sprinting.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class MomentumClient {

    /**
     * The fixed id lets each tick find, replace or remove the single modifier this class adds.
     */
    private static final UUID SPEED_MODIFIER_ID = UUID.fromString("5b0f3c1e-8a4d-4f6b-9c2e-7d1a6e3f9b84");
    private static final String SPEED_MODIFIER_NAME = "Momentum trinket speed";

        // This many ticks the trinket still works after it's taken off — the tiny wind-down when the trinket slot empties.
        private static final int WORN_MEMORY_TICKS = 3;

        // How long a full run takes the bar from empty to full.
        private static final double TICKS_TO_TOP_SPEED = 80.0;

        // This many ticks after you stop, the bar still holds before it starts to drain.
        private static final int STOP_GRACE_TICKS = 12;

        // Once draining, this many ticks take the bar from full to empty.
        private static final double TICKS_TO_LOSE_ALL_MOMENTUM = 20.0;

        // If a wall stops you, you lose this much of the bar, scaled by how suddenly.
        private static final double MOMENTUM_LOST_PER_SPEED_LOST_ON_COLLISION = 0.5;

        // Below this horizontal speed (blocks per tick), you are not really running, so the bar stands still.
        private static final double SLOWEST_SPEED_THAT_BUILDS = 0.1;

        // Air control added while airborne, per unit of speed bonus.
        private static final double AIR_CONTROL_SHARE = 5;

        // At full momentum, a jump gets this much extra upward speed.
        private static final double JUMP_BOOST_AT_TOP_SPEED = 0.15;

        // At full momentum, the field of view widens by this share.
        private static final double FOV_WIDENING_AT_TOP_SPEED = 0.06;

        // At the top, the screen also pushes out this much more on top, in the beat you arrive.
        private static final double FOV_PUNCH_AT_TOP_SPEED = 0.04;

        // This share of the top-speed push is kept each tick it fades.
        private static final double FOV_PUNCH_KEPT_PER_TICK = 0.7;

        // This far below full, a fresh "top speed" beat goes ready again.
        private static final double TOP_SPEED_REARM_MOMENTUM = 0.6;

    /** Client ticks the trinket still works after it's taken off — a tiny wind-down as the trinket slot empties. */
    private static int wornTicksLeft;

    /** The bar's amount, 0 = empty, 1 = full. */
    private static double momentum;

    /** Client ticks since you last looked like you were running; the bar drains once this grows ({@link #STOP_GRACE_TICKS}). */
    private static int ticksNotBuilding;

    /** True once the current run already hit the top and marked it; re-armed when the bar falls below {@link #TOP_SPEED_REARM_MOMENTUM}. */
    private static boolean topSpeedAnnounced;

    /** The speed bonus applied last tick; used by the field of view and air control. */
    private static double appliedSpeedBonus;

    /** The push of the "hit top speed" beat; starts at {@link #FOV_PUNCH_AT_TOP_SPEED} and fades a little every tick. */
    private static double fovPunch;

    /** Horizontal distance moved the tick before; how sudden a stop (see {@link #loseMomentumOnCollision}) is measured against. */
    private static double distanceMovedTickBefore;

    private MomentumClient() {}

    /**
     * Marks the trinket as worn for a few more ticks, if the player is the local player.
     */
    public static void markWorn(Player player) {
        // Calls for any other player leave the window alone. For a call made before a tick, the
        // next two ticks still see the trinket as worn, and the third, reaching 0, resets the bar.
        if (player == Minecraft.m_91087_().f_91074_) {
            wornTicksLeft = WORN_MEMORY_TICKS;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase runs, so the bar changes once per client tick.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            forgetMomentum();
            return;
        }
        // Nothing builds or drains while the game is paused.
        if (minecraft.m_91104_()) {
            // Returning before the countdown means a pause neither expires the worn window nor
            // resets the bar.
            return;
        }

        if (wornTicksLeft > 0) {
            wornTicksLeft--;
        }

        // The bar is updated before the speed bonus reads it, and air control reads the bonus just
        // written. The punch set by announceTopSpeed is faded in the same tick, so its first
        // visible value is 0.04 × 0.7 = 0.028.
        updateMomentum(player);
        applySpeedBonus(player);
        applyAirControl(player);
        announceTopSpeed(player);
        fovPunch *= FOV_PUNCH_KEPT_PER_TICK;
        MomentumSounds.tick(momentum);
    }

    @SubscribeEvent
    public static void onFieldOfView(FOVModifierEvent event) {
        Player player = event.getEntity();
        if (player != Minecraft.m_91087_().f_91074_) {
            return;
        }
        // There is nothing to change when there is no bonus and the punch has faded below 0.001.
        if (appliedSpeedBonus <= 0 && fovPunch < 0.001) {
            return;
        }

        float walkingSpeed = player.m_150110_().m_35947_();
        // Guards the divisions below against a zero walking speed.
        if (walkingSpeed <= 0) {
            return;
        }

        double speedWithBonus = player.m_21133_(Attributes.f_22279_);
        // MULTIPLY_TOTAL scales the final value by 1 + amount, so dividing by that gives the speed
        // without this class's bonus.
        double speedWithoutBonus = speedWithBonus / (1 + appliedSpeedBonus);

        // Example: walking speed 0.1, bonus 0.3 and a with-bonus speed of 0.13 give 1.15 and 1.0.
        // At full momentum with no punch, ownWidening is 1.06, so wideningChange is 1.0 / 1.15 ×
        // 1.06 − 1 ≈ −0.078.
        double vanillaWideningWithBonus = (speedWithBonus / walkingSpeed + 1) / 2;
        double vanillaWideningWithoutBonus = (speedWithoutBonus / walkingSpeed + 1) / 2;

        double ownWidening = 1 + FOV_WIDENING_AT_TOP_SPEED * momentum + fovPunch;

        // The vanilla widening caused by the bonus is swapped for the trinket's own widening.
        double wideningChange = vanillaWideningWithoutBonus / vanillaWideningWithBonus * ownWidening - 1;
        float fovEffectScale = Minecraft.m_91087_().f_91066_.f_92070_;
        // The change is a share of getFov scaled by fovEffectScale, so a scale of 0 leaves the fov
        // alone; it is added to whatever new fov the event already carries.
        event.setNewfov((float) (event.getNewfov() + fovEffectScale * event.getFov() * wideningChange));
    }

    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        LivingEntity jumper = event.getEntityLiving();
        // A boost needs both the local player and an open worn window.
        if (jumper != Minecraft.m_91087_().f_91074_ || wornTicksLeft <= 0) {
            return;
        }

        // The boost is linear in the bar: momentum 0.5 adds 0.075 to the upward speed, a full bar
        // adds 0.15, and an empty bar changes nothing.
        double jumpBoost = JUMP_BOOST_AT_TOP_SPEED * momentum;
        if (jumpBoost <= 0) {
            return;
        }

        // Added on top of the jump's own upward speed.
        Vec3 motion = jumper.m_20184_();
        jumper.m_20334_(motion.f_82479_, motion.f_82480_ + jumpBoost, motion.f_82481_);
    }

    /** Drop all state when there is no player or world. */
    private static void forgetMomentum() {
        wornTicksLeft = 0;
        momentum = 0;
        ticksNotBuilding = 0;
        topSpeedAnnounced = false;
        appliedSpeedBonus = 0;
        fovPunch = 0;
        distanceMovedTickBefore = 0;
    }

    // ------------------------------------------------------------------------------------------
    // The bar's amount
    // ------------------------------------------------------------------------------------------

    private static void updateMomentum(LocalPlayer player) {
        // Once the window has run out, the bar and the stop counter reset at once instead of
        // draining.
        if (wornTicksLeft <= 0) {
            // The trinket is off, so the bar isn't carried over.
            momentum = 0;
            ticksNotBuilding = 0;
            return;
        }

        // Collision loss runs first, even on a tick that then builds, so a sudden stop and a gain
        // of 0.0125 can land in the same tick.
        loseMomentumOnCollision(player);

        if (isBuildingMomentum(player)) {
            ticksNotBuilding = 0;
            // Each running tick adds 1/80 = 0.0125, so an empty bar fills in 80 ticks, capped at
            // 1.
            momentum = Math.min(1, momentum + 1.0 / TICKS_TO_TOP_SPEED);
            return;
        }

        ticksNotBuilding++;
        // Draining starts on the 13th tick without running and removes 0.05 per tick, so a full
        // bar empties 20 ticks later, floored at 0.
        if (ticksNotBuilding > STOP_GRACE_TICKS) {
            momentum = Math.max(0, momentum - 1.0 / TICKS_TO_LOSE_ALL_MOMENTUM);
        }
    }

    /** The more suddenly your horizontal speed bleeds off against a wall, the more of the bar you lose. */
    private static void loseMomentumOnCollision(LocalPlayer player) {
        double distanceMoved = LocalPlayerMovement.horizontalDistanceMovedLastTick(player);
        // Loss only counts when f_19862_ is set and the previous tick moved, which also keeps the
        // division off zero. A move of 0.2 then 0.05 gives a share of 0.75 and a loss of 0.375;
        // moving faster than before clamps the share to 0.
        if (player.f_19862_ && distanceMovedTickBefore > 0) {
            double speedLostShare = Mth.m_14008_(1 - distanceMoved / distanceMovedTickBefore, 0, 1);
            momentum = Math.max(0, momentum - MOMENTUM_LOST_PER_SPEED_LOST_ON_COLLISION * speedLostShare);
        }
        // Stored on every worn tick so the next comparison uses this tick's distance.
        distanceMovedTickBefore = distanceMoved;
    }

    /**
     * Does the player count as running on foot — moving on foot, sprinting and covering at least
     * {@link #SLOWEST_SPEED_THAT_BUILDS} horizontally per tick.
     */
    private static boolean isBuildingMomentum(LocalPlayer player) {
        if (!LocalPlayerMovement.movesOnFoot(player) || !player.m_20142_()) {
            return false;
        }
        // At exactly 0.1 the bar still builds, since the test is >=.
        return LocalPlayerMovement.horizontalDistanceMovedLastTick(player) >= SLOWEST_SPEED_THAT_BUILDS;
    }

    // ------------------------------------------------------------------------------------------
    // The speed bonus
    // ------------------------------------------------------------------------------------------

    /**
     * Writes the bonus into the player's own movement speed value — momentum times the full bonus
     * — or takes it back off when the bar is empty.
     */
    private static void applySpeedBonus(LocalPlayer player) {
        AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
        if (movementSpeed == null) {
            appliedSpeedBonus = 0;
            return;
        }

        // A full bar gives 0.3, so with MULTIPLY_TOTAL the final speed is at most 1.3 times its
        // value without the modifier; momentum 0.5 gives 0.15.
        double speedBonus = momentum * 0.3;
        AttributeModifier existing = movementSpeed.m_22111_(SPEED_MODIFIER_ID);

        // The modifier is only touched when the amount has changed. The old one is removed first,
        // so at most one modifier with this id is ever present, and an empty bar leaves none.
        if (existing == null || existing.m_22218_() != speedBonus) {
            if (existing != null) {
                movementSpeed.m_22120_(SPEED_MODIFIER_ID);
            }
            if (speedBonus > 0) {
                movementSpeed.m_22118_(new AttributeModifier(SPEED_MODIFIER_ID, SPEED_MODIFIER_NAME, speedBonus,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }

        // Recorded even when zero, so the FOV and air-control code see exactly what was written.
        appliedSpeedBonus = speedBonus;
    }

    /**
     * Adds air control while you are in the air on foot, scaled by the speed bonus.
     */
    private static void applyAirControl(LocalPlayer player) {
        // Skips when there is no bonus, when m_20096_ or m_6147_ reports true, or when the player
        // is not moving on foot.
        if (appliedSpeedBonus <= 0
                || player.m_20096_()
                || player.m_6147_()
                || !LocalPlayerMovement.movesOnFoot(player)) {
            return;
        }

        // A bonus of 0.15 passes 0.75 and a full bar's 0.3 passes 1.5 on every qualifying tick.
        LocalPlayerMovement.addAirControl(player, appliedSpeedBonus * AIR_CONTROL_SHARE);
    }

    // ------------------------------------------------------------------------------------------
    // Flavor
    // ------------------------------------------------------------------------------------------

    private static void announceTopSpeed(LocalPlayer player) {
        // Once the beat is announced, the flag stays set until the bar falls below 0.6. Hovering
        // just under full after a collision or a short stop therefore does not replay the whoosh
        // and punch.
        if (momentum >= 1 && !topSpeedAnnounced) {
            topSpeedAnnounced = true;
            fovPunch = FOV_PUNCH_AT_TOP_SPEED;
            MomentumSounds.playTopSpeedWhoosh(player);
        } else if (momentum < TOP_SPEED_REARM_MOMENTUM) {
            // Dropped clearly below top, so reaching full again announces it again.
            topSpeedAnnounced = false;
        }
    }

}
