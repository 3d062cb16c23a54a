/*
 * Drives the gate-opening animation of the memory challenge. While the state is OPEN_GATE, every
 * tenth tick it picks the next stage template and stamps it at four fixed gate offsets around the
 * room position. At each gate a different block replaces red concrete. The stage index is ticker
 * divided by ten, capped at 5, so stages 0 to 5 are placed at ticks 0, 10, ..., 50. At tick 60,
 * the state's time, stage 5 is placed again and onStop ends the animation. Outside OPEN_GATE only
 * the ticker advances.
 */
package selnenor.vault.core.vault.challenge.memory;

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

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;

public class MemoryAnimation extends AbstractChallengeAnimation<MemoryAnimation.State> {
    /**
     * Gate offsets relative to the room position, each paired with the rotation its template
     * needs. The two gates on the X axis are turned a quarter turn and the two on the Z axis are
     * not.
     */
    public static final Map<BlockPos,Rotation> gates = new HashMap<>() {
        {
            put(new BlockPos(20,2,-1),Rotation.CLOCKWISE_90);
            put(new BlockPos(-22,2,-1),Rotation.CLOCKWISE_90);
            put(new BlockPos(-1,2,22),Rotation.NONE);
            put(new BlockPos(-1,2,-20),Rotation.NONE);
        }
    };

    /**
     * Replacement blocks, indexed by the loop counter, so the i-th gate in the map's iteration
     * order gets the i-th block.
     */
    public static final Block[] colours = { Blocks.f_50545_, Blocks.f_50494_, Blocks.f_50504_, Blocks.f_50495_ };


    public MemoryAnimation() {
        this.state = State.IDLE;
    }

    @Override
    protected State getIdleState() {
        return State.IDLE;
    }

    @Override
    public void onTick(ServerLevel world, BlockPos pos) {
        if (this.state == State.OPEN_GATE || this.state == State.CLOSE_GATE) {
            Template template = null;
            // Only every tenth tick places anything. On other ticks template stays null, so the
            // stop check below is skipped as well.
            if (ticker % 10 == 0) {
                gates.forEach((gp,r) -> world.m_5594_(null, new BlockPos(pos.m_123341_() + gp.m_123341_(), pos.m_123342_() + gp.m_123342_(), pos.m_123343_() + gp.m_123343_()), SoundEvents.f_12056_, SoundSource.BLOCKS, 1, 1.2F));
                // Closing runs the opening frames backwards.
                int gateStage = this.state == State.OPEN_GATE ? Math.min(5, ticker / 10) : 5 - Math.min(5, ticker / 10);
                template = VaultRegistry.TEMPLATE.getKey(VaultMod.id("vault/animations/memory/open/gate"+gateStage)).get(Version.latest());
            }
            if (template != null) {
                for (int i = 0; i < 4; i++) {
                    // Walks the map by skipping i entries, so which gate gets which colour follows
                    // the HashMap's iteration order, not the order of the put calls.
                    Map.Entry<BlockPos, Rotation> entry = gates.entrySet().stream().skip(i).findFirst().orElse(null);
                    if (entry == null)
                        continue;
                    BlockPos offset = entry.getKey();
                    Rotation rotation = entry.getValue();
                    // The template is first shifted one block along -Z, then rotated about the
                    // origin, then moved to the room position and finally to the gate offset.
                    // Reordering these steps would place or turn the gates differently.
                    this.placeWithColour(world, template, pos, settings -> {
                        settings.addProcessor(TileProcessor.translate(0,0,-1));
                        settings.addProcessor(TileProcessor.rotate(rotation, BlockPos.f_121853_, true));
                        settings.addProcessor(TileProcessor.translate(pos));
                        settings.addProcessor(TileProcessor.translate(offset));


                    }, colours[i%colours.length]);
                }

                // This is checked only on placement ticks, so with OPEN_GATE's time of 60 the stop
                // happens on the first multiple of ten at or past 60.
                if (this.ticker >= this.state.getTime()) {
                    this.onStop();
                }
            }
        }
        this.ticker++;
    }
    /**
     * Adds a processor that turns every red concrete tile into replaceBlock's state with weight 1.
     * It is registered before the caller's transforms, and the rest of the setup is handed to
     * configurator.
     */
    protected void placeWithColour(ServerLevel world, Template template, BlockPos pos, Consumer<PlacementSettings> configurator, Block replaceBlock) {
        this.place(world, template, pos, settings -> {
            settings.addProcessor(new WeightedTileProcessor()
                    .target("minecraft:red_concrete")
                    .into(PartialTile.of(replaceBlock.m_49966_()), 1));
            configurator.accept(settings);
        });
    }



    public enum State implements AnimationState {
        /**
         * Times are in ticks. IDLE has none, and OPEN_GATE lasts 60, which covers the six ten-tick
         * stages.
         */
        IDLE(0),OPEN_GATE(60),CLOSE_GATE(60);
        private final int time;

        State(int customTime) {
            this.time = customTime;
        }

        @Override
        public int getTime() {
            return this.time;
        }
    }
}
