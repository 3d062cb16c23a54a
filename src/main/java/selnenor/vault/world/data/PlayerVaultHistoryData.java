package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.vault.Vault;
import selnenor.vault.core.vault.stat.StatTotals;
import selnenor.vault.core.vault.stat.StatsCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

// Keeps each player's vault totals.
// It is built from the saved vault files once, after an update.
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerVaultHistoryData extends SavedData {

    /**
     * Name the saved data is looked up under in get. Renaming it means stored totals are no longer
     * found and an empty store is created.
     */
    private static final String DATA_NAME = "the_vault_PlayerVaultHistory";

    // the one-time count gets at most this much time on each server tick
    private static final long BACKGROUND_BUILD_NANOS_PER_TICK = 5_000_000L; // 5 ms per server tick
    /**
     * These keys are shared by load and m_7176_. Renaming one means values saved under the old key
     * read back as missing.
     */
    private static final String KEY_BUILT_FROM_SNAPSHOTS = "builtFromSnapshots";
    private static final String KEY_PLAYERS = "players";
    private static final String KEY_VAULT_IDS = "vaultIds";
    private static final String KEY_TOTALS = "totals";

    // per-player totals, plus the list of their vaults (used to count each vault once)
    private final Map<UUID, PlayerVaultHistory> historyByPlayer = new HashMap<>();

    // true once a one-time count of the old vaults has finished
    private boolean builtFromSnapshots;

    // the one-time count still going; null once it has finished (or none is running)
    private SnapshotBuild runningBuild;

    public StatTotals getTotals(UUID playerId) {
        PlayerVaultHistory history = this.historyByPlayer.get(playerId);

        // An unknown player gets a new empty StatTotals that is not stored, so changes to it are
        // lost. For a known player the stored object itself is returned.
        return history == null ? new StatTotals() : history.totals;
    }

    public Set<UUID> getVaultIds(UUID playerId) {
        PlayerVaultHistory history = this.historyByPlayer.get(playerId);

        // A read-only view, not a copy: vaults recorded later show up in it.
        return history == null ? Set.of() : Collections.unmodifiableSet(history.vaultIds);
    }

    // adds a vault to the totals of every player who took part.
    // every vault is only counted once per player
    public void recordFinishedVault(Vault finishedVault) {
        UUID vaultId = finishedVault.get(Vault.ID);
        StatsCollector statsCollector = finishedVault.get(Vault.STATS);

        // A vault without an id or stats adds nothing for anyone.
        if (vaultId == null || statsCollector == null) {
            return;
        }

        for (Object playerKey : statsCollector.getMap().keySet()) {
            // Only UUID keys of the stats map count as players; any other key is skipped.
            if (!(playerKey instanceof UUID playerId)) {
                continue;
            }

            PlayerVaultHistory history = this.historyByPlayer.computeIfAbsent(playerId, key -> new PlayerVaultHistory());

            // The id is added before the merge, so a vault whose merge throws is still treated as
            // counted and is never retried.
            if (!history.vaultIds.add(vaultId)) {
                continue; // this vault is already part of the totals
            }

            // Runs before the merge, so it is reached even when the merge throws.
            this.m_77762_();

            try {
                history.totals.mergeVault(playerId, finishedVault);
            } catch (RuntimeException mergeFailure) {
                // the totals of this vault are lost, but the server keeps running
                VaultMod.LOGGER.error("Vault history: could not add vault {} to the totals of player {}",
                        vaultId, playerId, mergeFailure);
            }
        }
    }

    // true while old vaults are still being counted after an update
    public boolean isCounting() {
        return this.runningBuild != null;
    }

    // how far the one-time count has gone, in percent (100 once it is done)
    public int getCountedPercent() {
        return this.runningBuild == null ? 100 : this.runningBuild.countedPercent();
    }

    // tells a player that the one-time count is still running
    public void sendStillCountingNotice(ServerPlayer player) {
        if (!this.isCounting()) {
            return;
        }

        player.m_6352_(new TextComponent("Your vault history is still being counted after the update ("
                + this.getCountedPercent() + "% done). Older vaults show up in a minute or two.")
                .m_130940_(ChatFormatting.GRAY), Util.f_137441_);
    }

    public void forget(UUID playerId) {
        // A reset during the count would be partly refilled by the vaults still queued, leaving a
        // mix of old and new totals.
        if (this.isCounting()) {
            throw new IllegalStateException("Vault history of " + playerId + " can't be reset while the one-time count runs");
        }

        if (this.historyByPlayer.remove(playerId) != null) {
            this.m_77762_();
        }
    }

    private void startBuildIfNeeded() {
        // The running count is not saved. After a restart mid-count it starts over from the first
        // vault, and the vault id sets keep already counted vaults from being added twice.
        if (this.builtFromSnapshots || this.runningBuild != null) {
            return;
        }

        List<UUID> storedVaultIds = VaultSnapshots.getStoredVaultIds();

        // With nothing stored the count is marked done at once and never checked again.
        if (storedVaultIds.isEmpty()) {
            this.markBuilt();
        } else {
            // Only a non-empty list gets here, so countedPercent never divides by zero.
            this.runningBuild = new SnapshotBuild(storedVaultIds);
        }
    }

    private void continueBuildInBackground() {
        if (this.runningBuild == null) {
            return;
        }

        // The budget is checked after each vault, so at least one vault is read per tick, and a
        // tick can run over by one vault's read time.
        this.runningBuild.countFor(BACKGROUND_BUILD_NANOS_PER_TICK, this);

        if (this.runningBuild.isDone()) {
            this.completeBuild();
        }
    }

    private void completeBuild() {
        this.runningBuild = null;
        this.markBuilt();
    }

    private void markBuilt() {
        this.builtFromSnapshots = true;
        this.m_77762_();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        PlayerVaultHistoryData data = get(event.getServer());

        // the one-time count starts here and then runs a little on every server tick
        data.startBuildIfNeeded();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs the count, so the 5 ms budget is spent once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server != null) {
            get(server).continueBuildInBackground();
        }
    }

    public static PlayerVaultHistoryData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                PlayerVaultHistoryData::load,
                PlayerVaultHistoryData::new,
                DATA_NAME
        );
    }

    private static PlayerVaultHistoryData load(CompoundTag tag) {
        PlayerVaultHistoryData data = new PlayerVaultHistoryData();
        data.builtFromSnapshots = tag.m_128471_(KEY_BUILT_FROM_SNAPSHOTS);

        CompoundTag players = tag.m_128469_(KEY_PLAYERS);

        for (String playerKey : players.m_128431_()) {
            UUID playerId;

            try {
                playerId = UUID.fromString(playerKey);
            } catch (IllegalArgumentException notAPlayerId) {
                // The skipped entry is not kept, so the next save drops it.
                VaultMod.LOGGER.error("Vault history: skipped an entry with a broken player id '{}'", playerKey);
                continue;
            }

            CompoundTag playerTag = players.m_128469_(playerKey);
            PlayerVaultHistory history = new PlayerVaultHistory();

            // Ids are written as int-array tags in m_7176_, so the list is read with that element
            // type.
            ListTag vaultIds = playerTag.m_128437_(KEY_VAULT_IDS, Tag.TAG_INT_ARRAY);

            for (Tag uuidTag : vaultIds) {
                history.vaultIds.add(NbtUtils.m_129233_(uuidTag));
            }

            history.totals.deserializeNBT(playerTag.m_128469_(KEY_TOTALS));
            data.historyByPlayer.put(playerId, history);
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_(KEY_BUILT_FROM_SNAPSHOTS, this.builtFromSnapshots);

        CompoundTag players = new CompoundTag();

        this.historyByPlayer.forEach((playerId, history) -> {
            ListTag vaultIds = new ListTag();
            history.vaultIds.forEach(vaultId -> vaultIds.add(NbtUtils.m_129226_(vaultId)));

            CompoundTag playerTag = new CompoundTag();
            playerTag.m_128365_(KEY_VAULT_IDS, vaultIds);
            playerTag.m_128365_(KEY_TOTALS, history.totals.serializeNBT());

            players.m_128365_(playerId.toString(), playerTag);
        });

        tag.m_128365_(KEY_PLAYERS, players);
        return tag;
    }

    // totals are merged (instead of kept per vault); the set of vault
    // ids is kept only to count each vault once per player
    private static final class PlayerVaultHistory {
        /**
         * Insertion order keeps the saved list in the order vaults were recorded.
         */
        private final Set<UUID> vaultIds = new LinkedHashSet<>();
        private final StatTotals totals = new StatTotals();
    }

    // counts the still-saved old vaults a little at a time, so a big
    // conversion is not done all at once (and does not block the server)
    private static final class SnapshotBuild {
        private final List<UUID> storedVaultIds;
        private int nextIndex;

        private SnapshotBuild(List<UUID> storedVaultIdsOldestFirst) {
            // the newest vaults are counted first
            List<UUID> newestFirst = new ArrayList<>(storedVaultIdsOldestFirst);
            Collections.reverse(newestFirst);
            this.storedVaultIds = newestFirst;
        }

        // counts old vaults until the budget is used up or the list ends
        private void countFor(long budgetNanos, PlayerVaultHistoryData history) {
            long startNanos = System.nanoTime();

            while (!this.isDone()) {
                UUID vaultId = this.storedVaultIds.get(this.nextIndex++);

                // read as a finished vault but never cached
                Optional<Vault> finishedVault = VaultSnapshots.readFinishedVaultWithoutCaching(vaultId);

                // A vault that can't be read is skipped but still counts toward the percent.
                if (finishedVault.isPresent()) {
                    history.recordFinishedVault(finishedVault.get());
                }

                if (System.nanoTime() - startNanos >= budgetNanos) {
                    break; // continued on the next server tick
                }
            }
        }

        private boolean isDone() {
            return this.nextIndex >= this.storedVaultIds.size();
        }

        private int countedPercent() {
            // 100L keeps the product in long range. Example: 37 of 150 read gives 3700 / 150 = 24,
            // truncated.
            return (int) (100L * this.nextIndex / this.storedVaultIds.size());
        }
    }
}
