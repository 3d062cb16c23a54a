/*
 * Runs each player's bounty board on the server. Screen actions first confirm that the player is
 * still near the table recorded by open. They then change the player's PlayerBountyBoard, held in
 * BountyBoardData, and end in changed, which calls m_77762_ on that data and sends a fresh
 * ClientboundBountyBoardMessage. The single instance is registered with VaultTaskAttachments,
 * which hands active, workable scrolls' tasks to vault runs and reports completion, progress and
 * vault exits back through the Board overrides. fillBoard keeps the board at the configured size
 * with at most one greed bounty, and the Forge handlers settle legacy bounty data on server start
 * and login.
 */
package selnenor.vault.bounty.board;

import selnenor.vault.VaultMod;
import selnenor.vault.block.BountyBlock;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.config.bounty.BountyBoardConfig;
import selnenor.vault.config.customisation.CustomisationDiscoveryHelper;
import selnenor.vault.container.spi.StationPayment;
import selnenor.vault.core.card.deck.DeckPerk;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.core.random.JavaRandom;
import selnenor.vault.core.vault.VaultUtils;
import selnenor.vault.core.vault.modifier.modifier.RenownedModifier;
import selnenor.vault.event.event.BountyCompleteEvent;
import selnenor.vault.gear.VaultGearState;
import selnenor.vault.gear.item.IdentifiableItem;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.item.CardDeckItem;
import selnenor.vault.network.message.ClientboundToastMessage;
import selnenor.vault.network.message.bounty.ClientboundBountyBoardMessage;
import selnenor.vault.network.message.bounty.ClientboundBountyProgressMessage;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.expertise.type.BountyHunterExpertise;
import selnenor.vault.skill.prestige.BountyDoubleRewardPrestigePower;
import selnenor.vault.task.CollectionTask;
import selnenor.vault.task.Task;
import selnenor.vault.task.TaskContext;
import selnenor.vault.task.board.TaskTargets;
import selnenor.vault.task.board.VaultTaskAttachments;
import selnenor.vault.task.source.EntityTaskSource;
import selnenor.vault.task.util.TaskProgress;
import selnenor.vault.util.CoinDefinition;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.util.InventoryUtil;
import selnenor.vault.world.VaultDifficulty;
import selnenor.vault.world.data.BountyBoardData;
import selnenor.vault.world.data.PlayerExpertisesData;
import selnenor.vault.world.data.PlayerGreedTreeData;
import selnenor.vault.world.data.PlayerPrestigePowersData;
import selnenor.vault.world.data.PlayerVaultStatsData;
import selnenor.vault.world.data.ServerVaults;
import selnenor.vault.world.data.WorldSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Entry point for everything the bounty board can do. Opens the screen, lets bounties be taken,
 * abandoned, submitted and redeemed, and rewards renown.
 */
@Mod.EventBusSubscriber
public final class BountyBoardActions implements VaultTaskAttachments.Board {

    /**
     * The only instance, registered in init; the Board overrides run on it, while every other
     * method is static.
     */
    private static final BountyBoardActions INSTANCE = new BountyBoardActions();
    /**
     * 64, compared in isAtOpenedTable with m_20275_ of the table's block centre, so the reach is 8
     * blocks from that centre.
     */
    private static final double MAX_TABLE_DISTANCE_SQUARED = 8.0 * 8.0;
    /**
     * getTasksToAttach skips scrolls whose getType equals this value while the player is in a raw
     * vault.
     */
    private static final String COMPLETION_BOUNTY_TYPE = "vault";
    /**
     * The table each player last opened, keyed by player UUID. It is static and not saved, so
     * until open runs again after a restart every table action returns early. Entries are removed
     * on logout.
     */
    private static final Map<UUID, BlockPos> OPENED_TABLE_BY_PLAYER = new HashMap<>();
    /**
     * Sentinel from pickGreedSlot. It never equals a list index, so every slot == greedSlot test
     * is false and no greed bounty is written.
     */
    private static final int NO_GREED_SLOT = -1;

    private BountyBoardActions() {
    }

    /**
     * Registers INSTANCE as a board with VaultTaskAttachments.
     */
    public static void init() {
        VaultTaskAttachments.register(INSTANCE);
    }

