/*
 * Runs client-side air jumps for the local player once per tick. markWorn and
 * markMultiJumpPowerActive, called from outside, set short-lived marks that onClientTick counts
 * down before reading, so a source only counts while it keeps being re-marked. The live marks
 * become a WornJumpSources snapshot. tick then follows jump-key edges and ground-to-air
 * transitions and spends charges through airJump, which sets the player's velocity, reports to the
 * server and plays AirJumpVisuals. Charges and big-jump counts are shared static state, reset by
 * restoreAirJumps when the player touches ground, liquid or a ladder.
 */
package selnenor.vault.client;

import selnenor.vault.core.vault.modifier.modifier.EntityEffectModifier;
import selnenor.vault.gear.trinket.effects.MultiJumpTrinket;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ServerboundAirJumpMessage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side air jumps granted by the worn multi-jump trinkets and the multi-jump power effect.
 * Each jump is reported to the server and played back locally as a puff and a sound.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public final class AirJumpClient {

    /** Big air jumps granted by the Feather trinket. */
    private static final int FEATHER_BIG_AIR_JUMPS = 3;
    /** Big air jumps granted while the multi-jump power effect is active. */
    private static final int MULTI_JUMP_POWER_BIG_AIR_JUMPS = 4;
    /** Air jump charges granted by the Cloudy trinket. */
    private static final int CLOUDY_AIR_JUMP_CHARGES = 8;
    /** Charges one big air jump spends. */
    private static final int BIG_AIR_JUMP_COST = 3;
    /** Share of the jump power a small air jump lifts. */
    private static final double SMALL_AIR_JUMP_SHARE = 0.97;
    /** Lift a big air jump adds on top of the jump power and jump boost. */
    private static final double BIG_AIR_JUMP_EXTRA_LIFT = 0.2;
    /**
     * Forward push of a big air jump, as a share of a ground jump's push; doubled while the
     * Feather and the multi-jump power effect are both active.
     */
    private static final double FULL_PUSH_SHARE = 1.0;
    private static final double FEATHER_AND_POWER_PUSH_SHARE = 2.0;
    /** Ticks in the air after which a small air jump pushes forward as far as a ground jump. */
    private static final double TICKS_BETWEEN_GROUND_JUMPS = 12.0;
    /** Ticks a held jump waits after the last jump before it may jump again. */
    private static final int SHORTEST_TICKS_BETWEEN_HELD_JUMPS = 3;

    /** Ticks a freshly read trinket slot keeps counting as worn — survives one-tick slot dropouts. */
    private static final int WORN_MEMORY_TICKS = 3;

    /**
     * A mark set to WORN_MEMORY_TICKS reads 2 and then 1 at the next two counted ticks and lapses
     * at the third, unless it is refreshed.
     */
    private static int featherWornTicksLeft;
    private static int cloudyWornTicksLeft;
    /** Refreshed while the multi-jump power effect runs; decays like the worn marks. */
    private static int multiJumpPowerActiveTicksLeft;

    /** Air jump charges spent since last landing; a new jump may only start while this is below the limit. */
    private static int airJumpChargesUsed;
    /** Big air jumps taken since last landing. */
    private static int bigAirJumpsTaken;
    /** Whether Jump was held on the previous tick, to tell fresh presses from a held key. */
    private static boolean jumpWasHeld;
    /** Whether the player was in the air on the previous tick — a press while airborne is an air jump, not a takeoff. */
    private static boolean wasAirborne;
    /** Ticks spent in the air since the last jump or takeoff. */
    private static int ticksSinceLastJump;
    /** Whether the current airborne hold started in the air — held Jump only re-jumps a hold that did. */
    private static boolean holdStartedInTheAir;
    /** A press on the ground still waiting for the takeoff it causes. */
    private static boolean groundPressWaitsForTakeoff;
    /** Whether the player was gliding on the previous tick. */
    private static boolean wasGliding;
    /** Last tick's sprint, to catch the moment a run starts. */
    private static boolean wasSprinting;
    /** Whether the current run started while the sprint key was held. */
    private static boolean sprintStartedWithTheKeyHeld;

    private AirJumpClient() {

    }

    /**
     * Marks from any player other than m_91087_().f_91074_ are ignored, so only the local wearer's
     * trinkets count.
     */
    public static void markWorn(Player wearer, MultiJumpTrinket.Kind kind) {
        if (wearer != Minecraft.m_91087_().f_91074_) {
            return;
        }
        switch (kind) {
            case FEATHER -> featherWornTicksLeft = WORN_MEMORY_TICKS;
            case CLOUDY -> cloudyWornTicksLeft = WORN_MEMORY_TICKS;
        }
    }

    /** Marks the multi-jump power effect as active for the local player. */
    public static void markMultiJumpPowerActive(Player wearer) {
        if (wearer == Minecraft.m_91087_().f_91074_) {
            multiJumpPowerActiveTicksLeft = WORN_MEMORY_TICKS;
        }
    }

    /** Gives every air jump back, as on landing. */
    static void restoreAirJumps() {
        airJumpChargesUsed = 0;
        bigAirJumpsTaken = 0;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase runs, so the logic steps once per client tick.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // The tick is skipped when there is no player, no f_91073_, or while m_91104_ is true. The
        // marks do not count down during those ticks.
        if (player == null || mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }

        // The marks count down before they are read, so a source must be re-marked every couple of
        // ticks to stay live.
        countDownTheWornMarks();

        WornJumpSources sources = new WornJumpSources(
                bigAirJumpsWorn(),
                cloudyWornTicksLeft > 0,
                featherWornTicksLeft > 0 && multiJumpPowerActiveTicksLeft > 0
        );
        // With nothing worn, tick is skipped, so edge-tracking fields such as jumpWasHeld and
        // wasAirborne keep their last values until a source returns.
        if (!sources.anyWorn()) {
            return;
        }

        tick(player, sources);
    }

    private static void countDownTheWornMarks() {
        featherWornTicksLeft = Math.max(0, featherWornTicksLeft - 1);
        cloudyWornTicksLeft = Math.max(0, cloudyWornTicksLeft - 1);
        multiJumpPowerActiveTicksLeft = Math.max(0, multiJumpPowerActiveTicksLeft - 1);
    }

    /** The larger of the Feather's and the multi-jump power effect's big air jumps. */
    private static int bigAirJumpsWorn() {
        // The larger count wins rather than the sum: the Feather's 3 with the power's 4 gives 4.
        int boot = featherWornTicksLeft > 0 ? FEATHER_BIG_AIR_JUMPS : 0;
        int boughtMore = multiJumpPowerActiveTicksLeft > 0 ? MULTI_JUMP_POWER_BIG_AIR_JUMPS : 0;
        return Math.max(boot, boughtMore);
    }

    private static void tick(LocalPlayer player, WornJumpSources sources) {
        rememberHowTheSprintStarted(player);

        boolean airborne = LocalPlayerMovement.isFreeInTheAir(player);
        boolean jumpHeld = player.f_108618_.f_108572_;
        boolean jumpStarted = jumpHeld && !jumpWasHeld;
        // Captured before wasAirborne is overwritten. It is what tells an air press apart from a
        // takeoff.
        boolean airborneBeforeThisTick = wasAirborne;
        // A press that opens the glide is not an air jump.
        boolean glideOpenedNow = player.m_21255_() && !wasGliding;
        wasGliding = player.m_21255_();

        jumpWasHeld = jumpHeld;
        wasAirborne = airborne;
        // The counter only grows while the player is airborne on both ticks. Landing or the first
        // airborne tick resets it to 0.
        ticksSinceLastJump = airborne && airborneBeforeThisTick ? ticksSinceLastJump + 1 : 0;
        // A fresh press on the ground arms the takeoff flag, and releasing Jump disarms it, so
        // only a takeoff press that is still held counts.
        if (jumpStarted && !airborneBeforeThisTick) {
            groundPressWaitsForTakeoff = true;
        } else if (!jumpHeld) {
            groundPressWaitsForTakeoff = false;
        }

        if (!airborne) {
            holdStartedInTheAir = false;
            // Charges come back only when LocalPlayerMovement reports ground, liquid or a ladder,
            // not on every non-airborne tick.
            if (LocalPlayerMovement.touchesGroundLiquidOrLadder(player)) {
                restoreAirJumps();
            }
            return;
        }

        // First airborne tick after a ground press that is still held.
        boolean justLeftTheGround =
                groundPressWaitsForTakeoff && jumpHeld && !airborneBeforeThisTick;
        // Cleared on every airborne tick, so justLeftTheGround can only be true on the first one.
        groundPressWaitsForTakeoff = false;

        // Glide openings and wall grips take the press for themselves and end any hold.
        if (glideOpenedNow || WallGripClient.claimsTheJumpKey(player)) {
            holdStartedInTheAir = false;
            return;
        }

        boolean jumpWillBeBig = nextJumpIsBig(player, sources);
        // nextJumpIsBig already checks the charge cost, so this takeoff jump needs no separate
        // charge test.
        if (justLeftTheGround && jumpWillBeBig) {
            // A big air jump follows the takeoff right away, without waiting between jumps.
            holdStartedInTheAir = true;
            airJump(player, true, sources);
            return;
        }

        if (jumpStarted && airborneBeforeThisTick) {
            holdStartedInTheAir = true;
        }
        if (!jumpHeld) {
            holdStartedInTheAir = false;
        }
        boolean attemptHeldJump = sources.holdKeepsJumping() && holdStartedInTheAir && jumpHeld
                // Only once the player is no longer rising.
                && player.m_20184_().f_82480_ <= 0.0
                // And not right after the previous jump.
                && ticksSinceLastJump >= SHORTEST_TICKS_BETWEEN_HELD_JUMPS;
        // A small jump needs one free charge. With the Feather alone there are 9 charges, exactly
        // three big jumps. With Feather plus Cloudy there are 8: two big jumps use 6, then 6 + 3 >
        // 8 turns the rest into two small ones.
        if (airJumpChargesUsed < sources.airJumpCharges()
                && ((jumpStarted && airborneBeforeThisTick) || attemptHeldJump)) {
            airJump(player, jumpWillBeBig, sources);
        }
    }

    /**
     * Whether the next air jump would be big: enough charges left for its cost, and not traded for
     * sprint jumps while the Cloudy trinket is worn.
     */
    private static boolean nextJumpIsBig(LocalPlayer player, WornJumpSources sources) {
        return sources.bigAirJumps() != 0
                && airJumpChargesUsed + BIG_AIR_JUMP_COST <= sources.airJumpCharges()
                && !(sources.cloudyWorn() && wantsSprintJumps(player));
    }

    private static void airJump(LocalPlayer player, boolean bigJump, WornJumpSources sources) {
        Vec3 velocity = player.m_20184_();

        // Build on the same jump power a ground jump gets, and never slow an ongoing rise.
        double jumpPower = ((EntityEffectModifier.ILivingEntityAccessor) player).vaultGetJumpPower();
        // With a jump power of 0.42, a small jump lifts 0.4074, and a big one adds m_182332_() and
        // 0.2 to the power. Math.max keeps any faster upward velocity already present.
        double lift = bigJump
                ? jumpPower + player.m_182332_() + BIG_AIR_JUMP_EXTRA_LIFT
                : jumpPower * SMALL_AIR_JUMP_SHARE;
        player.m_20334_(velocity.f_82479_, Math.max(velocity.f_82480_, lift), velocity.f_82481_);

        // Big jumps push at the full or doubled share. Small ones scale with the time since the
        // last jump.
        pushForwardLikeAGroundJump(player, bigJump ? bigJumpPushShare(sources) : restedShareOfAGroundJump());

        player.m_183634_();
        // The counters update after the push share was read, so bigJumpPushShare saw the count
        // from before this jump.
        airJumpChargesUsed += bigJump ? BIG_AIR_JUMP_COST : 1;
        bigAirJumpsTaken += bigJump ? 1 : 0;
        ticksSinceLastJump = 0;
        // The same INSTANCE is sent for every jump, big or small.
        ModNetwork.sendToServer(ServerboundAirJumpMessage.INSTANCE);
        AirJumpVisuals.play(player.f_19853_, player.m_20182_());
    }

    /** Remembers whether the current run began with the sprint key held. */
    private static void rememberHowTheSprintStarted(LocalPlayer player) {
        boolean sprinting = player.m_20142_();
        // Only the tick a run begins records whether the key was held, and that value stands for
        // the rest of the run.
        if (sprinting && !wasSprinting) {
            sprintStartedWithTheKeyHeld = holdsTheSprintKey();
        }
        wasSprinting = sprinting;
    }

    /**
     * The player wants sprint jumps while holding the sprint key, or while sprinting on a run that
     * did not start with the key held.
     */
    private static boolean wantsSprintJumps(LocalPlayer player) {
        return holdsTheSprintKey()
                || player.m_20142_() && !sprintStartedWithTheKeyHeld;
    }

    /** Whether the sprint key is held down, unless the sprint option rules that out. */
    private static boolean holdsTheSprintKey() {
        Options options = Minecraft.m_91087_().f_91066_;
        return !options.f_92082_ && options.f_92091_.m_90857_();
    }

    /**
     * Doubles the push while the Feather and the multi-jump power effect are both active, for as
     * many big air jumps as the Feather grants.
     */
    private static double bigJumpPushShare(WornJumpSources sources) {
        // bigAirJumpsTaken still excludes the current jump, so with the power's 4 big jumps
        // alongside the Feather, the first three get 2.0 and the fourth gets 1.0.
        boolean featherJumpsLeft = bigAirJumpsTaken < FEATHER_BIG_AIR_JUMPS;
        return sources.featherAndMultiJumpPowerTogether() && featherJumpsLeft
                ? FEATHER_AND_POWER_PUSH_SHARE
                : FULL_PUSH_SHARE;
    }

    private static double restedShareOfAGroundJump() {
        // 6 ticks in the air gives 0.5, 12 or more gives the full 1.0, and 0 gives no push at all.
        return Math.min(1.0, ticksSinceLastJump / TICKS_BETWEEN_GROUND_JUMPS);
    }

    /**
     * Pushes a sprinting player forward along their facing, like the sprint boost of a ground
     * jump, scaled by {@code shareOfTheGroundPush}.
     */
    private static void pushForwardLikeAGroundJump(LocalPlayer player, double shareOfTheGroundPush) {
        // The push is 0.2 times the share, and nothing happens at zero share or when m_20142_ is
        // false. The yaw is turned from degrees to radians before the sine and cosine.
        double kick = 0.2 * shareOfTheGroundPush;
        if (kick <= 0.0 || !player.m_20142_()) {
            return;
        }
        float yaw = player.m_146908_() * 0.017453292F;
        player.m_20256_(player.m_20184_().m_82520_(-Mth.m_14031_(yaw) * kick, 0.0, Mth.m_14089_(yaw) * kick));
    }

    /** Which jump sources are currently worn or active, read once per tick. */
    public record WornJumpSources(int bigAirJumps, boolean cloudyWorn, boolean featherAndMultiJumpPowerTogether) {

        boolean anyWorn() {
            return bigAirJumps > 0 || cloudyWorn;
        }

        /** Charges to spend this airtime: a big air jump costs {@link #BIG_AIR_JUMP_COST}, a small one costs one. */
        int airJumpCharges() {
            // Cloudy gives a flat 8 whatever the big-jump count. Otherwise there are three charges
            // per big jump, so every charge goes to big jumps.
            return cloudyWorn ? CLOUDY_AIR_JUMP_CHARGES : bigAirJumps * BIG_AIR_JUMP_COST;
        }

        /** Whether a held Jump keeps jumping. */
        boolean holdKeepsJumping() {
            return cloudyWorn;
        }
    }
}
