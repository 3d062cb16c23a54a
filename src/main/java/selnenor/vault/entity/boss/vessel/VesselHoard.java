package selnenor.vault.entity.boss.vessel;

import selnenor.vault.config.greed.VesselFightConfig;
import selnenor.vault.network.message.ClientboundVesselHoardMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * The coins and reputation the Vessel spills onto the floor, their pickup by the players,
 * and their return to the Vessel when a player falls.
 */
public class VesselHoard {

    private static final double SPILL_START_HEIGHT = 2.6;
    private static final double PEAK_ABOVE_FLOAT_MIN = 1.2;
    private static final double PEAK_ABOVE_FLOAT_MAX = 2.4;
    private static final double PICKUP_HALF_WIDTH = 0.9;
    private static final double PICKUP_BELOW_FEET = 0.3;
    private static final double PICKUP_ABOVE_HEAD = 0.35;
    private static final double PLAYER_HEIGHT = 1.8;
    /**
     * -1 marks floor motes; VesselHoardMote.isAutoCollected treats any value of 0 or more as
     * auto-collected.
     */
    private static final int NO_AUTO_COLLECT = -1;
    // Where a returning mote starts, relative to its owner's feet.
    private static final double RETURN_START_ABOVE_FEET = 1.1;
    // Sideways spread of the returning motes' starting points.
    private static final double RETURN_START_SPREAD = 0.35;
    // Flight time of a returning mote, in ticks.
    private static final double RETURN_FLIGHT_TICKS_MIN = 14;
    private static final double RETURN_FLIGHT_TICKS_MAX = 22;
    /**
     * These caps limit only how many motes are shown, not how much is taken back.
     */
    private static final int MOST_RETURNING_COINS = 24;
    private static final int MOST_RETURNING_REPUTATION = 8;

    private final VesselFight fight;
    private final List<SpilledMote> motes = new ArrayList<>();
    private double coinValueSpilled;
    private double coinValueGrabbed;

    private record SpilledMote(VesselHoardMote mote, double value) {}

    VesselHoard(VesselFight fight) {
        this.fight = fight;
    }

    private VesselFightConfig.Hoard rules() {
        return this.fight.getConfig().getHoard();
    }

    /**
     * Coin value of the coin motes spilled onto the floor; auto-collected spills are not counted.
     */
    public double getCoinValueSpilled() {
        return this.coinValueSpilled;
    }

    /**
     * Coin value of the coin motes players picked up off the floor.
     */
    public double getCoinValueGrabbed() {
        return this.coinValueGrabbed;
    }

    /**
     * The share of the spilled coin value that was picked up, at most 1.
     */
    public double getGrabbedShare() {
        // The share is 0 when nothing has been spilled, which avoids dividing by zero.
        return this.coinValueSpilled <= 0 ? 0 : Math.min(1, this.coinValueGrabbed / this.coinValueSpilled);
    }

    /**
     * The current worth of one coin mote: the tier-scaled base value, decaying linearly until
     * the decay end down to the decay floor percentage of it.
     */
    public double valueNow() {
        VesselFightConfig.Hoard rules = rules();
        // Elapsed share of the decay, clamped to 0..1. For example, base 10, multiplier 1, floor
        // 40, halfway through: 10 × (1 − 0.5 × 0.6) = 7.
        double share = Math.max(0, Math.min(1, this.fight.getSeconds() / rules.getDecayEndSeconds()));
        return rules.getBaseValue() * rules.getGreedTierValueMultiplier(this.fight.getGreedTier())
                * (1 - share * (1 - rules.getDecayFloor() / 100));
    }

    // <editor-fold desc="Spilling">

    /**
     * Spills motes onto the floor for every spill threshold crossed between the two health
     * shares, more of them when the boss is exposed.
     */
    void spillForHealthLost(double healthShareBefore, double healthShareAfter, boolean exposed) {
        VesselFightConfig.Hoard rules = rules();
        if (!rules.isEnabled()) {
            return;
        }

        double step = rules.getSpillEveryPercent() / 100;
        // This counts the spill thresholds crossed. With spills every 10%, going from 0.53 to 0.38
        // gives floor(5.3) − floor(3.8) = 2.
        int crossed = (int) (Math.floor(healthShareBefore / step) - Math.floor(healthShareAfter / step));
        // Healing, or losing health without crossing a threshold, spills nothing.
        if (crossed <= 0) {
            return;
        }

        double perSpill = rules.getMotesPerSpill() * (exposed ? rules.getExposedMultiplier() : 1);
        // The count is rounded after multiplying. For example, 2 crossed × 3 motes × 1.5 exposed
        // gives 9.
        spill((int) Math.round(crossed * perSpill), 1, rules.getFadeSeconds(), NO_AUTO_COLLECT);
        this.fight.playSound(VesselSoundCue.SPILL, this.fight.bossX(), 2, this.fight.bossZ());
    }