    /** Opens the Bounty Board screen for a player. */
    public static void open(ServerPlayer player, BlockPos tablePos) {
        // The position is recorded before filling and syncing, so later actions are checked
        // against this table. Opening another table replaces the entry.
        OPENED_TABLE_BY_PLAYER.put(player.m_142081_(), tablePos.m_7949_());

        PlayerBountyBoard board = boardOf(player);
        // The board is topped up before sync, and the true flag asks the client to open the screen
        // with the filled board.
        fillBoard(player, board);
        sync(player, true);
    }

    public static void take(ServerPlayer player, UUID scrollId) {
        // Does nothing unless the player is still at the opened table.
        if (!isAtOpenedTable(player)) return;

        PlayerBountyBoard board = boardOf(player);
        Optional<BountyScroll> scroll = board.getScroll(scrollId).filter(BountyScroll::isOffered);
        // Only an offered scroll can be taken, and only while taken scrolls number fewer than the
        // active slots. With 3 slots and 3 taken, the call returns silently.
        if (scroll.isEmpty() || board.countTakenScrolls() >= getActiveSlots(player)) return;

        scroll.get().setStatus(BountyScroll.Status.ACTIVE);
        // Progress starts on taking. The attachment refresh lets a vault the player is already in
        // pick up the new task.
        scroll.get().startProgress();
        changed(player);
        VaultTaskAttachments.refresh(player);
    }

    public static void abandon(ServerPlayer player, UUID scrollId) {
        if (!isAtOpenedTable(player)) return;

        PlayerBountyBoard board = boardOf(player);
        // Only an active scroll can be abandoned; offered or finished ones are ignored.
        Optional<BountyScroll> scroll = board.getScroll(scrollId).filter(BountyScroll::isActive);
        if (scroll.isEmpty()) return;

        // A bounty above the player's difficulty goes back without heat and the board is refilled.
        boolean pausedByDifficulty = !isWorkable(player, scroll.get());

        scroll.get().setStatus(BountyScroll.Status.OFFERED);
        // Cleared progress means taking the scroll again starts from zero.
        scroll.get().clearProgress();

        if (pausedByDifficulty) {
            fillBoard(player, board);
        } else {
            // Heat feeds getRefreshPrice, so abandoning workable bounties makes later refreshes
            // dearer.
            board.changeHeat(ModConfigs.BOUNTY_BOARD.getHeatPerAbandon());
        }
        changed(player);
        // The refresh drops the abandoned task from any running vault.
        VaultTaskAttachments.refresh(player);
    }

