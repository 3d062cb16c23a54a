/*
 * Turns pickups made beyond vanilla reach into client-side flight animations that end in a landing
 * sound and pickup notices. launch is the entry point. It first resets per-level and per-tick
 * state, then either lands at once for the VANISH style, or merges the pickup into a flight
 * launched this tick for the same taker and key, or queues a delayed landing when MOST_FLIGHTS
 * particles are already airborne, or else starts a MagnetFlightParticle. Particles call onLanded
 * when they arrive, and onClientTick prunes dead particles and counts down pending landings. All
 * state is static and shared, and it is cleared whenever the client level changes.
 */
package selnenor.vault.client.render.magnet;

import selnenor.vault.client.gui.overlay.pickupnotifier.PickupTiers;
import selnenor.vault.client.render.lootbeam.LootBeams;
import selnenor.vault.config.PickupTiersConfig;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModOptions;
import selnenor.vault.init.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side flights of items and experience orbs that Magnet takes from beyond vanilla pickup
 * reach, together with their landing sounds and pickup notices.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MagnetFlights {

    /** How far a player's hitbox reaches where vanilla pickup is concerned: 1 block out, 0.5 up. */
    private static final double VANILLA_REACH_SIDEWAYS = 1.0;
    private static final double VANILLA_REACH_UPWARDS = 0.5;

    /** Upper bound on simultaneously animating items. */
    private static final int MOST_FLIGHTS = 80;

    /** Upper bound on how many landing sounds a single tick may emit. */
    private static final int MOST_LANDING_SOUNDS_PER_TICK = 3;

    /** The landing sound's volume. */
    private static final float POP_VOLUME = 0.2F;

    /** The pitch of the first landing sound of a chain. */
    private static final float POP_FIRST_PITCH = 1.3F;

    /** The pitch ceiling of the landing sound. */
    private static final float POP_HIGHEST_PITCH = 2.0F;

    /** One semitone per consecutive pickup, so that quick looting climbs in pitch. */
    private static final double POP_SEMITONES_PER_CHAIN_STEP = 1.0;

    /** How long after a landing the next pickup still continues the same chain. */
    private static final long POP_CHAIN_MILLIS = 300;

    /** The orb landing sound's volume. */
    private static final float ORB_VOLUME = 0.1F;

    /** The coalescing key suffix for orbs. */
    private static final String ORB_KEY = "orb";

    /** How far above its position an item's model is drawn. */
    static final float GROUND_MODEL_LIFT = 0.125F;

    /**
     * Supplies each flight's start delay in [0, 1) and the spread of the orb landing pitch.
     */
    private static final Random random = new Random();

    /**
     * Live flight particles, counted against MOST_FLIGHTS; entries leave when onClientTick finds
     * the particle no longer alive, or when the level changes.
     */
    private static final List<MagnetFlightParticle> flights = new ArrayList<>();

    /** Landings over the flight limit, played after their flight time without a particle. */
    private static final List<PendingLanding> pendingLandings = new ArrayList<>();

    private MagnetFlights() {
    }

    /**
     * Whether this take is beyond vanilla pickup reach, and should therefore animate as a flight.
     */
    public static boolean isMagnetTake(@Nullable Entity taken, @Nullable LivingEntity taker) {
        // Only items and experience orbs taken by a player can fly; a null on either side fails
        // the instanceof checks and gives false.
        if ((!(taken instanceof ItemEntity) && !(taken instanceof ExperienceOrb)) || !(taker instanceof Player)) {
            return false;
        }
        var vanillaReach = taker.m_142469_().m_82377_(VANILLA_REACH_SIDEWAYS, VANILLA_REACH_UPWARDS,
            VANILLA_REACH_SIDEWAYS);
        // If the taken entity's box touches the grown reach box, vanilla pickup would have covered
        // the take, so no flight.
        return !taken.m_142469_().m_82381_(vanillaReach);
    }

    /**
     * @param amount ignored for experience orbs.
     */
    public static void launch(Entity taken, LivingEntity taker, int amount) {
        // Only entities in a client level are animated; anything else returns without any landing,
        // sound or notice.
        if (!(taken.f_19853_ instanceof ClientLevel level)) {
            return;
        }

        // Clears stale state first, so coalescing never matches a flight from a previous level.
        MagnetFlights.forgetFlightsOfOldLevel(level);

        // Coalescing keys hold for one game tick only: the first launch of a new tick empties the
        // map, so a flight launched at tick 100 cannot absorb a pickup at tick 101.
        if (level.m_46467_() != MagnetFlights.launchTick) {
            MagnetFlights.launchTick = level.m_46467_();
            MagnetFlights.launchedThisTick.clear();
        }

        var style = ModOptions.MAGNET_FLIGHT_STYLE.getValue();
        // VANISH skips both the particle and the delay, landing at once with its sound and notice.
        if (style == MagnetFlightStyle.VANISH) {
            landWithoutFlight(taken, taker, amount);
        } else if (taken instanceof ItemEntity item) {
            launchItem(level, item, taker, amount, style);
        } else {
            launchOrb(level, taken, taker, style);
        }
    }

    /** The flight does not happen, but the landing still does. */
    private static void landWithoutFlight(Entity taken, LivingEntity taker, int amount) {
        if (taken instanceof ItemEntity item) {
            // Copies the stack and sets its count to the amount actually taken, so the notice
            // reports that amount rather than the entity's whole stack.
            var picked = item.m_32055_().m_41777_();
            picked.m_41764_(amount);
            MagnetFlights.land(taker, false, List.<ItemStack>of(picked));
        } else {
            MagnetFlights.land(taker, true, List.<ItemStack>of());
        }
    }

    private static void launchItem(ClientLevel level, ItemEntity item, LivingEntity taker, int amount, MagnetFlightStyle style) {
        var picked = item.m_32055_().m_41777_();
        picked.m_41764_(amount);

        var jackpot = PickupTiers.tierOf(picked) == PickupTiersConfig.Tier.JACKPOT;
        var ridingBeam = LootBeams.ridesFlight(item) ? LootBeams.look() : null;
        var trailed = jackpot || ridingBeam != null;

        // The key joins the taker's id with the item's registry name, so different takers, or
        // different item types, never merge.
        var coalesceKey = taker.m_142049_() + ":" + picked.m_41720_().getRegistryName();
        var sameItemThisTick = MagnetFlights.launchedThisTick.get(coalesceKey);
        // Trailed flights (jackpot tier or riding a loot beam) always fly alone; otherwise an
        // airborne flight of the same item to the same taker this tick just gains the notice, so
        // three arrow stacks in one tick give one flight carrying three notices.
        if (!trailed && sameItemThisTick != null && !sameItemThisTick.isLanded()) {
            sameItemThisTick.addPickupNotice(picked);
            return;
        }

        // Over the flight limit the landing still comes, after the time the flight would have taken.
        var startDelay = random.nextDouble();
        // The pending landing waits the flight time rounded up, so 12.3 ticks becomes 13 and the
        // sound and notice arrive about when a flight would have.
        if (MagnetFlights.flights.size() >= MagnetFlights.MOST_FLIGHTS) {
            var totalTicks = MagnetFlightParticle.totalTicks(style, startDelay,
                item.m_20182_().m_82554_(taker.m_20182_()));
            MagnetFlights.pendingLandings.add(new PendingLanding(taker, false, new ArrayList<>(List.of(picked)), Mth.m_14165_(totalTicks)));
            return;
        }

        // Bakes the render model for the copied stack, seeded with the item entity's id.
        var model = Minecraft.m_91087_().m_91291_().m_174264_(picked, level, null, item.m_142049_());
        // Starts where the item is drawn, bob included.
        var from = visualAnchorOf(item);
        // A riding beam's own colour, otherwise the colour of the item's beam.
        var trailRgb = ridingBeam != null ? LootBeams.rgbOf(item) : LootBeams.beamRgbOf(picked);

        var flight = MagnetFlightParticle.ofItem(level, taker, style, from, startDelay, item.m_32008_(1.0F),
            picked, model, trailed, trailRgb, ridingBeam);
        // The flight delivers its notices when it lands.
        flight.addPickupNotice(picked);
        MagnetFlights.start(flight, coalesceKey);
    }

    private static void launchOrb(ClientLevel level, Entity orb, LivingEntity taker, MagnetFlightStyle style) {
        // One orb flight per taker and tick; further orbs add nothing while it is still in the air.
        var coalesceKey = taker.m_142049_() + ":" + MagnetFlights.ORB_KEY;
        var sameOrbThisTick = MagnetFlights.launchedThisTick.get(coalesceKey);
        if (sameOrbThisTick != null && !sameOrbThisTick.isLanded()) {
            return;
        }

        var startDelay = random.nextDouble();
        // As with items, over the limit the orb lands later without a particle; orbs carry no
        // notices.
        if (MagnetFlights.flights.size() >= MagnetFlights.MOST_FLIGHTS) {
            var totalTicks = MagnetFlightParticle.totalTicks(style, startDelay,
                orb.m_20182_().m_82554_(taker.m_20182_()));
            MagnetFlights.pendingLandings.add(new PendingLanding(taker, true, List.of(), Mth.m_14165_(totalTicks)));
            return;
        }

        MagnetFlights.start(MagnetFlightParticle.ofOrb(level, taker, style, orb, startDelay), coalesceKey);
    }

    /**
     * Hands the particle to the particle engine for ticking and drawing, counts it against the
     * flight limit, and makes it the coalescing target for its key; a later launch under that key
     * this tick replaces the entry.
     */
    private static void start(MagnetFlightParticle flight, String coalesceKey) {
        Minecraft.m_91087_().f_91061_.m_107344_(flight);
        MagnetFlights.flights.add(flight);
        MagnetFlights.launchedThisTick.put(coalesceKey, flight);
    }

    /**
     * Where the item is drawn: its position plus the item's bob and the model lift.
     */
    private static Vec3 visualAnchorOf(ItemEntity item) {
        // Sine of the age-based term, scaled by 0.1 and raised by 0.1, keeps the bob between 0 and
        // 0.2 blocks before GROUND_MODEL_LIFT is added.
        var bob = Mth.m_14031_((item.m_32059_() + 1.0F) / 10.0F + item.f_31983_) * 0.1F + 0.1F;
        return item.m_20182_().m_82520_(0.0, bob + MagnetFlights.GROUND_MODEL_LIFT, 0.0);
    }

    /**
     * Called when a flight reaches its taker.
     */
    static void onLanded(MagnetFlightParticle flight) {
        // Flights, pending landings and VANISH takes all go through land, so every path sounds and
        // notifies alike.
        MagnetFlights.land(flight.taker(), flight.isOrb(), flight.pickupNotices());
    }

    private static void land(LivingEntity taker, boolean orb, List<ItemStack> pickupNotices) {
        var minecraft = Minecraft.m_91087_();

        // Sounds play only when the taker is the local player, so other players' landings stay
        // silent on this client.
        if (taker == minecraft.f_91074_) {
            if (orb) {
                MagnetFlights.playOrbLanding(taker);
            } else {
                MagnetFlights.playPop(taker);
            }
        }

        // Pickup notices only go to player takers.
        if (taker instanceof Player player) {
            for (var notice : pickupNotices) {
                CommonEvents.NEW_PICKUP_EVENT.invoke(player, notice);
            }
        }
    }

    /**
     * Tick in which the sound budget was last reset; Long.MIN_VALUE forces a reset on the first
     * claim.
     */
    private static long landingSoundTick = Long.MIN_VALUE;

    private static int landingSoundsThisTick;

    /** Whether one more landing sound may play this tick. */
    private static boolean claimLandingSound(LivingEntity taker) {
        // Budget is per level tick and shared by pops and orb sounds: with a limit of 3, a tick
        // landing ten flights plays the first three sounds and drops the rest.
        var now = taker.f_19853_.m_46467_();
        if (now != MagnetFlights.landingSoundTick) {
            MagnetFlights.landingSoundTick = now;
            MagnetFlights.landingSoundsThisTick = 0;
        }
        if (MagnetFlights.landingSoundsThisTick >= MagnetFlights.MOST_LANDING_SOUNDS_PER_TICK) {
            return false;
        }
        MagnetFlights.landingSoundsThisTick++;
        return true;
    }

    /**
     * Wall-clock time of the last pop; Long.MIN_VALUE means no pop yet, and the check for it comes
     * first, so the subtraction below is never done against it.
     */
    private static long lastPopMillis = Long.MIN_VALUE;

    private static int popChain;

    private static void playPop(LivingEntity taker) {
        if (!MagnetFlights.claimLandingSound(taker)) {
            return;
        }

        // Pickups in quick succession continue the chain and climb in pitch.
        var now = Util.m_137550_();
        // A pop within 300 ms of the previous one extends the chain; a longer gap, or the first
        // pop, restarts it at 0.
        MagnetFlights.popChain = MagnetFlights.lastPopMillis != Long.MIN_VALUE
            && now - MagnetFlights.lastPopMillis <= MagnetFlights.POP_CHAIN_MILLIS
            ? MagnetFlights.popChain + 1 : 0;
        MagnetFlights.lastPopMillis = now;

        // Each chain step multiplies the pitch by 2^(1/12): from 1.3, step 5 gives about 1.73 and
        // step 7 about 1.95, so from step 8 (about 2.06) it is held at 2.0.
        var pitch = Math.min(POP_HIGHEST_PITCH,
            POP_FIRST_PITCH * (float) Math.pow(2, MagnetFlights.popChain * POP_SEMITONES_PER_CHAIN_STEP / 12));
        taker.f_19853_.m_7785_(taker.m_20185_(), taker.m_20186_(), taker.m_20189_(), ModSounds.MAGNET_ITEM_PICKUP,
            SoundSource.PLAYERS, MagnetFlights.POP_VOLUME, pitch, false);
    }

    private static void playOrbLanding(LivingEntity taker) {
        if (!MagnetFlights.claimLandingSound(taker)) {
            return;
        }
        // Orb landings get a random pitch rather than a chain.
        var pitch = (random.nextFloat() - random.nextFloat()) * 0.35F + 0.9F;
        taker.f_19853_.m_7785_(taker.m_20185_(), taker.m_20186_(), taker.m_20189_(), ModSounds.MAGNET_ORB_PICKUP,
            SoundSource.PLAYERS, MagnetFlights.ORB_VOLUME, pitch, false);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        var minecraft = Minecraft.m_91087_();
        // Runs once per tick at END and not while paused, so pending landings do not count down
        // during a pause.
        if (event.phase != TickEvent.Phase.END || minecraft.m_91104_()) {
            return;
        }

        // Also catches level changes that happen with no launch, including leaving to no level at
        // all.
        MagnetFlights.forgetFlightsOfOldLevel(minecraft.f_91073_);

        // Dropping dead particles frees room under MOST_FLIGHTS for new flights.
        MagnetFlights.flights.removeIf(flight -> !flight.m_107276_());

        var pending = MagnetFlights.pendingLandings.iterator();
        while (pending.hasNext()) {
            var landing = pending.next();
            // Decrements before testing, so a landing queued with 1 tick left, or with 0, lands on
            // the next client tick.
            if (--landing.ticksLeft <= 0) {
                pending.remove();
                MagnetFlights.land(landing.taker, landing.orb, landing.pickupNotices);
            }
        }
    }

    /**
     * Drops all flights, pending landings and coalescing keys when the client level changes.
     */
    private static void forgetFlightsOfOldLevel(@Nullable ClientLevel level) {
        // Compared by identity; trackedLevel starts null, so the first real level triggers a
        // clear.
        if (level == MagnetFlights.trackedLevel) {
            return;
        }
        MagnetFlights.trackedLevel = level;
        MagnetFlights.launchedThisTick.clear();
        MagnetFlights.flights.clear();
        MagnetFlights.pendingLandings.clear();
    }

    @Nullable
    private static ClientLevel trackedLevel;

    /** The game tick of the current launches, and the flights launched in it by coalescing key. */
    private static long launchTick = Long.MIN_VALUE;
    private static final Map<String, MagnetFlightParticle> launchedThisTick = new HashMap<>();

    /**
     * A landing queued in place of a flight particle; onClientTick counts ticksLeft down and lands
     * it at zero.
     */
    private static final class PendingLanding {
        private final LivingEntity taker;
        /** Orbs carry no notices and land with the orb sound. */
        private final boolean orb;
        private final List<ItemStack> pickupNotices;
        private int ticksLeft;

        private PendingLanding(LivingEntity taker, boolean orb, List<ItemStack> pickupNotices, int ticksLeft) {
            this.taker = taker;
            this.orb = orb;
            this.pickupNotices = pickupNotices;
            this.ticksLeft = ticksLeft;
        }
    }
}
