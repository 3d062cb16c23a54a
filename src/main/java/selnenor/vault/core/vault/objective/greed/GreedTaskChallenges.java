/*
 * Runs a Task Challenges cluster event as a one-row bingo card that the runners inside the cluster
 * must clear. canRoll checks that a card can be generated for the vault level, and createCard
 * builds one and trims it to three tasks. start then attaches the card to a task context whose
 * player source is kept in step with the cluster runners on each tick. scaleForParty may raise the
 * targets for larger parties. Every tick, the card's sync hash is compared with the last one so
 * the seal is only told when something visible changed. finish detaches the card and clears the
 * seal's event bingo.
 */
package selnenor.vault.core.vault.objective.greed;

import selnenor.vault.VaultMod;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.task.BingoTask;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.TaskSyncState;
import selnenor.vault.task.counter.TargetTaskCounter;
import selnenor.vault.task.source.EntityTaskSource;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Task Challenges cluster event: a small {@link BingoTask} card worked on by the runners inside the
 * cluster. The event completes once every task on the card is completed.
 */
public final class GreedTaskChallenges implements GreedClusterEvent {

    private static final ResourceLocation CARD_POOL = VaultMod.id("greed_task_challenges");
    private static final int TASK_COUNT = 3; // card width
    private static final int CARD_ROWS = 1;  // card height

    private final GreedSeal seal;
    private final int clusterIndex;
    private final BingoTask card;
    private final EntityTaskSource playersInside;
    private final TaskContext context;
    /**
     * False until the first tick stores a hash, so that first tick always notifies the seal, even
     * when the hash happens to equal the default of 0 held in lastSyncState.
     */
    private boolean syncStateKnown;
    private long lastSyncState;

    private GreedTaskChallenges(GreedSeal seal, int clusterIndex, BingoTask card,
                                EntityTaskSource playersInside, TaskContext context) {
        this.seal = seal;
        this.clusterIndex = clusterIndex;
        this.card = card;
        this.playersInside = playersInside;
        this.context = context;
    }

    /**
     * Whether the bingo config can supply a card with tasks available at this vault's level.
     */
    public static boolean canRoll(Vault vault) {
        int vaultLevel = vault.get(Vault.LEVEL).get();
        // Needs both a generated card and tasks configured up to this level; an empty result from
        // generate gives false rather than an exception.
        return ModConfigs.BINGO.generate(CARD_POOL, vaultLevel)
                .filter(card -> card.getConfig().hasTasksUpTo(vaultLevel))
                .isPresent();
    }

    /**
     * Generates a card from the Task Challenges pool and sizes it to a single row of tasks.
     */
    static BingoTask createCard(Vault vault) {
        int vaultLevel = vault.get(Vault.LEVEL).get();
        // Throws IllegalStateException when no card comes back for the pool at this level, so an
        // unusable pool fails here and not later during ticking.
        BingoTask card = ModConfigs.BINGO.generate(CARD_POOL, vaultLevel)
                .orElseThrow(() -> new IllegalStateException(
                        "bingo.json has no pool " + CARD_POOL + " for vault level " + vaultLevel));
        // Resizes the generated card to 3 wide by 1 high, so the card holds 3 children for
        // scaleForParty and the completion check.
        card.getConfig().setSize(TASK_COUNT, CARD_ROWS);
        return card;
    }

    /** Attaches the card to a task context that tracks the runners inside the cluster. */
    static GreedTaskChallenges start(VirtualWorld world, Vault vault, GreedSeal seal,
            BingoTask card, int clusterIndex, long seed) {
        // The entity source starts with no players and gets them from trackPlayersInside on each
        // tick; its random source is scrambled from the caller's seed.
        EntityTaskSource playersInside = EntityTaskSource.ofUuids(JavaRandom.ofScrambled(seed));
        TaskContext context = TaskContext.of(playersInside, world.m_142572_()).setVault(vault);
        // The card must be attached to this context before onTick or onDetach are called on it.
        card.onAttach(context);
        return new GreedTaskChallenges(seal, clusterIndex, card, playersInside, context);
    }

    /** Scales every task's targets by the number of runners beyond the first. */
    void scaleForParty(int runners) {
        // The first runner counts as the base. For example, 3 runners pass 2 extra players, while
        // 1 or 0 runners pass 0, so a solo or empty party leaves the targets at their base values.
        int extraPlayers = Math.max(0, runners - 1);
        // Covers every child of the card by index, width times height, which is 3 children after
        // createCard.
        for (int i = 0; i < card.getWidth() * card.getHeight(); i++) {
            TargetTaskCounter.scaleTargetsForParty(card.getChild(i), extraPlayers, context);
        }
        // Always notifies the seal, because the targets may have changed even though no task
        // progressed.
        seal.markEventBingoChanged();
    }

    /**
     * Tick the card. Syncs the playersInside set against the current cluster runner set, ticks the
     * card, then marks the seal's bingo state changed only when the card's sync state actually changed.
     */
    void tick(Set<UUID> runnersInsideCluster) {
        trackPlayersInside(runnersInsideCluster);
        // The player set is updated first, so the card ticks against the runners who are inside at
        // this moment.
        card.onTick(context);

        long syncState = TaskSyncState.hash(card);
        if (syncStateKnown && syncState == lastSyncState) return;
        syncStateKnown = true;
        lastSyncState = syncState;
        seal.markEventBingoChanged();
    }

    /**
     * Brings the tracked players in line with the current cluster runners, removing those who left and
     * adding those who entered.
     */
    private void trackPlayersInside(Set<UUID> runnersInsideCluster) {
        Set<UUID> existing = playersInside.getUuids();
        // If the sets are equal, no changes are made to the task source.
        if (existing.equals(runnersInsideCluster)) return;
        // Loops over a copy, so removals made through playersInside cannot disturb the loop even
        // if getUuids returns a live set. For example, tracked {A,B} and runners {B,C} remove A
        // here and add C below.
        for (UUID id : new HashSet<>(existing)) {
            if (!runnersInsideCluster.contains(id)) playersInside.remove(id);
        }
        for (UUID id : runnersInsideCluster) {
            if (!existing.contains(id)) playersInside.add(id);
        }
    }

    @Override public int clusterIndex() { return clusterIndex; }
    /**
     * Requires a populated card, so a card with no tasks never counts as complete just because it
     * has nothing left to finish.
     */
    @Override public boolean isComplete() { return card.isPopulated() && card.areAllCompleted(); }
    /**
     * This event has no single finish spot and no single finisher, so both stay empty.
     */
    @Override public Optional<BlockPos> finishSpot() { return Optional.empty(); }
    @Override public Optional<UUID> finisherId() { return Optional.empty(); }
    @Override public void playFinish(ServerLevel world, BlockPos spot) {
        // Emits two different sound events at the spot on the block channel, one after the other,
        // with different volume and pitch.
        world.m_5594_(null, spot, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.9F, 1.2F);
        world.m_5594_(null, spot, SoundEvents.f_12211_, SoundSource.BLOCKS, 1.0F, 1.0F);
    }
    @Override public void finish() {
        // Detaches the card before the seal drops its event bingo state.
        release();
        seal.clearEventBingo();
    }

    /**
     * Detaches the card from its task context.
     */
    void release() {
        card.onDetach();
    }
}
