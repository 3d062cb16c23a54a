package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.config.customisation.CustomisationDiscoveryHelper;
import selnenor.vault.config.greed.GreedTreeConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.entity.entity.GreedTraderData;
import selnenor.vault.greed.GreedTree;
import selnenor.vault.greed.challenge.TierChallenges;
import selnenor.vault.greed.effect.GreedEffectManager;
import selnenor.vault.greed.tree.GreedTreeEffects;
import selnenor.vault.greed.tree.GreedTreeRules;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.GreedTreeMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Saved data holding one Greed tree per player UUID, stored under DATA_NAME; the static listeners
 * below reach it through get(server).
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerGreedTreeData extends SavedData {

    protected static final String DATA_NAME = "the_vault_PlayerGreedTree";

    private final Map<UUID, GreedTree> playerMap = new HashMap<>();
    // The config instance the online players' trees were last checked against.
    private GreedTreeConfig appliedTreeConfig;

    // region Accessors

    public GreedTree getGreedTree(Player player) {
        return this.getGreedTree(player.m_142081_());
    }

    /** The ids of the Greed nodes the player has learned. */
    public java.util.Set<String> getUnlockedNodes(UUID uuid) {
        return this.getGreedTree(uuid).getLearnedNodes();
    }

    public GreedTree getGreedTree(UUID uuid) {
        // A lookup for an unknown UUID stores a fresh tree, so reads also add entries. Creating
        // one doesn't mark the data dirty; it is saved only with a later change.
        return this.playerMap.computeIfAbsent(uuid, id -> new GreedTree());
    }

    public int getGreedTier(UUID uuid) {
        return this.getGreedTree(uuid).getGreedTier();
    }

    public int getGreedTier(Player player) {
        return this.getGreedTier(player.m_142081_());
    }

    /**
     * Tiers up a player, resets their rethinks and syncs the tree, tier challenges and
     * tab list name.
     */
    public void incrementGreedTier(ServerPlayer player) {
        GreedTree greedTree = this.getGreedTree(player);
        greedTree.incrementGreedTier();
        this.m_77762_();
        // Rethinks reset only after the tier has gone up, so they start over for the new tier.
        PlayerGreedHouseData.get(player).resetRethinks(player.m_142081_(), "tierUp");
        PlayerGreedCauldronData.get(player.m_183503_()).rerollOnTierUp(player.m_142081_(), greedTree.getGreedTier(), player.m_183503_());
        this.sync(player);
        TierChallenges.sync(player);
        CustomisationDiscoveryHelper.checkDiscoveries(player);
        player.refreshTabListName();
    }

    /**
     * Sets a player's Greed tier directly, clearing the Greed reputation and the respec
     * count of the tier. All learned nodes are refunded if they no longer fit the new tier.
     */
    public void setGreedTier(ServerPlayer player, int greedTier) {
        GreedTree greedTree = this.getGreedTree(player);
        greedTree.setGreedTier(greedTier);
        greedTree.setGreedReputation(0);
        greedTree.setRespecsThisTier(0);
        GreedTreeConfig config = ModConfigs.GREED_TREE;
        // Checked against the tier just set, so nodes learned at a higher tier are refunded when
        // the tier drops.
        if (!GreedTreeRules.isConsistent(config, greedTree.getLearnedNodes(), greedTier)) {
            refundAllNodes(player, greedTree, "Your greed tier went down, so all your Greed Points are back.");
        }
        this.m_77762_();
        this.sync(player);
        TierChallenges.sync(player);
        CustomisationDiscoveryHelper.checkDiscoveries(player);
        player.refreshTabListName();
    }

    public int getPickedGreedTier(UUID uuid) {
        return this.getGreedTree(uuid).getPickedGreedTier();
    }

    /**
     * Stores a player's Greed Rush pick. A pick of 0 or less, or one at or above the
     * player's current tier, is stored as 0.
     */
    public void setGreedRushPick(ServerPlayer player, int pickedGreedTier) {
        GreedTree greedTree = this.getGreedTree(player);
        // With the player at tier 5, a pick of 3 is stored as 3, while picks of 0, -1, 5 or 7 are
        // all stored as 0.
        boolean repickedCurrentTier = pickedGreedTier <= 0 || pickedGreedTier >= greedTree.getGreedTier();
        greedTree.setGreedRushPick(repickedCurrentTier ? 0 : pickedGreedTier);
        this.m_77762_();
        this.sync(player);
    }

    /**
     * Records a Greed Rush depth, saving and syncing only when the tree reports a change.
     */
    public void recordGreedRushDepth(ServerPlayer player, int greedDepth) {
        if (this.getGreedTree(player).recordGreedRushDepth(greedDepth)) {
            this.m_77762_();
            this.sync(player);
        }
    }

    public int getGreedReputation(UUID uuid) {
        return this.getGreedTree(uuid).getGreedReputation();
    }

    public int getGreedReputation(Player player) {
        return this.getGreedReputation(player.m_142081_());
    }

    public void addGreedReputation(ServerPlayer player, int amount) {
        GreedTree greedTree = this.getGreedTree(player);
        greedTree.addGreedReputation(amount);
        this.m_77762_();
        this.sync(player);
    }

    /**
     * Sets a player's Greed reputation directly and syncs it to the client.
     */
    public void setGreedReputation(ServerPlayer player, int greedReputation) {
        GreedTree greedTree = this.getGreedTree(player);
        greedTree.setGreedReputation(greedReputation);
        this.m_77762_();
        this.sync(player);
    }

    // endregion

    // region Nodes

    /**
     * Learns several nodes atomically: the whole plan is validated against the player's
     * current tier before any node is learned, so a rejected plan changes nothing.
     */
    public void learnNodes(ServerPlayer player, List<String> nodeIds) {
        GreedTree greedTree = this.getGreedTree(player);
        // Validated against the learned set and tier as they stand before any node of the plan is
        // learned.
        GreedTreeRules.PlanCheck check = GreedTreeRules.checkPlan(
                ModConfigs.GREED_TREE, greedTree.getLearnedNodes(), greedTree.getGreedTier(), nodeIds);

        if (!check.isAccepted()) {
            player.m_5661_(new TextComponent(check.reason().getMessage()).m_130940_(ChatFormatting.RED), true);
            // A rejection still answers the client's request, sending back the unchanged tree.
            this.sync(player, true);
            return;
        }

        // Nodes are learned in list order, the same order checkPlan accepted.
        nodeIds.forEach(greedTree::learnNode);
        GreedEffectManager.unlockEffects(player, nodeIds);
        this.onLearnedNodesChanged(player, greedTree, true);
    }

    /** Learns one node, under the same rules as a plan of one. */
    public void unlockNode(ServerPlayer player, String nodeId) {
        this.learnNodes(player, List.of(nodeId));
    }

    /**
     * Marks the Greed Tree unlock prompt as seen. Ignored while the player has no Greed tier.
     */
    public void markUnlockSeen(ServerPlayer player) {
        GreedTree greedTree = this.getGreedTree(player);
        if (greedTree.getGreedTier() > 0) {
            greedTree.setUnlockSeen(true);
            this.m_77762_();
        }
    }

    /**
     * Clears every learned node and counts one respec. When the respec has a cost, the
     * Greed Coins are taken first and a player who can't pay is refused.
     *
     * @return {@code true} when the learned nodes were actually cleared
     */
    public boolean respec(ServerPlayer player) {
        GreedTree greedTree = this.getGreedTree(player);

        // With nothing learned there is nothing to clear: no coins are taken and no respec is
        // counted.
        if (greedTree.getLearnedNodes().isEmpty()) {
            return false;
        }

        // The cost is based on the respecs already made this tier, before this one is counted.
        int coinCost = GreedTreeRules.getRespecCost(ModConfigs.GREED_TREE, greedTree.getRespecsThisTier());
        // Coins are only taken when the cost is above zero. If they can't be taken, the tree is
        // left untouched.
        if (coinCost > 0 && !GreedTraderData.consumeGreedCoins(player, coinCost)) {
            player.m_5661_(new TextComponent("You need " + coinCost + " Greed Coins to respec")
                    .m_130940_(ChatFormatting.RED), true);
            this.sync(player, true);
            return false;
        }

        // Counted before clearing so the next respec this tier is priced one step higher.
        greedTree.countRespec();
        GreedEffectManager.removeAllEffects(player);
        greedTree.clearLearnedNodes();
        this.onLearnedNodesChanged(player, greedTree, true);

        return true;
    }

    /**
     * Replaces the learned set with the given node IDs in order, counting a respec if any
     * nodes were learned before. Tier rules are not checked here.
     */
    public void replaceLearnedNodes(ServerPlayer player, List<String> nodeIdsInLearnOrder) {
        GreedTree greedTree = this.getGreedTree(player);
        // A respec is counted only when there was something to replace. No coin cost applies on
        // this path.
        if (!greedTree.getLearnedNodes().isEmpty()) {
            greedTree.countRespec();
            GreedEffectManager.removeAllEffects(player);
            greedTree.clearLearnedNodes();
        }
        nodeIdsInLearnOrder.forEach(greedTree::learnNode);
        GreedEffectManager.unlockEffects(player, nodeIdsInLearnOrder);
        this.onLearnedNodesChanged(player, greedTree, false);
    }

    /**
     * Clears all learned nodes and tells the player the given reason.
     */
    public void refundAllNodes(ServerPlayer player, GreedTree greedTree, String reason) {
        GreedEffectManager.removeAllEffects(player);
        greedTree.clearLearnedNodes();
        this.onLearnedNodesChanged(player, greedTree, false);
        player.m_6352_(new TextComponent(reason).m_130940_(ChatFormatting.GOLD), Util.f_137441_);
    }

    /**
     * Effects are applied before syncing, so the client gets the tree the server already acts on.
     * Saving and syncing happen here for every change to learned nodes.
     */
    private void onLearnedNodesChanged(ServerPlayer player, GreedTree greedTree, boolean answersRequest) {
        GreedTreeEffects.apply(player, greedTree);
        this.m_77762_();
        this.sync(player, answersRequest);
    }

    /**
     * Checks a persisted tree against the live config: nodes the config no longer knows are
     * forgotten, and the whole tree is refunded if the rest no longer fits the player's tier.
     */
    private void checkTreeStillFits(ServerPlayer player, GreedTree greedTree) {
        GreedTreeConfig config = ModConfigs.GREED_TREE;
        // Collected into a separate list so the learned set isn't changed while it is being
        // streamed.
        List<String> unknownNodeIds = greedTree.getLearnedNodes().stream()
                .filter(nodeId -> config.getNode(nodeId).isEmpty())
                .toList();

        if (!unknownNodeIds.isEmpty()) {
            greedTree.forgetNodes(unknownNodeIds);
            this.m_77762_();
        }

        // Runs after unknown nodes are dropped. refundAllNodes already applies effects and syncs,
        // so the method returns right after it.
        if (!GreedTreeRules.isConsistent(config, greedTree.getLearnedNodes(), greedTree.getGreedTier())) {
            this.refundAllNodes(player, greedTree, "The greed tree changed, so all your Greed Points are back.");
            return;
        }

        // Effects are reapplied even when nothing changed, so modifiers follow the current config.
        GreedTreeEffects.apply(player, greedTree);
    }

    // endregion

    // region Synchronisation

    /**
     * Pushes the server's greed tree and Greed Coin count to the client.
     */
    public void sync(ServerPlayer player) {
        this.sync(player, false);
    }

    /**
     * Quests are retired: a tree keeps no quest slots (old saves have theirs paid out when loaded),
     * so there is never a slot to complete; the player's tree is still re-sent.
     */
    public void completeQuest(ServerPlayer player, int slotIndex) {
        this.m_77762_();
        this.sync(player);
    }

    /** The quest state lives in the greed tree, so this sends the tree. */
    public void syncQuestData(ServerPlayer player) {
        this.sync(player);
    }

    /**
     * Answers a quest list request. Quests are retired and none are rolled any more, so this
     * only sends the player's quest data.
     */
    public void populateQuestsIfNeeded(ServerPlayer player) {
        this.syncQuestData(player);
    }

    /** Takes the quest on offer in the slot while no other quest is active, then sends the quest data. */
    public void acceptQuest(ServerPlayer player, int slotIndex) {
        List<selnenor.vault.greed.GreedQuestSlot> slots = this.getGreedTree(player).getQuestSlots();
        if (slotIndex >= 0 && slotIndex < slots.size() && slots.get(slotIndex).isAvailable()
                && slots.stream().noneMatch(selnenor.vault.greed.GreedQuestSlot::isActive)) {
            slots.get(slotIndex).setActive(true);
            this.m_77762_();
        }
        this.syncQuestData(player);
    }

    /**
     * Gives up the active quest in the slot: its task stops counting and the slot shows as
     * abandoned. The quest data is sent either way.
     */
    public void abandonQuest(ServerPlayer player, int slotIndex) {
        List<selnenor.vault.greed.GreedQuestSlot> slots = this.getGreedTree(player).getQuestSlots();
        if (slotIndex >= 0 && slotIndex < slots.size() && slots.get(slotIndex).isActive()) {
            selnenor.vault.greed.GreedQuestVaultHandler.detachQuestTask(player.m_142081_());
            slots.get(slotIndex).setActive(false);
            slots.get(slotIndex).setAbandoned(true);
            this.m_77762_();
        }
        this.syncQuestData(player);
    }

    /**
     * Answers a challenge list request. The tree's challenge slots are never filled now that
     * challenges are tier challenges, so this only sends the tree.
     */
    public void populateChallengesIfNeeded(ServerPlayer player) {
        this.sync(player);
    }

    private void sync(ServerPlayer player, boolean answersRequest) {
        GreedTree greedTree = this.getGreedTree(player);
        ModNetwork.sendTo(new GreedTreeMessage(greedTree, GreedTraderData.getGreedCoinCount(player), answersRequest), player);
    }

    // endregion

    // region Event Listeners

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Server ticks fire in two phases; this keeps the check to once per tick.
        if (event.phase != TickEvent.Phase.START) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // No server is running, for example during startup or after shutdown.
        if (server == null) return;

        PlayerGreedTreeData data = PlayerGreedTreeData.get(server);

        // Steady state (same config as last tick): one pointer compare, no iteration.
        if (data.appliedTreeConfig == ModConfigs.GREED_TREE) return;
        // The new config is recorded before the loop, so each config instance is checked only
        // once. The field starts null, so the first tick checks everyone online.
        data.appliedTreeConfig = ModConfigs.GREED_TREE;

        // Only online players are checked here; others are checked when they log in.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            GreedTree greedTree = data.getGreedTree(player);
            data.checkTreeStillFits(player, greedTree);
            // Synced even when the tree is unchanged, because the config the client shows has
            // changed.
            data.sync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player rawPlayer = event.getPlayer();
        if (!(rawPlayer instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) rawPlayer;

        // Any failure during setup is logged with the player's name and doesn't reach the login
        // event.
        try {
            PlayerGreedTreeData data = PlayerGreedTreeData.get(player.m_183503_());
            GreedTree greedTree = data.getGreedTree(player);
            data.checkTreeStillFits(player, greedTree);
            GreedEffectManager.rebuildEffects(player);

            // One-time notices stored on the tree are consumed and shown here.
            if (greedTree.consumeTierResetNotice()) {
                // Marked dirty so the consumed notice is saved and isn't shown again.
                data.m_77762_();
                refundExpertisesFromOldGreedTiers(player);
                player.m_6352_(new TextComponent("Greed starts over with this update. Your Greed Tier "
                        + greedTree.getGreedTierBeforeUpdate() + " is back to 0 and your expertises are refunded,"
                        + " beat the Greed Trial to reach Greed Tier 1 again.").m_130940_(ChatFormatting.GOLD),
                        Util.f_137441_);
            }

            if (greedTree.consumeRefundNotice()) {
                data.m_77762_();
                player.m_6352_(new TextComponent("The greed tree was rebuilt. All your Greed Points are back,"
                        + " spend them in the Greed tab.").m_130940_(ChatFormatting.GOLD),
                        Util.f_137441_);
            }

            int retiredQuestReputation = greedTree.consumeRetiredQuestReputation();
            // Only a positive payout is announced, but the data is saved whenever a value was
            // consumed.
            if (retiredQuestReputation > 0) {
                data.m_77762_();
                player.m_6352_(new TextComponent("Greed quests are now greed bounties at the Bounty Table."
                        + " Your taken quest paid +" + retiredQuestReputation + " Greed Reputation.")
                        .m_130940_(ChatFormatting.GOLD), Util.f_137441_);
            }

            // One sync after all notices carries every change made above.
            data.sync(player);
            CustomisationDiscoveryHelper.checkDiscoveries(player, false);
        } catch (Exception error) {
            VaultMod.LOGGER.error("Failed to set up the greed tree on login for {}", player.m_36316_().getName(), error);
        }
    }

    private static void refundExpertisesFromOldGreedTiers(ServerPlayer player) {
        PlayerVaultStatsData.get(player.m_183503_()).resetAndReturnExpertisePoints(player);
        PlayerExpertisesData.get(player.m_183503_()).resetExpertiseTree(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player rawPlayer = event.getPlayer();
        if (!(rawPlayer instanceof ServerPlayer)) return;

        // Reapply the tree's vanilla modifiers to the respawned player
        ServerPlayer player = (ServerPlayer) rawPlayer;
        PlayerGreedTreeData data = PlayerGreedTreeData.get(player.m_183503_());
        GreedTreeEffects.applyVanillaModifiers(player, data.getGreedTree(player));
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Reapply the tree's vanilla modifiers after the dimension change
        Player rawPlayer = event.getPlayer();
        if (!(rawPlayer instanceof ServerPlayer)) return;

        ServerPlayer player = (ServerPlayer) rawPlayer;
        PlayerGreedTreeData data = PlayerGreedTreeData.get(player.m_183503_());
        GreedTreeEffects.applyVanillaModifiers(player, data.getGreedTree(player));
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Player rawPlayer = event.getPlayer();
        if (!(rawPlayer instanceof ServerPlayer)) return;
        ServerPlayer player = (ServerPlayer) rawPlayer;

        // Drop the per-player state held by the effects
        GreedTreeEffects.forget(player);
    }

    // endregion

    // region (De)serialization

    private static PlayerGreedTreeData create(CompoundTag tag) {
        PlayerGreedTreeData data = new PlayerGreedTreeData();
        data.load(tag);
        return data;
    }

    public void load(CompoundTag nbt) {
        // Cleared first so an early return below leaves no stale entries.
        this.playerMap.clear();

        // NBT type 8 is string and 10 is compound. A list stored with another element type is read
        // as empty.
        ListTag playerList = nbt.m_128437_("PlayerEntries", 8);
        ListTag greedEntries = nbt.m_128437_("GreedEntries", 10);

        // The lists are paired by index, so with mismatched sizes nothing is loaded and the map
        // stays empty.
        if (playerList.size() != greedEntries.size()) {
            VaultMod.LOGGER.error("PlayerGreedTreeData: Mismatched player/greed entry counts");
            return;
        }

        for (int i = 0; i < playerList.size(); i++) {
            // UUID.fromString throws IllegalArgumentException on a malformed string.
            UUID playerUUID = UUID.fromString(playerList.m_128778_(i));
            // An entry the adapter can't read is skipped, along with its UUID.
            Adapters.SKILL.readNbt(greedEntries.m_128728_(i))
                    .ifPresent(tree -> this.playerMap.put(playerUUID, (GreedTree) tree));
        }

        // Marked dirty so the loaded state is written on the next save.
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag playerList = new ListTag();
        ListTag greedList = new ListTag();

        // Both lists are appended together only when the tree writes, keeping them index-aligned
        // for load.
        this.playerMap.forEach((uuid, greedTree) -> {
            Adapters.SKILL.writeNbt(greedTree).ifPresent(skillTag -> {
                playerList.add(StringTag.m_129297_(uuid.toString()));
                greedList.add(skillTag);
            });
        });

        nbt.m_128365_("PlayerEntries", playerList);
        nbt.m_128365_("GreedEntries", greedList);

        return nbt;
    }

    // endregion

    // region Static Instance Access

    public static PlayerGreedTreeData get(ServerLevel world) {
        return get(world.m_142572_());
    }

    public static PlayerGreedTreeData get(MinecraftServer server) {
        // get(ServerLevel) delegates here, so every level shares one instance. create is used when
        // a saved tag exists, new otherwise.
        return server.m_129783_().m_8895_().m_164861_(
                PlayerGreedTreeData::create,
                PlayerGreedTreeData::new,
                DATA_NAME
        );
    }

    // endregion

}