    /**
     * Spills a pile onto the floor, or straight onto the players.
     *
     * @param distanceScale how wide to throw the spread
     * @param lifeSeconds how long the motes stay on the floor before they fade
     * @param autoCollectTicks {@link #NO_AUTO_COLLECT} leaves the motes on the floor; any other
     *        value gives each mote to every target that has not fallen
     *
     * @return the coin value auto-collected, 0 when the motes go to the floor
     */
    public double spill(int count, double distanceScale, double lifeSeconds, int autoCollectTicks) {
        if (count <= 0) {
            return 0;
        }
        double autoCollectedCoins = 0;

        VesselFightConfig.Hoard rules = rules();
        int now = this.fight.getTick();
        List<VesselHoardMote> batch = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            double angle = this.fight.randomUnit() * Math.PI * 2;
            double distance = this.fight.random(rules.getFlingMin(), rules.getFlingMax()) * distanceScale;
            double floatHeight = this.fight.random(rules.getFloatMin(), rules.getFloatMax());

            // Rolled on the server and sent with the mote, so the client never decides its kind.
            boolean reputation = this.fight.randomUnit() < rules.getReputationShare() / 100;

            double peak = floatHeight + this.fight.random(PEAK_ABOVE_FLOAT_MIN, PEAK_ABOVE_FLOAT_MAX);
            int flightTicks = rules.getFlightTicks();

            VesselHoardMote mote = new VesselHoardMote(this.fight.nextId(), reputation,
                    this.fight.bossX(), this.fight.bossZ(), this.fight.bossX() + Math.cos(angle) * distance, this.fight.bossZ() + Math.sin(angle) * distance,
                    (float) SPILL_START_HEIGHT, (float) floatHeight, (float) peak, now, flightTicks,
                    (int) Math.round(lifeSeconds * 20) + flightTicks, (float) (this.fight.randomUnit() * Math.PI * 2),
                    autoCollectTicks);

            // The value is fixed at spill time; later decay does not change it.
            double value = valueNow() * (reputation ? rules.getReputationWorth() : 1);

            // Auto-collected motes are never kept in motes, but they still go into the batch so
            // clients show them.
            if (autoCollectTicks == NO_AUTO_COLLECT) {
                this.motes.add(new SpilledMote(mote, value));
                // Reputation motes never count towards the coin totals.
                if (!reputation) {
                    this.coinValueSpilled += value;
                }
            } else {
                // Every target that has not fallen gets the mote's full value.
                for (VesselTarget standing : this.fight.getTargets()) {
                    if (!standing.isFallen()) {
                        collect(standing, mote, value);
                    }
                }
                if (!reputation) {
                    autoCollectedCoins += value;
                }
            }
            batch.add(mote);
        }

