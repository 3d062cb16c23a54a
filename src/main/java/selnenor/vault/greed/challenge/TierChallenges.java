/*
 * Tracks each player's greed challenge rows from GREED_CHALLENGES. The singleton is registered
 * with VaultTaskAttachments through init; the callbacks below choose which rows attach as tasks in
 * a greed vault and receive completion, progress and vault-exit events. Finished rows are paid out
 * through claim, which gives coins and may award tier crates. Per-player state lives in
 * TierChallengesData; every change calls m_77762_ on it and then sync, which rebuilds and sends
 * the full row list. On login, any earned crates are awarded before the first sync.
 */
package selnenor.vault.greed.challenge;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.greed.GreedBoxConfig;
import selnenor.vault.config.greed.GreedChallengesConfig;
import selnenor.vault.core.vault.greed.GreedVaults;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundToastMessage;
import selnenor.vault.network.message.greed.ClientboundTierChallengesMessage;
import selnenor.vault.task.Task;
import selnenor.vault.task.board.TaskTargets;
import selnenor.vault.task.board.VaultTaskAttachments;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.TierChallengesData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class TierChallenges implements VaultTaskAttachments.Board {
    /**
     * The class holds no instance state, so this single instance only connects the overrides to
     * the shared per-player data.
     */
    private static final TierChallenges INSTANCE = new TierChallenges();
    private static final String TOAST_ICON = "gui/modifiers/greed";

    private TierChallenges() {
    }

    public static void init() {
        VaultTaskAttachments.register(INSTANCE);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Crates are awarded before the sync so that the first message already includes any tier
        // crates claimed here.
        if (event.getPlayer() instanceof ServerPlayer player) {
            awardEarnedTierCrates(player);
            sync(player);
        }
    }

    // Tier of the greed vault being played, capped at the player's own greed tier; 0 outside one
    @Override
    public int getAttachmentKey(ServerPlayer player) {
        // Example: a tier-5 greed vault played with greed tier 3 yields 3. With no vault or no
        // played tier the result is 0, which getTasksToAttach treats as nothing to track.
        return ServerVaults.get(player.m_183503_())
                .flatMap(GreedVaults::playedGreedTier)
                .map(tier -> Math.min(tier, greedTierOf(player)))
                .orElse(0);
    }

    @Override
    public List<VaultTaskAttachments.BoardTask> getTasksToAttach(ServerPlayer player) {
        int trackedTier = getAttachmentKey(player);

        if (trackedTier <= 0) {
            return List.of();
        }

        PlayerTierChallenges challenges = challengesOf(player);
        List<VaultTaskAttachments.BoardTask> tasks = new ArrayList<>();


        for (GreedChallengesConfig.Row row : ModConfigs.GREED_CHALLENGES.getRows()) {
            // A row attaches only when it has a task, its tier is within the tracked tier, and it
            // is neither finished nor claimed. For example, with tracked tier 3 a tier-4 row is
            // left out.
            if (row.getTask() == null || row.getTier() > trackedTier || challenges.isFinished(row.getId()) || challenges.isClaimed(row.getId())) {
                continue;
            }

            // The board task is keyed by row id, which is how onTaskCompleted finds the row again.
            tasks.add(new VaultTaskAttachments.BoardTask(row.getId(), challenges.progressTaskOf(row)));
        }

        return tasks;
    }

    @Override
    public void onTaskCompleted(ServerPlayer player, VaultTaskAttachments.BoardTask boardTask) {
        // A key that no longer matches any config row is ignored, so nothing is finished or saved.
        ModConfigs.GREED_CHALLENGES.getRow(boardTask.key()).ifPresent(row -> {
            markFinished(player, row);
            changed(player);
        });
    }

    private static void markFinished(ServerPlayer player, GreedChallengesConfig.Row row) {
        challengesOf(player).markFinished(row.getId());
        ModNetwork.sendTo(new ClientboundToastMessage("Greed Achievement complete", row.getText(), VaultMod.id(TOAST_ICON)), player);
    }

    @Override
    public void onVaultLeft(MinecraftServer server, UUID playerId) {
        TierChallengesData data = TierChallengesData.get(server);

        // Only a player id is available here, so the data is updated by UUID and no sync is sent.
        if (data.getChallenges(playerId).forgetSingleVaultProgress()) {
            data.m_77762_();
        }
    }

    @Override
    public void onProgressChanged(ServerPlayer player) {
        changed(player);
    }

    public static void claim(ServerPlayer player, String rowId) {
        Optional<GreedChallengesConfig.Row> row = ModConfigs.GREED_CHALLENGES.getRow(rowId);
        PlayerTierChallenges challenges = challengesOf(player);
        // Unknown, unfinished or already claimed rows return silently, so a repeated claim request
        // cannot pay twice.
        if (row.isEmpty() || !challenges.isFinished(rowId) || challenges.isClaimed(rowId)) {
            return;
        }

        // The row is marked claimed before any payout, so the crate count in awardEarnedTierCrates
        // below already includes it.
        challenges.markClaimed(rowId);
        List<ItemStack> coins = new ArrayList<>();
        GreedBoxConfig.addGreedCoins(coins, ModConfigs.GREED_CHALLENGES.getCoinsPerRow(row.get()));
        coins.forEach(stack -> EntityHelper.giveItem(player, stack));

        // A crate awarded by this claim plays a sound at volume 0.6 and pitch 1.0; otherwise a
        // different sound plays at volume 0.5 and pitch 1.2.
        if (awardEarnedTierCrates(player)) {
            player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 0.6F, 1.0F);
        } else {
            player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 0.5F, 1.2F);
        }
        changed(player);
    }

    // Gives a crate for every tier whose claimed core rows reach the required count
    private static boolean awardEarnedTierCrates(ServerPlayer player) {
        // With the config switch off, no crates are given and both login and claim skip crate
        // handling.
        if (!ModConfigs.GREED_CHALLENGES.isTierCompleteCrate()) {
            return false;
        }

        PlayerTierChallenges challenges = challengesOf(player);
        boolean awarded = false;

        // Each distinct tier that appears in the rows is visited once; rows at tiers 1, 1 and 2
        // visit tiers 1 and 2.
        for (int tier : ModConfigs.GREED_CHALLENGES.getRows().stream().mapToInt(GreedChallengesConfig.Row::getTier).distinct().toArray()) {
            long claimedCore = ModConfigs.GREED_CHALLENGES.getRowsAtTier(tier).stream()
                    .filter(GreedChallengesConfig.Row::isCore)
                    .filter(row -> challenges.isClaimed(row.getId()))
                    .count();

            // Example: with three core rows required and three claimed core rows at tier 2, the
            // tier-2 crate is given unless it was already claimed. Claimed non-core rows never
            // count, and the crate flag limits each tier to one crate.
            if (claimedCore < ModConfigs.GREED_CHALLENGES.getCoreRowsRequired() || challenges.hasClaimedTierCrate(tier)) {
                continue;
            }

            challenges.markTierCrateClaimed(tier);
            EntityHelper.giveItem(player, VaultCrateBlock.rollGreedCrate(player, tier));
            awarded = true;
        }

        // A single m_77762_ call after the loop covers every tier awarded in this pass.
        if (awarded) {
            TierChallengesData.get(player.m_20194_()).m_77762_();
        }

        return awarded;
    }

    public static void sync(ServerPlayer player) {
        PlayerTierChallenges challenges = challengesOf(player);
        int greedTier = greedTierOf(player);
        List<ClientboundTierChallengesMessage.Row> rows = new ArrayList<>();
        Set<Integer> claimedCrates = new HashSet<>();

        for (GreedChallengesConfig.Row row : ModConfigs.GREED_CHALLENGES.getRows()) {
            // Each row is reconciled with the config before its view is built, so the view
            // reflects any adjusted state.
            if (challenges.reconcile(row)) {
                TierChallengesData.get(player.m_20194_()).m_77762_();
            }

            // A "claim all others" row finishes once every other row is claimed
            if (row.isClaimAllOthers()
                    && row.getTier() <= greedTier
                    && !challenges.isFinished(row.getId())
                    && !challenges.isClaimed(row.getId())
                    && ModConfigs.GREED_CHALLENGES.getRows().stream().filter(other -> !other.getId().equals(row.getId())).allMatch(other -> challenges.isClaimed(other.getId()))) {
                // Example: with rows A and B plus the all-others row C, C finishes once A and B
                // are claimed and C's tier is within greedTier. Because this happens before
                // viewOf, C already shows READY in this sync.
                markFinished(player, row);
                TierChallengesData.get(player.m_20194_()).m_77762_();
            }

            rows.add(viewOf(row, challenges, greedTier));

            // A tier with several rows is added only once, because claimedCrates is a set.
            if (challenges.hasClaimedTierCrate(row.getTier())) {
                claimedCrates.add(row.getTier());
            }
        }

        ModNetwork.sendTo(new ClientboundTierChallengesMessage(rows, ModConfigs.GREED_CHALLENGES.getCoreRowsRequired(), claimedCrates), player);
    }

    private static ClientboundTierChallengesMessage.Row viewOf(GreedChallengesConfig.Row row, PlayerTierChallenges challenges, int greedTier) {
        List<ClientboundTierChallengesMessage.Progress> progress;
        if (row.isClaimAllOthers()) {
            // An all-others row gets a single progress part counting the other claimed rows, for
            // example 4 of 6.
            List<GreedChallengesConfig.Row> others = ModConfigs.GREED_CHALLENGES.getRows().stream()
                    .filter(other -> !other.getId().equals(row.getId()))
                    .toList();
            progress = List.of(new ClientboundTierChallengesMessage.Progress(
                    "Achievements claimed",
                    (int) others.stream().filter(other -> challenges.isClaimed(other.getId())).count(),
                    others.size()
            ));
        } else {
            // The player's stored progress task is used when present; otherwise the config task is
            // used.
            Task task = challenges.findProgressTask(row.getId()).orElse(row.getTask());
            progress = TaskTargets.findProgressParts(task).stream()
                    .map(part -> new ClientboundTierChallengesMessage.Progress(part.label(), part.current(), part.target()))
                    .toList();
        }
        // A single part shows its own count; several parts count how many are done
        int target = progress.size() == 1 ? progress.get(0).target() : Math.max(1, progress.size());
        // Example: three parts with two at target give current 2 and target 3. Zero parts give
        // target 1 through Math.max and current 0.
        int current = progress.size() == 1
                ? progress.get(0).current()
                : (int) progress.stream().filter(part -> part.current() >= part.target()).count();
        ClientboundTierChallengesMessage.State state;

        // Claimed and finished rows force current to target so they show full. LOCKED applies only
        // to unfinished rows whose tier exceeds the player's greed tier.
        if (challenges.isClaimed(row.getId())) {
            state = ClientboundTierChallengesMessage.State.CLAIMED;
            current = target;
        } else if (challenges.isFinished(row.getId())) {
            state = ClientboundTierChallengesMessage.State.READY;
            current = target;
        } else if (row.getTier() > greedTier) {
            state = ClientboundTierChallengesMessage.State.LOCKED;
        } else {
            state = ClientboundTierChallengesMessage.State.OPEN;
        }

        return new ClientboundTierChallengesMessage.Row(row.getId(), row.getTier(), row.getText(), row.getKind(), ModConfigs.GREED_CHALLENGES.getCoinsPerRow(row), current, target, state, progress);
    }

    /**
     * Every state change goes through here: m_77762_ on the data, then a full resend of the view.
     */
    private static void changed(ServerPlayer player) {
        TierChallengesData.get(player.m_20194_()).m_77762_();
        sync(player);
    }

    private static int greedTierOf(ServerPlayer player) {
        return PlayerGreedTreeData.get(player.m_183503_()).getGreedTree(player).getGreedTier();
    }

    private static PlayerTierChallenges challengesOf(ServerPlayer player) {
        // Challenges are stored per player UUID in the server-wide TierChallengesData.
        return TierChallengesData.get(player.m_20194_()).getChallenges(player.m_142081_());
    }
}
