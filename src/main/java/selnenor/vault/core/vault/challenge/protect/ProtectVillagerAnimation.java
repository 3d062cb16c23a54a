/*
 * Drives a tick-based animation that builds or removes barrier structures on four sides of a
 * centre position and plays sounds at set ticks. Each State lists where to place templates, with
 * what rotation, which template names to use in order, and which sounds to play when. onTick runs
 * the current state's logic, then advances the shared ticker and stops once isCompleted reports
 * true. A new step is placed every 20 ticks.
 */
package selnenor.vault.core.vault.challenge.protect;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.challenge.base.animation.AbstractChallengeAnimation;
import selnenor.vault.core.vault.challenge.base.animation.AnimationState;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.template.Template;

import java.util.List;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Rotation;

public class ProtectVillagerAnimation extends AbstractChallengeAnimation<ProtectVillagerAnimation.State> {

    /**
     * Starts in IDLE, whose empty location list keeps onTick from placing or playing anything.
     */
    public ProtectVillagerAnimation() {
        this.state = State.IDLE;
    }

    @Override
    protected State getIdleState() {
        return State.IDLE;
    }

    @Override
    public void onTick(ServerLevel world, BlockPos pos) {
        // IDLE and any state without locations skip placement, but the ticker still advances
        // below.
        if (this.state != State.IDLE && !this.state.getLocations().isEmpty()) {
            executeAnimationLogic(world, pos);
        }

        // The ticker is incremented after the logic, so the first call sees tick 0 and places step
        // 0 immediately.
        this.ticker++;

        // Check if the animation has completed
        if (this.isCompleted()) {
            this.onStop();
        }
    }

    private void executeAnimationLogic(ServerLevel world, BlockPos pos) {
        // Play sound effects at their designated ticks
        for (SoundEffect soundEffect : this.state.getSoundEffects()) {
            // A sound plays once for each location, at that location's offset from pos, so with
            // four locations a matching tick plays it four times.
            if (this.ticker == soundEffect.getTick()) {
                for (StructureLocation location : this.state.getLocations()) {
                    world.m_5594_(null, pos.m_141952_(location.getOffset()), soundEffect.getSound(), SoundSource.BLOCKS, soundEffect.getVolume(), soundEffect.getPitch());
                }
            }
        }

        for (StructureLocation location : this.state.getLocations()) {
            List<String> steps = location.getAnimationSteps();
            if (steps.isEmpty()) {
                continue; // Skip empty animation steps
            }

            // Determine the current animation step based on the ticker
            int stepIndex = this.ticker / 20; // Each step lasts 20 ticks
            // Placement happens only on the first tick of each 20-tick window. For example,
            // CLOSE_ROOM's four steps go down at ticks 0, 20, 40 and 60, and ticks 80 and later
            // give stepIndex 4, which is out of range.
            if (stepIndex < steps.size() && this.ticker % 20 == 0) {
                String templateName = steps.get(stepIndex);
                // Template ids are built from a fixed path prefix plus the step name, using the
                // latest version. A null result skips that step for this location without stopping
                // the others.
                Template template = VaultRegistry.TEMPLATE.getKey(VaultMod.id("vault/animations/protect_villager/" + templateName)).get(Version.latest());
                if (template != null) {
                    place(world, template, pos, settings -> {
                        // The processors are added in this order: rotate with the location's
                        // rotation, then translate by the centre pos, then by the location's
                        // offset.
                        settings.addProcessor(TileProcessor.rotate(location.getRotation(), BlockPos.f_121853_, true));
                        settings.addProcessor(TileProcessor.translate(pos));
                        settings.addProcessor(TileProcessor.translate(location.getOffset()));
                    });
                }
            }
        }
    }

    @Getter
    public enum State implements AnimationState {
        IDLE(0, List.of(), List.of()),
        /**
         * Sides at distance 12 on each axis are each rotated to face the centre. The 80-tick
         * length matches the last sound's tick.
         */
        CLOSE_ROOM(80, List.of(
                new StructureLocation(new BlockPos(0, 0, 12), Rotation.NONE, List.of("barrier1", "barrier2", "barrier3", "barrier4")),
                new StructureLocation(new BlockPos(0, 0, -12), Rotation.CLOCKWISE_180, List.of("barrier1", "barrier2", "barrier3", "barrier4")),
                new StructureLocation(new BlockPos(12, 0, 0), Rotation.CLOCKWISE_90, List.of("barrier1", "barrier2", "barrier3", "barrier4")),
                new StructureLocation(new BlockPos(-12, 0, 0), Rotation.COUNTERCLOCKWISE_90, List.of("barrier1", "barrier2", "barrier3", "barrier4"))
        ), List.of(
                new SoundEffect(SoundEvents.f_12312_, 1.0f, 0.8f, 0),
                new SoundEffect(SoundEvents.f_12055_, 1.2f, 1.0f, 80)
        )),
        /**
         * This plays the barrier steps in reverse and adds a fifth step, barrier0, at tick 80,
         * which is the same tick as the closing sound.
         */
        OPEN_ROOM(80, List.of(
                new StructureLocation(new BlockPos(0, 0, 12), Rotation.NONE, List.of("barrier4", "barrier3", "barrier2", "barrier1", "barrier0")),
                new StructureLocation(new BlockPos(0, 0, -12), Rotation.CLOCKWISE_180, List.of("barrier4", "barrier3", "barrier2", "barrier1", "barrier0")),
                new StructureLocation(new BlockPos(12, 0, 0), Rotation.CLOCKWISE_90, List.of("barrier4", "barrier3", "barrier2", "barrier1", "barrier0")),
                new StructureLocation(new BlockPos(-12, 0, 0), Rotation.COUNTERCLOCKWISE_90, List.of("barrier4", "barrier3", "barrier2", "barrier1", "barrier0"))
        ), List.of(
                new SoundEffect(SoundEvents.f_12311_, 1.0f, 0.8f, 0),
                new SoundEffect(SoundEvents.f_12056_, 1.2f, 1.0f, 80)
        ));

        private final int time;
        private final List<StructureLocation> locations;
        private final List<SoundEffect> soundEffects;

        State(int time, List<StructureLocation> locations, List<SoundEffect> soundEffects) {
            this.time = time;
            this.locations = locations;
            this.soundEffects = soundEffects;
        }
    }

    @Getter
    public static class StructureLocation {

        /**
         * Offset from the animation's centre pos. It is used both to place the template and to
         * position the sounds.
         */
        private final BlockPos offset;
        private final Rotation rotation;
        /**
         * Template names placed in order, one every 20 ticks. An empty list makes this location
         * place nothing.
         */
        private final List<String> animationSteps;

        public StructureLocation(BlockPos offset, Rotation rotation, List<String> animationSteps) {
            this.offset = offset;
            this.rotation = rotation;
            this.animationSteps = animationSteps;
        }
    }

    @Getter
    public static class SoundEffect {
        private final SoundEvent sound;
        private final float volume;
        private final float pitch;
        /**
         * The exact ticker value at which the sound plays. A value the ticker never reaches means
         * the sound never plays.
         */
        private final int tick;

        public SoundEffect(SoundEvent sound, float volume, float pitch, int tick) {
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
            this.tick = tick;
        }
    }
}