        this.fight.send(ClientboundVesselHoardMessage.spill(batch));
        return autoCollectedCoins;
    }

    private static void collect(VesselTarget collector, VesselHoardMote mote, double value) {
        // A reputation mote is always worth one point, whatever its value.
        if (mote.reputation()) {
            collector.addReputation(1);
        } else {
            collector.addCoins(value);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Ticking">

    void tick() {
        int now = this.fight.getTick();
        List<VesselTarget> collectors = this.fight.getPresentTargets();
        List<Integer> pickedUp = new ArrayList<>();

        Iterator<SpilledMote> iterator = this.motes.iterator();
        while (iterator.hasNext()) {
            SpilledMote spilled = iterator.next();
            VesselHoardMote mote = spilled.mote();

            // The fade check runs first, so a faded mote is dropped even if nobody ever reached
            // it.
            if (mote.isFaded(now)) {
                iterator.remove();
                continue;
            }
            // A mote can be picked up once it is halfway through its flight.
            if (!mote.isLanded(now)) {
                continue;
            }

            Vec3 position = mote.positionAt(now, this.fight.getFloorY());
            // When several targets are in reach, the first one in list order gets the mote.
            VesselTarget collector = findCollector(collectors, position);
            if (collector == null) {
                continue;
            }

            collect(collector, mote, spilled.value());
            if (!mote.reputation()) {
                this.coinValueGrabbed += spilled.value();
            }
            pickedUp.add(mote.id());
            iterator.remove();
            // The sound height is given relative to the floor.
            this.fight.playSound(VesselSoundCue.PICKUP, position.f_82479_, position.f_82480_ - this.fight.getFloorY(), position.f_82481_);
        }

        if (!pickedUp.isEmpty()) {
            // All pickups of this tick go out in one message.
            this.fight.send(ClientboundVesselHoardMessage.pickUp(pickedUp.stream().mapToInt(Integer::intValue).toArray()));
        }
    }

    @Nullable
    private VesselTarget findCollector(List<VesselTarget> collectors, Vec3 position) {
        for (VesselTarget collector : collectors) {
            double feetY = this.fight.getFloorY() + collector.feetHeight();
            // The pickup box is ±0.9 sideways and runs from 0.3 below the feet to 0.35 above a 1.8
            // tall player.
            if (Math.abs(position.f_82479_ - collector.x()) < PICKUP_HALF_WIDTH && Math.abs(position.f_82481_ - collector.z()) < PICKUP_HALF_WIDTH
                    && position.f_82480_ > feetY - PICKUP_BELOW_FEET && position.f_82480_ < feetY + PLAYER_HEIGHT + PICKUP_ABOVE_HEAD) {
                return collector;
            }
        }
        return null;
    }

    // </editor-fold>

    // <editor-fold desc="Falls">

    /**
     * Clears the floor and takes back what every target holds.
     */
    void loseEverything() {
        // The floor is cleared first, so nothing left lying there can be grabbed back.
        clearFloor();
        for (VesselTarget each : this.fight.getTargets()) {
            takeBack(each);
        }
    }

    /** Removes every mote still on the floor. */
    void clearFloor() {
        if (this.motes.isEmpty()) {
            return;
        }
        this.motes.clear();
        this.fight.send(ClientboundVesselHoardMessage.clear());
    }

    /**
     * Makes the target fall and shows its held coins and reputation flying back to the Vessel,
     * with the number of motes capped.
     */
    void takeBack(VesselTarget fallen) {
        int coinMotes = fallen.getCoinsHeld() <= 0 ? 0
                : (int) Math.min(MOST_RETURNING_COINS, Math.ceil(fallen.getCoinsHeld() / Math.max(1, valueNow())));
        int reputationMotes = Math.min(MOST_RETURNING_REPUTATION, fallen.getReputationHeld());

        List<VesselHoardMote> batch = new ArrayList<>(coinMotes + reputationMotes);
        for (int i = 0; i < coinMotes + reputationMotes; i++) {
            // Coin motes come first and reputation motes fill the remaining indices.
            batch.add(returningMote(fallen, i >= coinMotes));
        }
        // Measured before the target falls.
        double startHeight = fallen.feetHeight() + RETURN_START_ABOVE_FEET;
        fallen.fall();

        // The target falls even when there is nothing to show.
        if (batch.isEmpty()) {
            return;
        }

        this.fight.send(ClientboundVesselHoardMessage.spill(batch));
        this.fight.playSound(VesselSoundCue.SPILL, fallen.x(), startHeight, fallen.z());
    }

    /**
     * A mote that flies from the fallen target back to the Vessel; it is never collected.
     */
    private VesselHoardMote returningMote(VesselTarget fallen, boolean reputation) {
        double startHeight = fallen.feetHeight() + RETURN_START_ABOVE_FEET;
        // The arc peaks above the higher of the start height and the height at which motes leave
        // the boss.
        double landHeight = Math.max(startHeight, SPILL_START_HEIGHT) + this.fight.random(PEAK_ABOVE_FLOAT_MIN, PEAK_ABOVE_FLOAT_MAX);
        int flightTicks = (int) Math.round(this.fight.random(RETURN_FLIGHT_TICKS_MIN, RETURN_FLIGHT_TICKS_MAX));
        return new VesselHoardMote(this.fight.nextId(), reputation,
                fallen.x() + this.fight.random(-RETURN_START_SPREAD, RETURN_START_SPREAD), fallen.z() + this.fight.random(-RETURN_START_SPREAD, RETURN_START_SPREAD),
                this.fight.bossX(), this.fight.bossZ(), (float) startHeight, (float) SPILL_START_HEIGHT, (float) landHeight,
                this.fight.getTick(), flightTicks, flightTicks,
                (float) (this.fight.randomUnit() * Math.PI * 2), NO_AUTO_COLLECT);
    }

    // </editor-fold>
}
