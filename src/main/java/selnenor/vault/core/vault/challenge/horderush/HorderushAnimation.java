/*
 * Drives a timed gate animation around a centre position, one server tick at a time. The State
 * enum holds each animation's length, four gate positions with their rotations, and timed sounds.
 * onTick advances the ticker and, while a non-idle state runs, calls executeAnimationLogic. That
 * method plays each sound at its tick at every gate and, once every 20 ticks, places the next
 * template from each gate's step list. The state and ticker fields belong to the base class, which
 * also decides through isCompleted when onStop runs.
 */
package selnenor.vault.core.vault.challenge.horderush;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.challenge.base.animation.AbstractChallengeAnimation;
import selnenor.vault.core.vault.challenge.base.animation.AnimationState;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.template.Template;
import selnenor.vault.init.ModSounds;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Rotation;

public class HorderushAnimation extends AbstractChallengeAnimation<HorderushAnimation.State> {

    public HorderushAnimation()
    {
        // Starts idle, so onTick skips all sounds and placements until another state is set.
        this.state = State.IDLE;
    }

    @Override
    protected State getIdleState()
    {
        return State.IDLE;
    }

    @Override
    public void onTick(ServerLevel world, BlockPos pos)
    {
        // Handle sound effects and animations only if started and not idle
        if (this.state != State.IDLE && !this.state.getLocations().isEmpty()) {
            this.executeAnimationLogic(world, pos);
        }

        // Incremented after the logic runs, so effects with tick 0 fire on the call made while the
        // ticker is still 0.
        this.ticker++;

        // Checked on every tick, idle or not; what counts as complete is decided by the base
        // class.
        if (this.isCompleted()) {
            this.onStop();
        }
    }

    private void executeAnimationLogic(ServerLevel world, BlockPos pos) {
        // Handle sound effects
        for (SoundEffect soundEffect : this.state.getSoundEffects()) {
            // An exact match means each sound fires once per run; for CLOSE_ROOM the gate sound
            // fires at tick 0 and the chain lock at tick 80.
            if (this.ticker == soundEffect.getTick()) {
                // Iterate through all structure locations for this sound effect
                for (StructureLocation location : this.state.getLocations()) {
                    // Played once per gate, at the centre plus that gate's offset, so with four
                    // locations each sound is heard four times from four points.
                    world.m_5594_(null, pos.m_141952_(location.getOffset()),
                            soundEffect.getSound(),
                            SoundSource.BLOCKS,
                            soundEffect.getVolume(),
                            soundEffect.getPitch());
                }
            }
        }

        // Handle structure replacements for each location
        for (StructureLocation location : this.state.getLocations()) {
            List<String> steps = location.getAnimationSteps();
            if (steps.isEmpty()) continue;

            // completes a step every second for this location
            int stepIndex = this.ticker / 20;
            // Both tests are needed: the modulo limits placement to ticks 0, 20, 40 and so on, and
            // the bound stops it once the list ends. For OPEN_ROOM at ticker 100, stepIndex is 5
            // and open_gate5 is placed; at 120 the index 6 is past the six steps, so nothing is
            // placed.
            if (stepIndex < steps.size() && this.ticker % 20 == 0) {
                String templateName = steps.get(stepIndex);
                // Templates are looked up by name under the horderush animations folder at the
                // latest version; a missing template skips only that gate's step.
                Template template = VaultRegistry.TEMPLATE
                        .getKey(VaultMod.id("vault/animations/horderush/" + templateName))
                        .get(Version.latest());

                if (template != null) {
                    place(world, template, pos, settings -> {
                        // Processors are added in this order: a one-block shift along -z, the
                        // gate's rotation, a move to the centre, then a move by the gate offset.
                        settings.addProcessor(TileProcessor.translate(0, 0, -1));
                        settings.addProcessor(TileProcessor.rotate(location.getRotation(), BlockPos.f_121853_, true));
                        settings.addProcessor(TileProcessor.translate(pos));
                        settings.addProcessor(TileProcessor.translate(location.getOffset()));
                    });
                }
            }
        }
    }

    /**
     * One gate: its offset from the centre, the rotation for its templates, and the template names
     * placed one per 20 ticks.
     */
    public static class StructureLocation {
        private final BlockPos offset;
        private final Rotation rotation;
        private final List<String> animationSteps;

