/*
 * Implements the floor host for the Vessel fight: most callbacks delegate to the fight, and the
 * telegraph and wave callbacks pass only non-echo items on to the echoes. It also keeps the
 * running pulls and routines, which the fight ticks, and applies the per-tick hazard and
 * arena-edge rules to the targets present in the arena.
 */
package selnenor.vault.entity.boss.vessel;

import selnenor.vault.entity.boss.TheVesselEntity;
import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.BossFloorHost;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorSoundCue;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.floor.FloorWave;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hosts the Vessel's boss floor: forwards the floor's callbacks to {@link VesselFight},
 * records non-echo attacks for the echoes, and runs pulls, routines and the arena-edge damage.
 */
public class VesselFloor implements BossFloorHost {

    /**
     * Arena-edge damage runs every 10 ticks, which is half a second at 20 ticks per second; this
     * is why the per-second rates are halved.
     */
    private static final int ARENA_DAMAGE_INTERVAL_TICKS = 10;
    private static final String VOID_SOURCE = "The Null (void)";
    private static final String CURTAIN_SOURCE = "The Vessel's Curtain";

    private final VesselFight fight;
    /**
     * Pulls keep only their centre and end tick; the radius and speed go only to the clients.
     */
    private final List<Pull> pulls = new ArrayList<>();
    private final List<VesselFloorRoutine> routines = new ArrayList<>();

    VesselFloor(VesselFight fight) {
        this.fight = fight;
    }

    // <editor-fold desc="BossFloorHost">

    @Override
    public ServerLevel getLevel() {
        return this.fight.getLevel();
    }

    @Override
    public TheVesselEntity getBoss() {
        return this.fight.getBoss();
    }

    @Override
    public float getBossYaw() {
        return this.fight.getBossYaw();
    }

    @Override
    public int getTick() {
        return this.fight.getTick();
    }

    @Override
    public double getFloorY() {
        return this.fight.getFloorY();
    }

    @Override
    public List<ServerPlayer> getHittablePlayers() {
        List<ServerPlayer> hittable = new ArrayList<>();
        // Only targets present in the arena can be hit.
        for (VesselTarget each : this.fight.getPresentTargets()) {
            hittable.add(each.requirePlayer());
        }
        return hittable;
    }

    @Override
    public void damagePlayer(ServerPlayer player, FloorDamage damage, String source) {
        // Players with no target in the fight are ignored and take no damage.
        VesselTarget hit = this.fight.getTargetOf(player.m_142081_());
        if (hit != null) {
            hit.damage(damage, source);
        }
    }

    @Override
    public FloorSoundCue getLockSound() {
        return VesselSoundCue.LOCK;
    }

    @Override
    public FloorSoundCue getImpactSound() {
        return VesselSoundCue.IMPACT;
    }

    @Override
    public void playSound(FloorSoundCue cue, double x, double heightAboveFloor, double z) {
        this.fight.playSound(cue, x, heightAboveFloor, z);
    }

    @Override
    public void send(Object message) {
        this.fight.send(message);
    }

    @Override
    public void onTelegraphAdded(FloorTelegraph telegraph) {
        // Echo copies are skipped so that replaying an echo never records it into a running
        // recording, which would produce echoes of echoes.
        if (!telegraph.isEcho()) {
            this.fight.getEchoes().recordTelegraph(telegraph);
        }
    }

    @Override
    public void onTelegraphStruck(FloorTelegraph telegraph, String source) {
        if (!telegraph.isEcho()) {
            this.fight.getEchoes().recordHit(telegraph, source);
        }
    }