    /** Pays out a finished bounty and writes a fresh one into its slot. */
    public static void claim(ServerPlayer player, UUID scrollId) {
        if (!isAtOpenedTable(player)) return;

        PlayerBountyBoard board = boardOf(player);
        // Only finished scrolls pay out. Claiming again finds the slot rewritten or removed and
        // returns.
        Optional<BountyScroll> finishedScroll = board.getScroll(scrollId).filter(BountyScroll::isFinished);
        if (finishedScroll.isEmpty()) return;

        BountyScroll scroll = finishedScroll.get();
        // A greed bounty pays greed reputation instead of the item reward and renown.
        if (scroll.isGreedBounty()) {
            PlayerGreedTreeData.get(player.m_183503_()).addGreedReputation(player, scroll.getReputation());
            player.m_6352_(
                    new TextComponent("Greed bounty claimed: +" + scroll.getReputation() + " Greed Reputation")
                            .m_130940_(ChatFormatting.GOLD),
                    Util.f_137441_
            );
        } else {
            payRewardAndRenown(player, board, scroll);
        }
        // Both kinds of bounty lower heat by the configured cooling.
        board.changeHeat(-ModConfigs.BOUNTY_BOARD.getCoolingPerFinishedBounty());

        List<BountyScroll> scrolls = board.getScrolls();
        // The slot index is looked up before the scroll is replaced, so the fresh scroll takes the
        // same position.
        int index = scrolls.indexOf(scroll);
        BountyPlayerContext context = contextOf(player, board);
        // Only this index is offered as the slot to write. The claimed scroll sits there, so its
        // own greed flag does not block a new greed bounty; a greed bounty in any other slot does,
        // and so does a greed tier of 0 or less.
        boolean greedBounty = pickGreedSlot(context, scrolls, List.of(index), player.m_21187_()) == index;

        Optional<BountyScroll> freshScroll = BountyScrollWriter.write(context, greedBounty, player.m_21187_());
        if (freshScroll.isPresent()) {
            // The fresh scroll keeps the claimed scroll's position on the board.
            scrolls.set(index, freshScroll.get());
        } else {
            // No bounty could be written, so the slot is dropped.
            scrolls.remove(index);
        }

        // The sound is played at the player's position, after the slot has been rewritten.
        player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.75f, 1.2f);
        // Listeners receive the claimed scroll, while the board already holds its replacement; the
        // client is synced only afterwards.
        MinecraftForge.EVENT_BUS.post(new BountyCompleteEvent(player, scroll));
        CommonEvents.BOUNTY_COMPLETION.invoke(player, scroll);
        changed(player);
    }

    /**
     * Gives the item reward, possibly a second time, then adds the paid renown scaled by the worn
     * deck's renown share. For example, paid renown 13 with a share of 0.2 gives round(13 × 1.2) =
     * round(15.6) = 16.
     */
    private static void payRewardAndRenown(ServerPlayer player, PlayerBountyBoard board, BountyScroll scroll) {
        giveReward(player, scroll.getReward());
        // nextFloat lies in [0, 1), so with a chance of 0.25 about one claim in four pays twice,
        // and a chance of 0 never does.
        if (player.m_21187_().nextFloat() < getDoubleRewardChance(player)) {
            giveReward(player, scroll.getReward());
            player.m_6352_(new TextComponent("Relentless Pursuit: the reward came twice.").m_130940_(ChatFormatting.GOLD), Util.f_137441_);
        }
        // A worn Lost Deck raises the renown paid by its share.
        board.addRenown(Math.round(scroll.getPaidRenown() * (1.0F + CardDeckItem.wornPerk(player, DeckPerk.Kind.RENOWN, null))));
        // The extra is paid renown minus base renown, which is the part recorded by
        // recordRenownBonus. Base 10 and paid 13 show +3; the deck share is not part of this
        // figure.
        int renownedExtra = scroll.getPaidRenown() - scroll.getRenown();
        if (renownedExtra > 0) {
            player.m_6352_(new TextComponent("Renowned: +" + renownedExtra + " extra Renown").m_130940_(ChatFormatting.GOLD), Util.f_137441_);
        }
    }

    /**
     * Hands over the collectable items for an active scroll. The bounty completes on its own once
     * everything has been handed over.
     */
    public static void deliver(ServerPlayer player, UUID scrollId) {
        if (!isAtOpenedTable(player)) return;

        PlayerBountyBoard board = boardOf(player);
        Optional<BountyScroll> activeScroll = board.getScroll(scrollId).filter(BountyScroll::isActive);
        // Delivery needs an active scroll that the player's current difficulty can work on.
        if (activeScroll.isEmpty() || !isWorkable(player, activeScroll.get())) return;

        Task task = activeScroll.get().getProgressTask();
        if (task == null) return;
        // Builds a task context with a fresh nanoTime-seeded random, the player's UUID as source
        // and the player's server.
        TaskContext context = TaskContext.of(EntityTaskSource.ofUuids(
                JavaRandom.ofNanoTime(),
                player.m_142081_()
        ), player.m_20194_());
        // The task is attached only for this hand-over and detached at the end, after completion
        // or progress has been read from it.
        task.onAttach(context);
        boolean delivered = false;
        // Walks every CollectionTask in the task tree, the root included if it is one. delivered
        // turns true if any of them took items.
        for (CollectionTask collectionTask : task.getSelfAndDescendants(CollectionTask.class)) {
            delivered |= collectionTask.collectItems(context, player);
        }
        // A fully completed tree finishes the scroll, which sets progress to its target. Otherwise
        // the current count is copied into the scroll.
        if (TaskTargets.isFullyCompleted(task)) {
            finish(player, activeScroll.get());
        } else {
            readProgress(activeScroll.get());
        }
        task.onDetach();

        // The sound plays only when items actually moved; changed runs in either case.
        if (delivered) {
            player.f_19853_.m_5594_(
                    null,
                    player.m_142538_(),
                    SoundEvents.f_12019_,
                    SoundSource.PLAYERS,
                    0.75f,
                    1.0f
            );
        }

        changed(player);
    }

    /** Swaps the offered bounties for a fresh set. Bounties already taken keep their slots. */
    public static void refreshBoard(ServerPlayer player) {
        if (!isAtOpenedTable(player)) return;

        PlayerBountyBoard board = boardOf(player);
        // The price comes from heat, and a price of 0 skips payment. If paying in vault gold
        // fails, the method returns before anything changes.
        int price = getRefreshPrice(board);
        if (price > 0 && !StationPayment.pay(player, List.of(new ItemStack(ModBlocks.VAULT_GOLD, price)), 1)) {
            return;
        }

        // Heat rises only after payment, so the next refresh is priced from the higher heat.
        board.changeHeat(ModConfigs.BOUNTY_BOARD.getHeatPerRefresh());
        BountyPlayerContext context = contextOf(player, board);
        List<BountyScroll> scrolls = board.getScrolls();
        // Only offered slots are rewritten, in place, so taken and finished scrolls keep their
        // positions.
        List<Integer> offeredSlots = offeredSlots(scrolls);
        // Among the offered slots, a greed slot is picked only if no greed bounty is already taken
        // or finished.
        int greedSlot = pickGreedSlot(context, scrolls, offeredSlots, player.m_21187_());

        for (int slot : offeredSlots) {
            // When the writer returns nothing for a slot, the old scroll stays.
            rewriteSlot(context, scrolls, slot, slot == greedSlot, player.m_21187_());
        }
        changed(player);
    }

    public static void claimRank(ServerPlayer player, int rank) {
        if (!isAtOpenedTable(player)) return;

        PlayerBountyBoard board = boardOf(player);
        BountyBoardConfig config = ModConfigs.BOUNTY_BOARD;
        // The rank must be 1 or higher, not yet claimed, and covered by renown. If rank 3 needs
        // 100 and renown is 99, nothing happens.
        if (rank < 1 || board.hasClaimedRank(rank) || board.getRenown() < config.getRenownNeededForRank(rank)) {
            return;
        }

        // The rank is marked before rewards are handed out.
        board.markRankClaimed(rank);
        // Each rank reward goes through giveReward, so crate loot is rolled for the player's vault
        // level.
        config.getRank(rank).getRewards().forEach(reward -> giveReward(player, reward.m_41777_()));
        // Discoveries are checked after the rewards are in the inventory.
        CustomisationDiscoveryHelper.checkDiscoveries(player);

        player.f_19853_.m_5594_(null, player.m_142538_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 0.6f, 1.0f);
        changed(player);
    }

    /**
     * Clears every scroll; with resetRank, renown, claimed ranks and heat are reset as well.
     */
    public static void resetBoard(ServerPlayer player, boolean resetRank) {
        // Has no table check, so it works without an opened table.
        PlayerBountyBoard board = boardOf(player);
        board.getScrolls().clear();
        if (resetRank) {
            // Renown and heat are changed by the negative of their current values.
            board.addRenown(-board.getRenown());
            board.getClaimedRanks().clear();
            board.changeHeat(-board.getHeat());
        }
        // Refreshing while the list is empty drops the tasks of the cleared scrolls from any
        // running vault.
        VaultTaskAttachments.refresh(player);
        // With the list empty, fillBoard writes a whole new set.
        fillBoard(player, board);
        changed(player);
    }

    /** Completes every active bounty and returns how many were completed. */
    public static int completeActive(ServerPlayer player) {
        // Has no table check. It only marks scrolls finished; nothing is paid until each one is
        // claimed at a table.
        int completed = 0;
        for (BountyScroll scroll : boardOf(player).getScrolls()) {
            if (scroll.isActive()) {
                finish(player, scroll);
                completed++;
            }
        }
        // Data is only marked and synced when at least one scroll was finished.
        if (completed > 0) changed(player);
        return completed;
    }

    public static void addRenown(ServerPlayer player, int renown) {
        PlayerBountyBoard board = boardOf(player);
        // A negative amount is clamped so renown stops at zero. With renown 5, adding -8 becomes
        // max(-5, -8) = -5, giving 0. Positive amounts pass unchanged.
        board.addRenown(Math.max(-board.getRenown(), renown));
        changed(player);
    }

    @Override
    public List<VaultTaskAttachments.BoardTask> getTasksToAttach(ServerPlayer player) {
        // Completion bounties are not attached inside a raw vault.
        boolean inRawVault = ServerVaults.get(player.m_183503_()).map(VaultUtils::isRawVault).orElse(false);

        // Each task's key is the scroll's UUID string, which onTaskCompleted parses back.
        List<VaultTaskAttachments.BoardTask> tasks = new ArrayList<>();
        for (BountyScroll scroll : boardOf(player).getScrolls()) {
            if (inRawVault && COMPLETION_BOUNTY_TYPE.equals(scroll.getType())) continue;
            // Only active scrolls that carry a progress task and suit the player's difficulty are
            // attached.
            if (!scroll.isActive() || scroll.getProgressTask() == null) continue;
            if (!isWorkable(player, scroll)) continue;
            tasks.add(new VaultTaskAttachments.BoardTask(scroll.getId().toString(), scroll.getProgressTask()));
        }
        return tasks;
    }

    @Override
    public void onTaskCompleted(ServerPlayer player, VaultTaskAttachments.BoardTask boardTask) {
        // The key is parsed back to a scroll id. A scroll that is no longer active, such as one
        // finished by delivery, is ignored.
        boardOf(player).getScroll(UUID.fromString(boardTask.key()))
                .filter(BountyScroll::isActive)
                .ifPresent(scroll -> {
                    // The renown bonus depends on the current vault, so it is recorded now.
                    ServerVaults.get(player.m_183503_())
                            .ifPresent(vault -> scroll.recordRenownBonus(RenownedModifier.renownIncreaseIn(vault)));

                    // finish does not sync, so changed follows it.
                    finish(player, scroll);
                    changed(player);
                });
    }

    @Override
    public void onVaultLeft(MinecraftServer server, UUID playerId) {
        // Works from the server and the player's UUID instead of a ServerPlayer, and sends nothing
        // to the client.
        BountyBoardData data = BountyBoardData.get(server);
        boolean restarted = false;
        // Only active scrolls restart; offered and finished ones are left as they are.
        for (BountyScroll scroll : data.getBoard(playerId).getScrolls()) {
            if (!scroll.isActive()) continue;
            // Active bounties restart their progress once the vault is left.
            scroll.startProgress();
            restarted = true;
        }
        // m_77762_ is called only when at least one scroll restarted.
        if (restarted) data.m_77762_();
    }

    @Override
    public void onProgressChanged(ServerPlayer player) {
        // Collects only the active scrolls whose setProgress reported a change, and sends just
        // those.
        List<BountyScroll> moved = new ArrayList<>();
        for (BountyScroll scroll : boardOf(player).getScrolls()) {
            if (scroll.isActive() && readProgress(scroll)) moved.add(scroll);
        }
        if (moved.isEmpty()) return;

        // With nothing moved the method has already returned, so data is only marked on real
        // change.
        dataOf(player).m_77762_();
        ModNetwork.sendTo(ClientboundBountyProgressMessage.of(moved), player);
    }

    /**
     * Marks the scroll finished with progress at its target and shows a toast. It does not mark or
     * sync data, so every caller does that afterwards.
     */
    private static void finish(ServerPlayer player, BountyScroll scroll) {
        scroll.setStatus(BountyScroll.Status.FINISHED);
        scroll.setProgress(scroll.getProgressTarget(), scroll.getProgressTarget());

        ModNetwork.sendTo(new ClientboundToastMessage(
                "Bounty complete",
                "Claim it at a Bounty Table",
                VaultMod.id("gui/quests/bounty")
        ), player);
    }

    private static boolean readProgress(BountyScroll scroll) {
        Task task = scroll.getProgressTask();
        if (task == null) return false;

        Optional<TaskProgress> progress = TaskTargets.findProgress(task);
        if (progress.isEmpty()) return false;

        // Target is at least 1 and current is capped at the target. A reported target 0 with
        // current 3 becomes 1 of 1.
        int target = Math.max(1, progress.get().getTarget().intValue());
        // Returns whatever setProgress returns; onProgressChanged uses this result to decide which
        // scrolls to send.
        return scroll.setProgress(Math.min(target, progress.get().getCurrent().intValue()), target);
    }

    /**
     * A bounty can only be worked on once the player's difficulty reaches the one it was written for.
     */
    private static boolean isWorkable(ServerPlayer player, BountyScroll scroll) {
        // Compares the difficulty currently stored for the player with the difficulty recorded on
        // the scroll.
        VaultDifficulty difficulty = WorldSettings.get(player.m_183503_()).getPlayerDifficulty(player.m_142081_());
        return difficulty.isAtLeast(scroll.getWrittenFor());
    }

    /**
     * Gives the player a copy of the reward, with crate loot rolled for the player's vault level.
     */
    private static void giveReward(ServerPlayer player, ItemStack reward) {
        // The vault level is read on every call, so each reward uses the player's current level.
        int playerLevel = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player).getVaultLevel();
        ItemStack given = reward.m_41777_();

        // Identified gear is discovered for the player on receipt.
        if (given.m_41720_() instanceof IdentifiableItem identifiable
                && identifiable.getState(given) == VaultGearState.IDENTIFIED) {
            // Identified gear is discovered on the copy, never on the reward passed in.
            identifiable.discover(given, player);
        }

        // Crate loot is rolled on the copy for that level before it is given.
        EntityHelper.giveItem(player, VaultCrateBlock.withRolledBountyCrateLoot(given, player, playerLevel));
    }

    /** Tops the board back up to the configured number of offered scrolls. */
    private static void fillBoard(ServerPlayer player, PlayerBountyBoard board) {
        // Taken scrolls count toward this size but are never removed by this method.
        int wanted = ModConfigs.BOUNTY_BOARD.getOfferedScrolls();
        List<BountyScroll> scrolls = board.getScrolls();

        // Offered scrolls whose task is gone from the config are dropped, then surplus offered scrolls are trimmed.
        scrolls.removeIf(s -> s.isOffered() && ModConfigs.BOUNTY_BOARD_TASKS.getTask(s.getTaskId()).isEmpty());
        // Each round removes the last offered scroll until the board fits or none is offered. With
        // 5 wanted, 4 taken and 3 offered, the last two offered go. With 6 taken, every offered
        // scroll goes and the board stays at 6.
        while (scrolls.size() > wanted && scrolls.stream().anyMatch(BountyScroll::isOffered)) {
            scrolls.stream()
                    .filter(BountyScroll::isOffered)
                    .reduce((first, second) -> second) // the last offered scroll goes first
                    .ifPresent(scrolls::remove);
        }

        BountyPlayerContext context = contextOf(player, board);
        Random random = player.m_21187_();

        // Offered scrolls written for a harder difficulty than the player's are rewritten.
        boolean changed = rewriteOfferedScrollsWrittenForHarderDifficulty(context, scrolls, random);
        // Extra greed bounties are handled after the difficulty rewrite, which keeps each slot's
        // greed flag.
        changed |= turnExtraGreedBountiesNormal(context, scrolls, random);

        // Missing slots are added first; a greed bounty is added to a full board only in the else
        // branch.
        if (scrolls.size() < wanted) {
            addMissingScrolls(context, scrolls, wanted, random);
            changed = true;
        } else {
            // A full board without a greed bounty gets one.
            changed |= giveBoardItsGreedBounty(context, scrolls, random);
        }

        // m_77762_ is called only if a step reported a change.
        if (changed) dataOf(player).m_77762_();
    }

    private static void addMissingScrolls(BountyPlayerContext context, List<BountyScroll> scrolls, int wanted, Random random) {
        // New slot indices run from the current size up to wanted minus one. Size 3 with wanted 5
        // gives [3, 4].
        List<Integer> newSlots = IntStream.range(scrolls.size(), wanted).boxed().toList();
        int greedSlot = pickGreedSlot(context, scrolls, newSlots, random);

        for (int slot : newSlots) {
            Optional<BountyScroll> scroll = BountyScrollWriter.write(context, slot == greedSlot, random);
            // The first failed write stops the loop, leaving the board short until a later fill.
            // If that happens before the greed slot, no greed bounty is added.
            if (scroll.isEmpty()) break; // nothing could be written
            scrolls.add(scroll.get());
        }
    }

    /**
     * Rewrites offered scrolls the player's difficulty cannot reach yet. Each rewrite keeps the
     * slot's greed flag, and a failed write leaves the old scroll in place.
     */
    private static boolean rewriteOfferedScrollsWrittenForHarderDifficulty(BountyPlayerContext context, List<BountyScroll> scrolls, Random random) {
        boolean changed = false;
        for (int slot = 0; slot < scrolls.size(); slot++) {
            BountyScroll scroll = scrolls.get(slot);
            if (!scroll.isOffered()) continue;
            if (context.difficulty().isAtLeast(scroll.getWrittenFor())) continue;

            changed |= rewriteSlot(context, scrolls, slot, scroll.isGreedBounty(), random);
        }
        return changed;
    }

    /**
     * Scans slots in order. Say a taken greed bounty exists and slots 1 and 4 hold offered greed
     * bounties: both are rewritten as normal. With no taken greed bounty, slot 1 is kept and only
     * slot 4 is rewritten.
     */
    private static boolean turnExtraGreedBountiesNormal(BountyPlayerContext context, List<BountyScroll> scrolls, Random random) {
        // Only one greed bounty is kept; a taken one counts, and extra offered ones are rewritten as normal bounties.
        boolean greedBountyKept = scrolls.stream().anyMatch(scroll -> scroll.isGreedBounty() && !scroll.isOffered());
        boolean changed = false;
        for (int slot = 0; slot < scrolls.size(); slot++) {
            BountyScroll scroll = scrolls.get(slot);
            if (!scroll.isOffered() || !scroll.isGreedBounty()) continue;

            if (!greedBountyKept) {
                greedBountyKept = true;
                continue;
            }
            changed |= rewriteSlot(context, scrolls, slot, false, random);
        }
        return changed;
    }

    private static boolean giveBoardItsGreedBounty(BountyPlayerContext context, List<BountyScroll> scrolls, Random random) {
        // Any greed bounty, taken or offered, means nothing is done.
        if (scrolls.stream().anyMatch(BountyScroll::isGreedBounty)) return false;

        int greedSlot = pickGreedSlot(context, scrolls, offeredSlots(scrolls), random);
        if (greedSlot == NO_GREED_SLOT) return false;

        // The writer can return a non-greed scroll even when asked for greed; such a result is
        // discarded and the slot keeps its old scroll.
        Optional<BountyScroll> greedScroll = BountyScrollWriter.write(context, true, random)
                .filter(BountyScroll::isGreedBounty);

        greedScroll.ifPresent(scroll -> scrolls.set(greedSlot, scroll));
        return greedScroll.isPresent();
    }

    /**
     * Replaces the slot in place and reports whether a scroll was written; on failure the old
     * scroll stays.
     */
    private static boolean rewriteSlot(BountyPlayerContext context, List<BountyScroll> scrolls, int slot, boolean greedBounty, Random random) {
        Optional<BountyScroll> freshScroll = BountyScrollWriter.write(context, greedBounty, random);
        freshScroll.ifPresent(scroll -> scrolls.set(slot, scroll));
        return freshScroll.isPresent();
    }

    /**
     * Returns the indices of offered scrolls in ascending order.
     */
    private static List<Integer> offeredSlots(List<BountyScroll> scrolls) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < scrolls.size(); slot++) {
            if (scrolls.get(slot).isOffered()) slots.add(slot);
        }
        return slots;
    }

    private static int pickGreedSlot(BountyPlayerContext context, List<BountyScroll> scrolls, List<Integer> slotsToWrite, Random random) {
        // No greed slot without a positive greed tier or with nothing to write.
        if (context.greedTier() <= 0 || slotsToWrite.isEmpty()) return NO_GREED_SLOT;

        // No greed slot while a greed bounty sits in a slot that isn't being rewritten.
        for (int slot = 0; slot < scrolls.size(); slot++) {
            if (!slotsToWrite.contains(slot) && scrolls.get(slot).isGreedBounty()) return NO_GREED_SLOT;
        }

        // Otherwise one of the slots to write is picked uniformly. With slots [2, 4], nextInt(2)
        // gives index 0 or 1, so slot 2 or slot 4.
        return slotsToWrite.get(random.nextInt(slotsToWrite.size()));
    }

    /** Actions only count while the player is near the table they opened. */
    private static boolean isAtOpenedTable(ServerPlayer player) {
        // Three checks must all hold: a table is recorded for the player, the block at that
        // position is still a BountyBlock, and the player is within reach of the block centre.
        BlockPos tablePos = OPENED_TABLE_BY_PLAYER.get(player.m_142081_());
        return tablePos != null
                && player.m_183503_().m_8055_(tablePos).m_60734_() instanceof BountyBlock
                && player.m_20275_(tablePos.m_123341_() + 0.5d, tablePos.m_123342_() + 0.5d, tablePos.m_123343_() + 0.5d)
                <= MAX_TABLE_DISTANCE_SQUARED;
    }

    public static int getActiveSlots(ServerPlayer player) {
        // The highest of the configured base and every unlocked expertise's maximum. Base 2 with
        // expertises of 3 and 4 gives 4; expertises can never lower the base.
        int activeSlots = ModConfigs.BOUNTY_BOARD.getBaseActiveBounties();
        for (BountyHunterExpertise expertise : PlayerExpertisesData.get(player.m_183503_()).getExpertises(player)
                .getAll(BountyHunterExpertise.class, Skill::isUnlocked)) {
            activeSlots = Math.max(activeSlots, expertise.getMaxActive());
        }
        return activeSlots;
    }

    public static int getRefreshPrice(PlayerBountyBoard board) {
        // The price depends only on the board's heat, mapped by the config.
        return ModConfigs.BOUNTY_BOARD.getRefreshPrice(board.getHeat());
    }

    private static float getDoubleRewardChance(ServerPlayer player) {
        // The highest chance among unlocked powers, so powers do not add up. Without any, the
        // chance is 0.
        float chance = 0f;
        for (BountyDoubleRewardPrestigePower power : PlayerPrestigePowersData.get(player.m_183503_()).getPowers(player)
                .getAll(BountyDoubleRewardPrestigePower.class, Skill::isUnlocked)) {
            chance = Math.max(chance, power.getDoubleRewardChance());
        }
        return chance;
    }

    private static BountyPlayerContext contextOf(ServerPlayer player, PlayerBountyBoard board) {
        // The bounty rank given to the writer context is derived from current renown.
        return BountyPlayerContext.of(player, ModConfigs.BOUNTY_BOARD.getRankForRenown(board.getRenown()));
    }

    private static BountyBoardData dataOf(ServerPlayer player) {
        return BountyBoardData.get(player.m_20194_());
    }

    public static PlayerBountyBoard boardOf(ServerPlayer player) {
        return dataOf(player).getBoard(player.m_142081_());
    }

    private static void changed(ServerPlayer player) {
        // Every state-changing action ends here: it calls m_77762_ on the data and sends the board
        // without opening the screen.
        dataOf(player).m_77762_();
        sync(player, false);
    }

    public static void sync(ServerPlayer player, boolean openScreen) {
        PlayerBountyBoard board = boardOf(player);
        // The gold figure counts the vault-gold worth of everything found in the player's
        // inventory and is sent with the board.
        int gold = CoinDefinition.worthIn(InventoryUtil.findAllItems(player), ModBlocks.VAULT_GOLD.m_5456_());
        VaultDifficulty difficulty = WorldSettings.get(player.m_183503_()).getPlayerDifficulty(player.m_142081_());

        // Also sends the active slots, the refresh price and the player's difficulty.
        ModNetwork.sendTo(ClientboundBountyBoardMessage.of(board, getActiveSlots(player), getRefreshPrice(board), gold, difficulty, openScreen), player);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        BountyBoardData data = BountyBoardData.get(server);

        // Each legacy step runs only while its flag on the data is unset.
        if (!data.isLegacyBountiesSettled()) LegacyBountyMigration.settleOldBoard(server, data);
        if (!data.isOldBoardChecked()) LegacyBountyMigration.recordWhetherOldBoardRan(server, data);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        // Old bounties are settled before the board is filled.
        try {
            // Owed bounties are paid and old bounties turned into renown before the board is
            // filled. Any RuntimeException is logged, so a failure here does not abort the login.
            PlayerBountyBoard board = boardOf(player);
            LegacyBountyMigration.payOwedBounties(player, board);
            LegacyBountyMigration.grantRenownForOldBounties(player, board);
            fillBoard(player, board);
            sync(player, false);
        } catch (RuntimeException exception) {
            VaultMod.LOGGER.error(
                    "Failed to set up the bounty board on login for {}",
                    player.m_36316_().getName(),
                    exception
            );
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgets the opened table, so the player must open a table again after logging back in.
        OPENED_TABLE_BY_PLAYER.remove(event.getPlayer().m_142081_());
    }
}
