/*
 * Records the non-echo telegraphs, telegraph hits and waves of an attack and replays them later as
 * echoes at the same relative ticks. startRecording opens a recording and queues an Echo that
 * shares its event list, so everything recorded until stopRecording also reaches that echo. The
 * floor host feeds the record methods, and tick replays each event when the echo's age equals the
 * event's offset.
 */
package selnenor.vault.entity.boss.vessel;

import selnenor.vault.entity.boss.floor.BossFloor;
import selnenor.vault.entity.boss.floor.FloorDamage;
import selnenor.vault.entity.boss.floor.FloorShape;
import selnenor.vault.entity.boss.floor.FloorTelegraph;
import selnenor.vault.entity.boss.floor.FloorWave;
import selnenor.vault.network.message.ClientboundVesselEffectMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class VesselEchoes {

    private static final String ECHO_SUFFIX = " (echo)";
    /**
     * Grace period past the attack length; with length 60 the echo is dropped once its age exceeds
     * 70.
     */
    private static final int DONE_AFTER_LENGTH_TICKS = 10;

    private final VesselFight fight;
    @Nullable
    private Recording recording;
    private final List<Echo> echoes = new ArrayList<>();

    VesselEchoes(VesselFight fight) {
        this.fight = fight;
    }

    void startRecording(int attackLength) {
        // The event list goes to the echo by reference, so events recorded later still reach it;
        // the boss position is fixed now for the echo's announcement.
        Recording started = new Recording(this.fight.getTick(), new ArrayList<>());
        this.recording = started;
        this.echoes.add(new Echo(
                this.fight.getTick() + this.fight.getRules().getEchoDelayTicks(),
                attackLength, started.events(),
                this.fight.bossX(), this.fight.bossZ()));
    }

    void stopRecording() {
        // The queued echo keeps the events recorded so far and still plays.
        this.recording = null;
    }

    void clear() {
        this.recording = null;
        this.echoes.clear();
    }

    /** Called by the floor host whenever a telegraph that is not itself an echo is added. */
    void recordTelegraph(FloorTelegraph telegraph) {
        if (this.recording != null) {
            // The offset from the recording's start becomes the echo age at which the event
            // replays.
            this.recording.events().add(new TelegraphEvent(this.fight.getTick() - this.recording.startTick(), telegraph));
        }
    }

    void recordHit(FloorTelegraph telegraph, String source) {
        if (this.recording != null) {
            this.recording.events().add(new HitEvent(
                    this.fight.getTick() - this.recording.startTick(),
                    telegraph.getId(), telegraph.getShape(), source));
        }
    }

    void recordWave(FloorWave wave, FloorDamage damage, String source) {
        if (this.recording != null) {
            this.recording.events().add(new WaveEvent(
                    this.fight.getTick() - this.recording.startTick(),
                    wave, damage, source));
        }
    }

    void tick() {
        int now = this.fight.getTick();

        // Copies let the lists change during replay without breaking the loop.
        for (Echo echo : List.copyOf(this.echoes)) {
            int age = now - echo.startTick;
            if (age < 0) {
                continue;
            }

            if (!echo.announced) {
                echo.announced = true;
                this.fight.effect(ClientboundVesselEffectMessage.Kind.ECHO, echo.bossX, 0, echo.bossZ, 0);
            }

            for (RecordedEvent event : List.copyOf(echo.events)) {
                // Matching the age exactly means each event replays once, and it relies on tick
                // running every fight tick.
                if (event.at() == age) {
                    replay(echo, event);
                }
            }
        }

        // Example: delay 40 and length 60 from tick 100 start the echo at 140 and remove it at
        // tick 211.
        this.echoes.removeIf(echo -> now - echo.startTick > echo.length + DONE_AFTER_LENGTH_TICKS);
    }

    private void replay(Echo echo, RecordedEvent event) {
        BossFloor floor = this.fight.getFloor();

        if (event instanceof TelegraphEvent telegraphEvent) {
            FloorTelegraph original = telegraphEvent.original();
            // The copy takes the original's current shape and style, the same start-to-impact
            // delay and the echo mark, which keeps the floor host from recording it again.
            BossFloor.TelegraphBuilder builder = floor.telegraph(original.getShape())
                    .style(original.getStyle()).fill(original.getFill())
                    .impactIn(original.getImpactTick() - original.getStartTick())
                    .linger(original.getLingerTicks())
                    .echo();
            if (original.getDamage() != null) {
                builder.damage(original.getDamage());
            }
            FloorTelegraph copy = builder.add();
            // Locked when the original follows a player or has a lock tick other than -1.
            if (original.getFollow() == FloorTelegraph.Follow.PLAYER || original.getLockTick() != -1) {
                floor.lock(copy);
            }
            // Kept per echo so a later hit on the original resolves on this echo's own copy.
            echo.spawnedByOriginalId.put(original.getId(), copy);
        } else if (event instanceof HitEvent hitEvent) {
            FloorTelegraph copy = echo.spawnedByOriginalId.get(hitEvent.originalTelegraphId());
            if (copy == null) {
                return; // this echo never replayed the struck telegraph
            }
            // The shape recorded at the original's strike is applied before resolving at factor 1
            // with an echo-tagged source.
            copy.setShape(hitEvent.shape());
            floor.resolveHit(copy, hitEvent.source() + ECHO_SUFFIX, 1F);
        } else if (event instanceof WaveEvent waveEvent) {
            FloorWave wave = waveEvent.wave();
            // Replayed with the recorded damage, an echo-tagged source and true as the final flag.
            floor.addWave(wave.x(), wave.z(), wave.startRadius(), wave.endRadius(), wave.blocksPerTick(),
                    wave.band(), wave.height(), waveEvent.damage(), waveEvent.source() + ECHO_SUFFIX, true);
        }
    }

    private sealed interface RecordedEvent permits TelegraphEvent, HitEvent, WaveEvent {
        int at();
    }

    private record TelegraphEvent(int at, FloorTelegraph original) implements RecordedEvent {}

    // `shape` is the telegraph's shape at the moment it struck.
    private record HitEvent(int at, int originalTelegraphId, FloorShape shape, String source) implements RecordedEvent {}

    private record WaveEvent(int at, FloorWave wave, FloorDamage damage, String source) implements RecordedEvent {}

    private record Recording(int startTick, List<RecordedEvent> events) {}

    private static final class Echo {
        private final int startTick;
        private final int length;
        private final List<RecordedEvent> events;
        private final double bossX;
        private final double bossZ;
        private final Map<Integer, FloorTelegraph> spawnedByOriginalId = new HashMap<>();
        private boolean announced;

        private Echo(int startTick, int length, List<RecordedEvent> events, double bossX, double bossZ) {
            this.startTick = startTick;
            this.length = length;
            this.events = events;
            this.bossX = bossX;
            this.bossZ = bossZ;
        }
    }
}
