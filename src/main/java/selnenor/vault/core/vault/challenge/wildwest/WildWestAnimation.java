/*
 * Animates gates in a challenge room by repeatedly stamping stage templates at each registered
 * gate offset around a base position. The shared ticker advances on every onTick call. In
 * CLOSE_ROOM and OPEN_ROOM, every tenth tick plays a sound at each gate and loads a stage template
 * whose index grows with the ticker. placeGates then places that template once per gate through
 * placeWithSandstone. Gates must be registered with addGate before any tick has a visible effect.
 */
package selnenor.vault.core.vault.challenge.wildwest;

import selnenor.vault.VaultMod;
import selnenor.vault.core.Version;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.challenge.base.animation.AbstractChallengeAnimation;
import selnenor.vault.core.vault.challenge.base.animation.AnimationState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.processor.tile.WeightedTileProcessor;
import selnenor.vault.core.world.template.PlacementSettings;
import selnenor.vault.core.world.template.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import lombok.Getter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;

public class WildWestAnimation extends AbstractChallengeAnimation<WildWestAnimation.State> {

    /**
     * Keys are offsets relative to the base position given to onTick; adding the same offset again
     * replaces its rotation.
     */
    @Getter
    private final Map<BlockPos, Rotation> gates = new HashMap<>();

    public WildWestAnimation() {
        this.state = State.IDLE;
    }

    public void addGate(BlockPos offset, Rotation rotation) {
        this.gates.put(offset, rotation);
    }

    public enum State implements AnimationState {
        IDLE(0),
        CLOSE_ROOM(50),
        OPEN_ROOM(60);

        private final int time;

        State(int time) {
            this.time = time;
        }

        @Override
        public int getTime() {
            return this.time;
        }
    }

    @Override
    protected State getIdleState() {
        return State.IDLE;
    }

    @Override
    public void onTick(ServerLevel world, BlockPos pos) {
        // The ticker still advances while nothing is placed, so stage indices depend on every tick
        // counted so far.
        if (this.gates.isEmpty() || this.state == State.IDLE || this.isCompleted()) {
            this.ticker++;
            return;
        }

        if (this.state == State.CLOSE_ROOM) {
            Template template = null;

            if (this.ticker % 10 == 0) {
                this.gates.forEach((offset, rotation) ->
                        world.m_5594_(null, pos.m_141952_(offset), SoundEvents.f_12055_, SoundSource.BLOCKS, 1F, 0.8F));

                // Ticker 20 gives stage 2; from ticker 40 on, the cap keeps stage 4, so the last
                // closing template is placed again every ten ticks.
                int stage = Math.min(4, this.ticker / 10);
                template = VaultRegistry.TEMPLATE.getKey(VaultMod.id("vault/animations/memory/gate" + stage)).get(Version.latest());
            }

            // Stays null on ticks that are not multiples of ten, so nothing is placed on those
            // ticks.
            if (template != null) {
                this.placeGates(world, pos, template);
            }
        } else if (this.state == State.OPEN_ROOM) {
            Template template = null;

            if (this.ticker % 10 == 0) {
                this.gates.forEach((offset, rotation) ->
                        world.m_5594_(null, pos.m_141952_(offset), SoundEvents.f_12056_, SoundSource.BLOCKS, 1F, 1.2F));

                // Opening has one more stage than closing: ticker 50 and later give stage 5.
                int stage = Math.min(5, this.ticker / 10);
                template = VaultRegistry.TEMPLATE.getKey(VaultMod.id("vault/animations/memory/open/gate" + stage)).get(Version.latest());
            }

            if (template != null) {
                this.placeGates(world, pos, template);
            }
        }

        // Incremented after the work, so the first active tick uses the ticker value as it stood
        // on entry.
        this.ticker++;
    }

    private void placeGates(ServerLevel world, BlockPos pos, Template template) {
        for (Map.Entry<BlockPos, Rotation> entry : this.gates.entrySet()) {
            BlockPos offset = entry.getKey();
            Rotation rotation = entry.getValue();

            // The order matters: the shift and rotation run about the origin before moving to pos
            // plus offset, so each gate turns in place instead of swinging around the world
            // origin.
            this.placeWithSandstone(world, template, pos, settings -> {
                settings.addProcessor(TileProcessor.translate(0, 0, -1));
                settings.addProcessor(TileProcessor.rotate(rotation, BlockPos.f_121853_, true));
                settings.addProcessor(TileProcessor.translate(pos));
                settings.addProcessor(TileProcessor.translate(offset));
            });
        }
    }

    private void placeWithSandstone(ServerLevel world, Template template, BlockPos pos, Consumer<PlacementSettings> configurator) {
        this.place(world, template, pos, settings -> {
            // Added before the caller's processors, this swaps every minecraft:red_concrete tile
            // for the default state of Blocks.f_50062_ with weight 1.
            settings.addProcessor(new WeightedTileProcessor()
                    .target("minecraft:red_concrete")
                    .into(PartialTile.of(Blocks.f_50062_.m_49966_()), 1)
            );

            configurator.accept(settings);
        });
    }
}
