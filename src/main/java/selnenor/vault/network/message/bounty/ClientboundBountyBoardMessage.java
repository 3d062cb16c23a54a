/*
 * Builds and carries one player's bounty board snapshot from server to client: scrolls, heat,
 * prices, renown, rank progress, the reward ladder and rarity odds. On the server, of derives the
 * rank, the unclaimed ranks and the odds from the board and the config. encode and decode then
 * move every field in one fixed order. handle passes the decoded message to ClientBountyBoardData.
 * withScrolls and rewardFor work on a snapshot that already exists.
 */
package selnenor.vault.network.message.bounty;

import selnenor.vault.bounty.board.BountyScroll;
import selnenor.vault.bounty.board.PlayerBountyBoard;
import selnenor.vault.client.data.ClientBountyBoardData;
import selnenor.vault.config.bounty.BountyBoardConfig;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.looks.LooksCategory;
import selnenor.vault.world.VaultDifficulty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client board sync, including the full rank ladder. The open flag tells the client
 * to also open the screen.
 */
public record ClientboundBountyBoardMessage(List<BountyScroll> scrolls, int heat,
                                            double heatMultiplier, int refreshPrice, int gold,
                                            int renown, int activeSlots,
                                            int rank, int renownForRank, int renownForNextRank,
                                            List<Integer> pendingRanks,
                                            List<ClientboundBountyBoardMessage.LadderRank> ladder,
                                            ClientboundBountyBoardMessage.RankReward endlessReward,
                                            int endlessRankCost, List<Double> rewardOdds,
                                            boolean openScreen) {

    /** A rank's reward, as it reads on the board. */
    public record RankReward(String name, List<ItemStack> items, @Nullable LooksCategory looks) {
        static RankReward of(BountyBoardConfig.Rank r) {
            return new RankReward(r.getRewardName(), r.getRewards(), r.getLooks());
        }

        /**
         * looks may be null, so a boolean is written before it; read checks that boolean before
         * reading the enum, which keeps both sides aligned.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130070_(name);
            buf.m_178352_(items, FriendlyByteBuf::m_130055_);
            buf.writeBoolean(looks != null);
            if (looks != null) buf.m_130068_(looks);
        }

        static RankReward read(FriendlyByteBuf buf) {
            String name = buf.m_130277_();
            List<ItemStack> items = buf.m_178366_(FriendlyByteBuf::m_130267_);
            LooksCategory looks = buf.readBoolean() ? buf.m_130066_(LooksCategory.class) : null;
            return new RankReward(name, items, looks);
        }
    }

    /**
     * One step of the ladder, holding the renown the rank needs and what it grants.
     */
    public record LadderRank(int renownNeeded, RankReward reward) {
    }

    public static ClientboundBountyBoardMessage of(PlayerBountyBoard board, int activeSlots,
                                                   int refreshPrice, int gold,
                                                   VaultDifficulty difficulty, boolean openScreen) {
        BountyBoardConfig config = ModConfigs.BOUNTY_BOARD;
        List<LadderRank> ladder = new ArrayList<>();
        // Ranks are numbered from 1, so ladder index r - 1 holds rank r, and rewardFor relies on
        // this.
        for (int r = 1; r <= config.getRanks().size(); r++) {
            ladder.add(new LadderRank(config.getRenownNeededForRank(r), RankReward.of(config.getRank(r))));
        }
        int rank = config.getRankForRenown(board.getRenown());
        // Ranks already reached but not yet claimed.
        Set<Integer> claimed = new HashSet<>(board.getClaimedRanks());
        List<Integer> pending = new ArrayList<>();
        // For example, at rank 3 with only rank 2 claimed, pending is [1, 3].
        for (int r = 1; r <= rank; r++) {
            if (!claimed.contains(r)) pending.add(r);
        }
        List<Double> odds = toOdds(config.getRarityWeights(rank));
        // renownForRank and renownForNextRank come from rank and rank + 1, so the client gets both
        // ends of the current rank's renown span; the Endless reward and its cost travel
        // separately.
        return new ClientboundBountyBoardMessage(List.copyOf(board.getScrolls()), board.getHeat(),
                config.getRefreshPriceMultiplier(board.getHeat()), refreshPrice, gold,
                board.getRenown(), activeSlots,
                rank, config.getRenownNeededForRank(rank), config.getRenownNeededForRank(rank + 1),
                pending, ladder, RankReward.of(config.getEndlessRank()),
                config.getEndlessRank().getRenownCost(), odds, openScreen);
    }

    /** Per-rarity chance from the configured weights; all zero when the weights sum to nothing. */
    private static List<Double> toOdds(Map<?, Double> weights) {
        // Weights 3 and 1 give a total of 4 and odds of 0.75 and 0.25; the list follows the
        // iteration order of weights.values().
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        return weights.values().stream().map(w -> total <= 0 ? 0D : w / total).toList();
    }

    /** The same board with other scrolls; it never opens the screen. */
    public ClientboundBountyBoardMessage withScrolls(List<BountyScroll> scrolls) {
        return new ClientboundBountyBoardMessage(scrolls, this.heat, this.heatMultiplier, this.refreshPrice, this.gold,
                this.renown, this.activeSlots, this.rank, this.renownForRank, this.renownForNextRank, this.pendingRanks,
                this.ladder, this.endlessReward, this.endlessRankCost, this.rewardOdds, false);
    }

    /** The reward that claiming {@code rank} grants — the regular ladder, then the Endless rank. */
    public RankReward rewardFor(int rank) {
        // Any rank outside 1 to the ladder size falls to the Endless reward: with a five-rank
        // ladder, rank 0 and rank 6 both return endlessReward.
        return rank >= 1 && rank <= this.ladder.size() ? this.ladder.get(rank - 1).reward() : this.endlessReward;
    }

    /**
     * Every write here has a matching read at the same position in decode, so adding or moving a
     * field means changing both.
     */
    public static void encode(ClientboundBountyBoardMessage msg, FriendlyByteBuf buf) {
        // Each scroll is written with writeForClient and read back with
        // BountyScroll.readForClient, so those two must stay in step.
        buf.m_178352_(msg.scrolls, (b, scroll) -> scroll.writeForClient(b));
        buf.m_130130_(msg.heat);
        buf.writeDouble(msg.heatMultiplier);
        buf.m_130130_(msg.refreshPrice);
        buf.m_130130_(msg.gold);
        buf.m_130130_(msg.renown);
        buf.m_130130_(msg.activeSlots);
        buf.m_130130_(msg.rank);
        buf.m_130130_(msg.renownForRank);
        buf.m_130130_(msg.renownForNextRank);
        buf.m_178352_(msg.pendingRanks, FriendlyByteBuf::m_130130_);
        // Each ladder entry is written as its renown threshold followed by its reward.
        buf.m_178352_(msg.ladder, (b, lr) -> {
            b.m_130130_(lr.renownNeeded());
            lr.reward().write(b);
        });
        msg.endlessReward.write(buf);
        buf.m_130130_(msg.endlessRankCost);
        buf.m_178352_(msg.rewardOdds, FriendlyByteBuf::writeDouble);
        buf.writeBoolean(msg.openScreen);
    }

    /**
     * Java evaluates the arguments from left to right, which is why this constructor call reads
     * the fields in the order encode wrote them.
     */
    public static ClientboundBountyBoardMessage decode(FriendlyByteBuf buf) {
        return new ClientboundBountyBoardMessage(
                buf.m_178366_(BountyScroll::readForClient),
                buf.m_130242_(),
                buf.readDouble(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_178366_(FriendlyByteBuf::m_130242_),
                buf.m_178366_(b -> new LadderRank(b.m_130242_(), RankReward.read(b))),
                RankReward.read(buf),
                buf.m_130242_(),
                buf.m_178366_(FriendlyByteBuf::readDouble),
                buf.readBoolean());
    }

    public static void handle(ClientboundBountyBoardMessage msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // receive runs in the queued task, not directly in the network handler.
        context.enqueueWork(() -> ClientBountyBoardData.receive(msg));
        context.setPacketHandled(true);
    }
}
