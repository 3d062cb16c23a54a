package selnenor.vault.core.vault.objective.rune;

import selnenor.vault.core.Version;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.core.data.adapter.basic.EnumAdapter;
import selnenor.vault.core.data.sync.context.SyncContext;
import selnenor.vault.core.net.BitBuffer;
import selnenor.vault.core.data.key.TemplateKey;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.VaultRegistry;
import selnenor.vault.core.vault.challenge.base.animation.AbstractChallengeAnimation;
import selnenor.vault.core.vault.challenge.base.animation.AnimationState;
import selnenor.vault.core.world.data.tile.PartialTile;
import selnenor.vault.core.world.data.tile.TilePredicate;
import selnenor.vault.core.world.processor.tile.TileProcessor;
import selnenor.vault.core.world.processor.tile.WeightedTileProcessor;
import selnenor.vault.core.world.template.Template;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;

/**
 * Closes the rune boss room behind the runners when the fight is planned and opens it again once
 * the boss is beaten. The gate is built from the room style's three frames around the pillar, one
 * frame every ten ticks: closing places frames 1 to 3, opening clears them again from 3 to 1. The
 * state stays set when its time is up, so the fight can tell the room has opened.
 */
public class RuneBossAnimation extends AbstractChallengeAnimation<RuneBossAnimation.State> {
    private static final int FRAMES = 3;
    private static final int TICKS_PER_FRAME = 10;

    public RuneBossAnimation() {
        this.state = State.IDLE;
    }

    @Override
    protected State getIdleState() {
        return State.IDLE;
    }

    @Override
    public void onTick(ServerLevel world, BlockPos pos) {
        this.onTick(world, pos, RuneBossFight.RoomStyle.BOSS_1, null);
    }

    public void onTick(ServerLevel world, BlockPos origin, RuneBossFight.RoomStyle style, Vault vault) {
        if ((this.state == State.CLOSE_ROOM || this.state == State.OPEN_ROOM) && this.ticker % TICKS_PER_FRAME == 0 && !this.isCompleted()) {
            int step = Math.min(FRAMES - 1, this.ticker / TICKS_PER_FRAME);
            boolean closing = this.state == State.CLOSE_ROOM;
            int frame = closing ? step + 1 : FRAMES - step;
            TemplateKey key = VaultRegistry.TEMPLATE.getKey(style.getGateFrame(frame));
            Template template = key == null ? null : key.get(Version.latest());

            if (template != null) {
                this.place(world, template, origin, placement -> {
                    placement.addProcessor(TileProcessor.translate(origin));

                    if (!closing) {
                        placement.addProcessor(new WeightedTileProcessor().target(TilePredicate.TRUE).into(PartialTile.of(Blocks.f_50016_.m_49966_()), 1));
                    }
                });
            }

            world.m_5594_(null, origin, SoundEvents.f_12055_, SoundSource.BLOCKS, 1.0F, closing ? 0.6F : 0.9F);
        }

        this.ticker++;
    }

    /**
     * Sends the running step and how far it is, so clients close and open the room in step.
     */
    public void writeBits(BitBuffer buffer, SyncContext context) {
        Adapters.ofEnum(State.class, EnumAdapter.Mode.ORDINAL).writeBits(this.state, buffer);
        Adapters.INT_SEGMENTED_7.writeBits(this.ticker, buffer);
    }

    public void readBits(BitBuffer buffer, SyncContext context) {
        this.state = Adapters.ofEnum(State.class, EnumAdapter.Mode.ORDINAL).readBits(buffer).orElse(State.IDLE);
        this.ticker = Adapters.INT_SEGMENTED_7.readBits(buffer).orElse(0);
    }

    /**
     * Folds the step and its progress into the fight's sync hash.
     */
    long appendClientSyncState(long hash) {
        return RuneBossFights.mix(RuneBossFights.mix(hash, this.state.ordinal()), this.ticker);
    }

    public enum State implements AnimationState {
        IDLE(0),
        CLOSE_ROOM(30),
        OPEN_ROOM(30);

        private final int time;

        State(int time) {
            this.time = time;
        }

        @Override
        public int getTime() {
            return this.time;
        }
    }
}