        public StructureLocation(BlockPos offset, Rotation rotation, List<String> animationSteps) {
            this.offset = offset;
            this.rotation = rotation;
            this.animationSteps = animationSteps;
        }

        public BlockPos getOffset() {
            return offset;
        }

        public Rotation getRotation() {
            return rotation;
        }

        public List<String> getAnimationSteps() {
            return animationSteps;
        }
    }

    /**
     * A sound with its volume and pitch, played at every gate when the ticker equals tick.
     */
    public static class SoundEffect {
        private final SoundEvent sound;
        private final float volume;
        private final float pitch;
        private final int tick;

        public SoundEffect(SoundEvent sound, float volume, float pitch, int tick) {
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            this.tick = tick;
        }

        public SoundEvent getSound() {
            return sound;
        }

        public float getVolume() {
            return volume;
        }

        public float getPitch() {
            return pitch;
        }

        public int getTick() {
            return tick;
        }
    }

    /**
     * Each non-idle state has four gates 21 blocks from the centre on +x, -x, +z and -z, each with
     * its own rotation. CLOSE_ROOM places gate0 to gate4 at ticks 0 to 80 in a 100-tick run;
     * OPEN_ROOM goes through the list backwards and adds open_gate5 at tick 100 in a 120-tick run.
     */
    public enum State implements AnimationState
    {
        /**
         * No gates or sounds; onTick skips the logic for this state anyway.
         */
        IDLE(0, List.of(), List.of()),

        CLOSE_ROOM(100, List.of(
                new StructureLocation(new BlockPos(21, 0, 0), Rotation.NONE, List.of("gate0", "gate1", "gate2", "gate3", "gate4")),
                new StructureLocation(new BlockPos(-21, 0, 0), Rotation.CLOCKWISE_180, List.of("gate0", "gate1", "gate2", "gate3", "gate4")),
                new StructureLocation(new BlockPos(0, 0, 21), Rotation.CLOCKWISE_90, List.of("gate0", "gate1", "gate2", "gate3", "gate4")),
                new StructureLocation(new BlockPos(0, 0, -21), Rotation.COUNTERCLOCKWISE_90, List.of("gate0", "gate1", "gate2", "gate3", "gate4"))
        ), List.of(
                new SoundEffect(ModSounds.RAID_GATE_OPEN, 1.4F, 1.5F, 0),
                new SoundEffect(ModSounds.RAID_CHAIN_LOCK, 1.4F, 1.0F, 80)
        )),

        OPEN_ROOM(120, List.of(
                new StructureLocation(new BlockPos(21, 0, 0), Rotation.NONE, List.of("gate4", "gate3", "gate2", "gate1", "gate0", "open_gate5")),
                new StructureLocation(new BlockPos(-21, 0, 0),  Rotation.CLOCKWISE_180, List.of("gate4", "gate3", "gate2", "gate1", "gate0", "open_gate5")),
                new StructureLocation(new BlockPos(0, 0, 21), Rotation.CLOCKWISE_90, List.of("gate4", "gate3", "gate2", "gate1", "gate0", "open_gate5")),
                new StructureLocation(new BlockPos(0, 0, -21), Rotation.COUNTERCLOCKWISE_90, List.of("gate4", "gate3", "gate2", "gate1", "gate0", "open_gate5"))
        ), List.of(
                new SoundEffect(ModSounds.RAID_GATE_OPEN, 1.4F, 1.5F, 0),
                new SoundEffect(ModSounds.RAID_CHAIN_LOCK, 1.4F, 1.0F, 100)
        ));

        /**
         * Length of the state in ticks, handed to the base class through getTime.
         */
        private final int time;
        private final List<StructureLocation> locations;
        private final List<SoundEffect> soundEffects;

        State(int time, List<StructureLocation> locations, List<SoundEffect> soundEffects) {
            this.time = time;
            this.locations = locations;
            this.soundEffects = soundEffects;
        }

        @Override
        public int getTime() {
            return this.time;
        }

        public List<StructureLocation> getLocations() {
            return this.locations;
        }

        public List<SoundEffect> getSoundEffects() {
            return this.soundEffects;
        }
    }
}
