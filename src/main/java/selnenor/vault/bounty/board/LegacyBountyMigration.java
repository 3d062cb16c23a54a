package selnenor.vault.bounty.board;

import selnenor.vault.VaultMod;
import selnenor.vault.block.VaultCrateBlock;
import selnenor.vault.container.oversized.OverSizedItemStack;
import selnenor.vault.init.ModBlocks;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.util.EntityHelper;
import selnenor.vault.world.data.BountyBoardData;
import selnenor.vault.world.data.PlayerVaultStatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Settles the old bounty board (the {@code the_vault_Bounties} data file): every bounty that was
 * active or sitting as a legendary pick is queued as a payout for its player, and bounties claimed
 * on the old board are credited as renown.
 */
public final class LegacyBountyMigration {
    /**
     * Changing this name makes every lookup read a different file, so no old bounties are settled
     * and no world is counted as having had the old board.
     */
    private static final String LEGACY_FILE_NAME = "the_vault_Bounties";
    /**
     * Only these two lists of the old file are queued as payouts; any other list in it is left
     * unread.
     */
    private static final List<String> SETTLED_LISTS = List.of("active", "legendary");

    /** Renown granted per bounty claimed on the old board. */
    private static final int RENOWN_PER_OLD_BOUNTY = 2;

    private LegacyBountyMigration() {}

    /** Queues the old board's active and legendary bounties as payouts for their players. */
    public static void settleOldBoard(MinecraftServer server, BountyBoardData data) {
        CompoundTag oldBoard = readOldBoard(server);

        for (String listName : SETTLED_LISTS) {
            CompoundTag bountiesByPlayer = oldBoard.m_128469_(listName);

            for (String playerId : bountiesByPlayer.m_128431_()) {
                for (Tag bountyTag : bountiesByPlayer.m_128437_(playerId, 10)) {
                    // A bad entry, including a player key that is not a UUID, is logged and
                    // skipped, and the remaining bounties still settle.
                    try {
                        data.getBoard(UUID.fromString(playerId)).getLegacyPayouts()
                            .add(readPayout((CompoundTag) bountyTag));
                    } catch (RuntimeException e) {
                        VaultMod.LOGGER.error("Skipped an unreadable old bounty of {}", playerId, e);
                    }
                }
            }
        }

        // Reached even when entries were skipped or the old file held nothing.
        data.markLegacyBountiesSettled();
    }

    /** Records whether the old board file holds any data. */
    public static void recordWhetherOldBoardRan(MinecraftServer server, BountyBoardData data) {
        data.markOldBoardChecked(!readOldBoard(server).m_128456_());
    }

    /**
     * Both settling and the found check go through this lookup, so an empty root counts as no old
     * board.
     */
    private static CompoundTag readOldBoard(MinecraftServer server) {
        return server.m_129783_()
            .m_8895_()
            .m_164861_(LegacyBountyFile::new, LegacyBountyFile::new, LEGACY_FILE_NAME)
            .root;
    }

    private static PlayerBountyBoard.LegacyPayout readPayout(CompoundTag bounty) {
        CompoundTag reward = bounty.m_128469_("task").m_128469_("reward");

        List<OverSizedItemStack> items = new ArrayList<>();
        for (Tag itemTag : reward.m_128437_("items", 10)) {
            CompoundTag item = (CompoundTag) itemTag;
            // Entries with a "stack" key hold the oversized form; others hold a plain item stack.
            OverSizedItemStack stack = item.m_128441_("stack")
                ? OverSizedItemStack.deserialize(item)
                : OverSizedItemStack.of(ItemStack.m_41712_(item));
            // Empty stacks are dropped, so a payout never carries blank items.
            if (!stack.isEmpty()) {
                items.add(stack);
            }
        }

        return new PlayerBountyBoard.LegacyPayout(reward.m_128451_("vaultExp"), items);
    }

