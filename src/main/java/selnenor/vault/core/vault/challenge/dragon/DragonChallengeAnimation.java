/*
 * Animates the dragon challenge's four gates: while closing it stamps fire-breath templates of
 * growing size every ten ticks, and while opening it plays a sound and places the same shapes with
 * every tile rewritten to one fixed block state. The state, ticker, place and onStop come from
 * AbstractChallengeAnimation; onTick adds one to ticker per call and calls onStop once ticker
 * reaches the state's time.
 */
package selnenor.vault.core.vault.challenge.dragon;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.challenge.base.animation.AbstractChallengeAnimation;
import selnenor.vault.core.vault.challenge.base.animation.AnimationState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.processor.tile.WeightedTileProcessor;
import selnenor.vault.core.world.template.Template;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;

public class DragonChallengeAnimation extends AbstractChallengeAnimation<DragonChallengeAnimation.State> {
    @Override
    protected State getIdleState() {
        return State.IDLE;
    }

    public DragonChallengeAnimation() {
        this.state = State.IDLE;
    }

    public enum State implements AnimationState {
        IDLE(0),
        CLOSE_GATE(30),
        OPEN_GATE(30);

        private final int time;

        State(int time) {
            this.time = time;
        }

        @Override
        public int getTime() {
            return this.time;
        }
    }

    /**
     * Offsets of the four gates from the challenge position, 20 blocks out along one axis at
     * height 15, each with the rotation applied to its template.
     */
    public static final Map<BlockPos, Rotation> gates = new HashMap<>() {{
        put(new BlockPos(20, 15, 0), Rotation.COUNTERCLOCKWISE_90);
        put(new BlockPos(-20, 15, 0), Rotation.CLOCKWISE_90);
        put(new BlockPos(0, 15, 20), Rotation.NONE);
        put(new BlockPos(0, 15, -20), Rotation.CLOCKWISE_180);
    }};

    @Override
    public void onTick(ServerLevel world, BlockPos pos) {
        if (state == State.CLOSE_GATE) {
            Template template = null;
            int step;
            // Placement happens only on ticks 0, 10, 20 and 30; step runs 1, 2, 3 and stays 3 at
            // tick 30 because of the min.
            if (ticker % 10 == 0) {
                step = Math.min(2, ticker / 10) + 1;

                template = VaultRegistry.TEMPLATE.getKey(VaultMod.id("vault/animations/dragon/firebreath" + step)).get(Version.latest());
            } else {
                step = -1;
            }

            if (template != null) {
                for (int i = 0; i < 4; i++) {
                    // skip(i) walks the map in its own order, so i from 0 to 3 visits each gate
                    // once; gate is null only if fewer than four entries exist.
                    Map.Entry<BlockPos, Rotation> gate = gates.entrySet().stream().skip(i).findFirst().orElse(null);
                    if (gate == null) continue;
                    BlockPos finalDir = gate.getKey();
                    Rotation finalRotation = gate.getValue();
                    place(world, template, pos, placement -> {
                        // Processors apply in order: shift by -1 in x and a step-based z (0, -5,
                        // -11 for steps 1 to 3), rotate about the origin, then move to pos plus
                        // the gate offset.
                        placement.addProcessor(TileProcessor.translate(-1, 0, step == -1 ? 0 : step == 3 ? -11 : step == 2 ? -5 : 0));
                        placement.addProcessor(TileProcessor.rotate(finalRotation, BlockPos.f_121853_, true));
                        placement.addProcessor(TileProcessor.translate(pos));
                        placement.addProcessor(TileProcessor.translate(finalDir));
                    });
                }

                // Checked only on placement ticks, so with time 30 the last template goes down at
                // tick 30 and onStop follows in that call.
                if (ticker >= state.getTime()) {
                    this.onStop();
                }
            }
        } else if (state == State.OPEN_GATE) {
            Template template = null;
            int step;
            if (ticker % 10 == 0) {
                // Plays at pos, once per gate, so four times per placement tick.
                gates.forEach((finalDir, finalRotation) -> world.m_5594_(null, pos, SoundEvents.f_12055_, SoundSource.BLOCKS, 1F, 0.8F));

                step = Math.min(2, ticker / 10) + 1;

                template = VaultRegistry.TEMPLATE.getKey(VaultMod.id("vault/animations/dragon/firebreath" + step)).get(Version.latest());
            } else {
                step = -1;
            }

            if (template != null) {
                for (int i = 0; i < 4; i++) {
                    Map.Entry<BlockPos, Rotation> gate = gates.entrySet().stream().skip(i).findFirst().orElse(null);
                    if (gate == null) continue;
                    BlockPos finalDir = gate.getKey();
                    Rotation finalRotation = gate.getValue();
                    place(world, template, pos, placement -> {
                        placement.addProcessor(TileProcessor.translate(-1, 0, step == -1 ? 0 : step == 3 ? -11 : step == 2 ? -5 : 0));
                        placement.addProcessor(TileProcessor.rotate(finalRotation, BlockPos.f_121853_, true));
                        placement.addProcessor(TileProcessor.translate(pos));
                        placement.addProcessor(TileProcessor.translate(finalDir));

                        // Added after the moves, it rewrites every tile to one block state,
                        // covering the positions closing filled.
                        placement.addProcessor(new WeightedTileProcessor().target(TilePredicate.TRUE).into(PartialTile.of(Blocks.f_50016_.m_49966_()), 1));
                    });
                }

                if (ticker >= state.getTime()) {
                    this.onStop();
                }
            }
        }
        // Advances on every call, including ticks without placement.
        ticker++;
    }
}
