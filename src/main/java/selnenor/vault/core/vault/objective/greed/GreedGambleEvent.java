/*
 * Adapts the GreedEventGamble stored on a GreedSeal to the GreedClusterEvent lifecycle. Apart from
 * the ranOut flag it keeps no gamble state of its own and re-reads the seal on every call. If the
 * seal holds no gamble, startClock and tick do nothing and isComplete is false. Calls run start,
 * then startClock, then tick on each update until isComplete or isFailed turns true. finish then
 * removes the gamble from the seal.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.core.vault.objective.GreedRushObjective;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

// Cluster-event lifecycle wrapper around the GreedEventGamble state carried by the seal.
public final class GreedGambleEvent implements GreedClusterEvent {

    private final GreedSeal seal;
    private final int clusterIndex;

    // Set once the gamble clock runs out before the bar reaches its target.
    private volatile boolean ranOut;

    private GreedGambleEvent(GreedSeal seal, int clusterIndex) {
        this.seal = seal;
        this.clusterIndex = clusterIndex;
    }

    /**
     * Only builds the gamble value; attaching it to a seal happens elsewhere.
     */
    static GreedEventGamble createGamble(int greed, int seconds) {
        return GreedEventGamble.of(greed, seconds);
    }

    static GreedGambleEvent start(GreedSeal seal, int clusterIndex) {
        return new GreedGambleEvent(seal, clusterIndex);
    }

    private Optional<GreedEventGamble> gamble() {
        return this.seal.getEventGamble();
    }

    // Starts the gamble clock once, scaling the staked Greed by the party multiplier.
    void startClock(long gameTime, GreedRushObjective.BarPosition bar, double partyMultiplier) {
        this.gamble().ifPresent(gamble -> {
            if (!gamble.isRunning()) {
                // The isRunning check keeps a repeat call from restarting the clock. The stake is
                // rounded, so 100 Greed at multiplier 1.5 becomes 150.
                gamble.start(gameTime, bar, (int) Math.round(gamble.getGreed() * partyMultiplier));
            }
        });
    }

    // Reaching the target wins the gamble; otherwise running out of time fails it.
    void tick(long gameTime, GreedRushObjective.BarPosition bar) {
        this.gamble().ifPresent(gamble -> {
            // Ticks before startClock, or after a win, change nothing.
            if (!gamble.isRunning() || gamble.isWon()) return;
            // The target is checked before the timeout, so reaching it on the tick the time runs
            // out still counts as a win.
            if (gamble.isReachedBy(bar)) {
                gamble.markWon();
            } else if (gamble.hasRunOut(gameTime)) {
                // Never cleared, so a failed event stays failed.
                this.ranOut = true;
            }
        });
    }

    @Override
    public int clusterIndex() {
        return this.clusterIndex;
    }

    @Override
    public boolean isComplete() {
        // Reads the seal live, so this turns false again once finish has cleared the gamble.
        return this.gamble().filter(GreedEventGamble::isWon).isPresent();
    }

    @Override
    public boolean isFailed() {
        return this.ranOut;
    }

    @Override
    public Optional<BlockPos> finishSpot() {
        // A gamble has no finish spot or finisher, so both queries return empty.
        return Optional.empty();
    }

    @Override
    public Optional<UUID> finisherId() {
        return Optional.empty();
    }

    @Override
    public void playFinish(ServerLevel world, BlockPos spot) {
        world.m_5594_(null, spot, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.9F, 1.4F);
        world.m_5594_(null, spot, SoundEvents.f_12211_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void finish() {
        // The event keeps no gamble of its own, so clearing the seal's entry is the whole
        // teardown.
        this.seal.clearEventGamble();
    }
}