    @Override
    public void onWaveAdded(FloorWave wave, FloorDamage damage, String source) {
        // The same rule applies to waves, checked through the wave's own echo flag.
        if (!wave.echo()) {
            this.fight.getEchoes().recordWave(wave, damage, source);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Pulls">

    /**
     * Starts a pull towards the given point for {@code lastsTicks} ticks and tells the clients about it.
     */
    public void addPull(double x, double z, double radius, double blocksPerTick, int lastsTicks) {
        // The end tick is now plus the duration; for example, at tick 500 with 40 ticks, tickPulls
        // removes the pull from tick 540.
        this.pulls.add(new Pull(x, z, this.fight.getTick() + lastsTicks));
        this.fight.send(new ClientboundVesselEffectMessage(ClientboundVesselEffectMessage.Kind.PULL,
                x, this.fight.getFloorY(), z, 0, 0, (float) radius, (float) blocksPerTick, lastsTicks));
    }

    /**
     * Ends every pull that is still running and tells the clients to stop it.
     */
    public void endPulls() {
        int now = this.fight.getTick();
        for (Pull pull : this.pulls) {
            // Only pulls not yet ended are cut short and announced; ended ones are left for
            // tickPulls to remove.
            if (pull.untilTick > now) {
                pull.untilTick = now;
                // Sent once per pull, at its centre, with the radius, speed and duration all zero.
                this.fight.send(new ClientboundVesselEffectMessage(
                        ClientboundVesselEffectMessage.Kind.PULL,
                        pull.x, this.fight.getFloorY(), pull.z, 0, 0, 0, 0, 0));
            }
        }
    }

    void tickPulls() {
        int now = this.fight.getTick();
        // A pull is gone on the tick equal to its end tick, including pulls that endPulls set to
        // the current tick.
        this.pulls.removeIf(pull -> now >= pull.untilTick);
    }

    void clearPulls() {
        this.pulls.clear();
    }

    // </editor-fold>

    // <editor-fold desc="Routines">

    /** A floor move the boss makes repeatedly over time. */
    public void startRoutine(VesselFloorRoutine routine) {
        this.routines.add(routine);
    }

    boolean isRoutineRunning() {
        return !this.routines.isEmpty();
    }

    void tickRoutines() {
        // Each routine is ticked once per call and dropped as soon as it reports done;
        // isRoutineRunning stays true until the last one finishes.
        this.routines.removeIf(routine -> routine.tickAndIsDone(this.fight));
    }

    void endRoutines() {
        // Drops the routines without ticking them again.
        this.routines.clear();
    }

    // </editor-fold>

    // <editor-fold desc="Arena rules">

    void tickPlayerHazards() {
        List<VesselTarget> present = this.fight.getPresentTargets();
        // With nobody present, the floor's player hazards are not ticked either.
        if (present.isEmpty()) {
            return;
        }

        BossFloor floor = this.fight.getFloor();

        // Who stands in gold is read before the floor ticks its hazards this tick.
        List<Boolean> standingInGold = new ArrayList<>(present.size());
        for (VesselTarget each : present) {
            standingInGold.add(floor.isStandingInHazard(each.requirePlayer(), FloorTelegraph.Style.POOL));
        }

        floor.tickPlayerHazards();

        // Index i pairs each target with the gold reading taken for it before the floor ticked.
        for (int i = 0; i < present.size(); i++) {
            present.get(i).tickGilded(standingInGold.get(i));
        }

        if (this.fight.getTick() % ARENA_DAMAGE_INTERVAL_TICKS != 0) {
            return;
        }

        for (VesselTarget each : present) {
            tickArenaEdgeDamage(each);
        }
    }

    private void tickArenaEdgeDamage(VesselTarget target) {
        double fromCentre = this.fight.getArena().distanceFromCentre(target.x(), target.z());

        // The curtain takes precedence: a target outside the arena while the curtain is up takes
        // only curtain damage. Otherwise it takes void damage if it is farther from the centre
        // than the void radius, even outside the arena with the curtain down.
        if (this.fight.getArena().isOutside(target.x(), target.z()) && this.fight.isCurtainUp()) {
            // Halved because this runs every 10 ticks; a rate of 8 per second deals 4 here, twice
            // a second.
            target.damage(FloorDamage.flat(this.fight.getRules().getCurtainDamagePercentPerSecond() * 0.5),
                    CURTAIN_SOURCE);
        } else if (fromCentre > this.fight.getVoidRadius()) {
            target.damage(voidDamage(this.fight.getRules().getVoidDamagePerSecond() * 0.5), VOID_SOURCE);
        }
    }

    /**
     * Void damage is flat once the fight is enraged and mechanic damage before that.
     */
    private FloorDamage voidDamage(double amount) {
        return this.fight.isEnraged()
                ? FloorDamage.flat(amount)
                : FloorDamage.mech(amount);
    }

    // </editor-fold>

    private static final class Pull {
        private final double x;
        private final double z;
        /**
         * Not final so that endPulls can end the pull early.
         */
        private int untilTick;

        private Pull(double x, double z, int untilTick) {
            this.x = x;
            this.z = z;
            this.untilTick = untilTick;
        }
    }
}