    /** Pays the queued legacy bounties out to the player, one crate per payout that has items. */
    public static void payOwedBounties(ServerPlayer player, PlayerBountyBoard board) {
        // Returns before the loop, so a player who is owed nothing gets no message.
        if (board.getLegacyPayouts().isEmpty()) {
            return;
        }

        // Exp and items are handed out independently; a payout with neither still counts toward
        // the number in the message.
        for (PlayerBountyBoard.LegacyPayout payout : board.getLegacyPayouts()) {
            if (payout.vaultExp() > 0) {
                PlayerVaultStatsData.get(player.m_183503_())
                    .addVaultExp(player, payout.vaultExp());
            }

            if (!payout.items().isEmpty()) {
                NonNullList<OverSizedItemStack> items = NonNullList.m_122779_();
                items.addAll(payout.items());
                EntityHelper.giveItem(player, VaultCrateBlock.getCrateWithLootOversized(VaultCrateBlock.Type.BOUNTY, items));
            }
        }

        // Counted before clearing, because the message reports how many payouts were made.
        int paid = board.getLegacyPayouts().size();
        // The owed list is emptied only after every payout has been handed out.
        board.getLegacyPayouts().clear();
        BountyBoardData.get(player.m_20194_()).m_77762_();

        player.m_6352_(new TextComponent(
            "The bounty board was rebuilt. Your " + (paid == 1 ? "bounty from the old board was"
                : paid + " bounties from the old board were") + " paid out.").m_130940_(ChatFormatting.GOLD),
            Util.f_137441_);
    }

    /**
     * Grants renown once for the bounties claimed on the old board, capped at the renown of the
     * last ladder rank.
     */
    public static void grantRenownForOldBounties(ServerPlayer player, PlayerBountyBoard board) {
        if (board.isLegacyRenownGranted()) {
            return;
        }

        BountyBoardData data = BountyBoardData.get(player.m_20194_());

        // Marked before the found check and the cap, so a player with nothing to grant is never
        // checked again.
        board.markLegacyRenownGranted();
        data.m_77762_();

        // Only worlds on which the old board was found earn renown.
        if (!data.isOldBoardFound()) {
            return;
        }

        // Example: 30 crates give 60 renown. With the last rank at 100 and 50 renown held, 50 is
        // granted; holding 120 gives max(0, -20), so 0. The long product keeps large counts from
        // overflowing.
        int oldBounties = countOldBountiesClaimed(player);
        // Passing the number of ranks gives the renown needed for the last rank.
        int renownAtLastLadderRank = ModConfigs.BOUNTY_BOARD.getRenownNeededForRank(ModConfigs.BOUNTY_BOARD.getRanks().size());

        // Capped at the last ladder rank and never negative.
        int granted = (int) Math.max(0, Math.min(oldBounties * (long) RENOWN_PER_OLD_BOUNTY, renownAtLastLadderRank - board.getRenown()));
        // No renown and no message when nothing was claimed or the player already holds the cap.
        if (granted == 0) {
            return;
        }

        board.addRenown(granted);
        player.m_6352_(new TextComponent("Your " + (oldBounties == 1 ? "bounty" : oldBounties + " bounties")
            + " from the old board earned you " + granted + " Renown. Claim your Bounty Hunter Rank rewards at a Bounty Table.")
            .m_130940_(ChatFormatting.GOLD), Util.f_137441_);
    }

    /**
     * Counts the bounty crates the player placed and did not mine back up, taken as the bounties
     * claimed on the old board.
     */
    private static int countOldBountiesClaimed(ServerPlayer player) {
        ServerStatsCounter stats = player.m_8951_();
        int cratesPlaced = stats.m_13017_(Stats.f_12982_, ModBlocks.VAULT_CRATE_BOUNTY.m_5456_());
        int cratesPickedBackUp = stats.m_13017_(Stats.f_12949_, ModBlocks.VAULT_CRATE_BOUNTY);
        // Clamped so that more pick-ups than placements never count below zero: 5 placed and 7
        // picked up gives 0.
        return Math.max(0, cratesPlaced - cratesPickedBackUp);
    }

    /**
     * Holds the old file's tag exactly as it was loaded; the no-argument constructor starts it
     * empty.
     */
    private static final class LegacyBountyFile extends SavedData {
        private final CompoundTag root;

        private LegacyBountyFile() {
            this.root = new CompoundTag();
        }

        private LegacyBountyFile(CompoundTag root) {
            this.root = root;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag nbt) {
            return nbt.m_128391_(this.root);
        }
    }
}
