/*
 * Keeps every player's prestige tree in per-world saved data keyed by UUID, together with several
 * queues of pending work that the tick handlers drain. Loading reads the trees and active toggle
 * ids from NBT, and by save version it queues each player for a config merge, a ladder knowledge
 * refund or a prestige point wipe. The world tick queues all known players for a merge whenever
 * the config tree instance changes. The player tick then runs, in order, the ladder refund, the
 * merge (retired powers are refunded before mergeFrom, then stored active states are replayed and
 * prestige points reset), and the per-tick power update. learnPowers and setPrestige change trees
 * on demand and bump the bonus tier revision.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.client.data.ClientPrestigePowersData;
import selnenor.vault.config.PrestigePowersConfig;
import selnenor.vault.core.data.adapter.Adapters;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.skill.base.LearnableSkill;
import selnenor.vault.skill.base.Skill;
import selnenor.vault.skill.base.SkillBonusTierCache;
import selnenor.vault.skill.base.SkillContext;
import selnenor.vault.skill.base.TieredSkill;
import selnenor.vault.skill.prestige.PrestigeLadder;
import selnenor.vault.skill.prestige.PrestigeLadderRefund;
import selnenor.vault.skill.prestige.core.ActivatePrestigePower;
import selnenor.vault.skill.prestige.helper.PrestigeHelper;
import selnenor.vault.skill.tree.PrestigeTree;
import selnenor.vault.snapshot.AttributeSnapshotHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Style;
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

/**
 * Registered on the Forge bus so that the two static onTick handlers receive world and player tick
 * events, and onLogin the player's login.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerPrestigePowersData extends SavedData {
    /**
     * Key under which get(MinecraftServer) stores and finds this data.
     */
    protected static final String DATA_NAME = "the_vault_PlayerPrestige";
    private static final String ACTIVE_PRESTIGE_TAG = "ActivePrestige";
    private static final String ACTIVE_PRESTIGE_PLAYER_TAG = "Player";
    private static final String ACTIVE_PRESTIGE_LIST_TAG = "Active";
    private static final String PENDING_LADDER_REFUND_TAG = "PendingLadderRefund";
    /**
     * Prestige-power save versions: saves below GREED_TIER_GATING_VERSION get a fresh tree and their
     * prestige points wiped; saves below LADDER_VERSION get the ladder knowledge refund on the next tick.
     */
    private static final int GREED_TIER_GATING_VERSION = 2;
    /**
     * Every save writes this value as prestige_version, so data saved by this code reads back with
     * neither migration flag set. Refunds still queued at save time are kept through the
     * PendingLadderRefund list instead.
     */
    private static final int LADDER_VERSION = 3;
    /**
     * The message prefix is styled with this colour, and the knowledge amount with
     * KNOWLEDGE_MESSAGE_COLOR.
     */
    private static final int PRESTIGE_MESSAGE_COLOR = 0xE05CFF;
    private static final int KNOWLEDGE_MESSAGE_COLOR = 0x40D7B1;

    /**
     * One tree per player. getPowers fills missing entries, and the save writes every entry the
     * skill adapter can serialize.
     */
    private final Map<UUID, PrestigeTree> playerMap;
    /**
     * Counter per player, raised by markBonusTierInputsChanged. It is not saved and load clears
     * it, so every player starts again at 0.
     */
    private final Map<UUID, Integer> bonusTierRevisions;
    /**
     * Players whose saved tree is merged with the config tree on their next tick. Load adds every
     * player it reads, and onTick(WorldTickEvent) adds all of playerMap when the config instance
     * changes.
     */
    private final Set<UUID> scheduledMerge;
    /**
     * Players read from a save below GREED_TIER_GATING_VERSION. Their merge sets prestige points
     * to 0 instead of to the context's learn points.
     */
    private final Set<UUID> pendingPrestigeWipe;
    // Players who get the ladder knowledge refund on their next tick.
    private final Set<UUID> pendingLadderRefund;
    /**
     * Active toggle ids read at load. They are replayed with a real context at merge time so that
     * enable callbacks fire, and refundForLadder discards them.
     */
    private final Map<UUID, Set<String>> pendingActiveRestores;
    /**
     * Last config tree instance seen by the world tick, compared by reference. It starts null, so
     * the first tick with a config present schedules every known player.
     */
    private PrestigeTree previous;

    public PlayerPrestigePowersData() {
        this.playerMap = new HashMap<>();
        this.bonusTierRevisions = new HashMap<>();
        this.scheduledMerge = new HashSet<>();
        this.pendingPrestigeWipe = new HashSet<>();
        this.pendingLadderRefund = new HashSet<>();
        this.pendingActiveRestores = new HashMap<>();
    }

    public PrestigeTree getPowers(Player player) {
        // Looks the player up by the UUID returned from m_142081_.
        return this.getPowers(player.m_142081_());
    }

    public PrestigeTree getPowers(UUID uuid) {
        // Only on the first lookup of a UUID does this store copy() of the config tree, or of an
        // empty tree when the config has none. The player never holds the config instance itself.
        return this.playerMap
                .computeIfAbsent(
                        uuid,
                        u -> ModConfigs.PRESTIGE_POWERS
                                .get()
                                .orElse(new PrestigeTree())
                                .copy()
                );
    }

    /**
     * Replaces a player's whole tree. On the server, onRemove runs for the old tree's unlocked
     * learnables before the swap and onAdd runs for the new tree's after it, so old effects are
     * gone before new ones apply. For any other Player only the map entry and revision change.
     */
    public void setPrestige(Player player, PrestigeTree prestigeTree) {
        if (player instanceof ServerPlayer sPlayer) {
            this.getPowers(player)
                    .getAll(LearnableSkill.class, Skill::isUnlocked)
                    .forEach(skill -> skill.onRemove(SkillContext.ofPrestige(sPlayer)));
        }

        this.playerMap.put(player.m_142081_(), prestigeTree);
        // The set of learned skills has changed, so the revision goes up and the bonus tier cache
        // is cleared.
        this.markBonusTierInputsChanged(player.m_142081_());

        if (player instanceof ServerPlayer sPlayer) {
            prestigeTree
                    .getAll(LearnableSkill.class, Skill::isUnlocked)
                    .forEach(skill -> skill.onAdd(SkillContext.ofPrestige(sPlayer)));

            prestigeTree.sync(SkillContext.ofPrestige(sPlayer));
        }

        this.m_77762_();
    }

    // Server-side check of the whole plan: the ladder gate and the unspent knowledge are validated
    // before anything is learned.
    public void learnPowers(ServerPlayer player, List<String> powerIds) {
        PrestigeTree tree = this.getPowers(player);
        PrestigePowersConfig.Ladder ladder = ModConfigs.PRESTIGE_POWERS.getLadder();
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(player.m_183503_());
        PlayerVaultStats stats = statsData.getVaultStats(player);
        SkillContext context = SkillContext.ofPrestige(player);

        // Checks the whole request against the ladder, the player's current tree, the unlock
        // progress and the unspent knowledge. Nothing in the tree or stats changes unless the plan
        // is accepted.
        PrestigeLadder.PlanCheck check = PrestigeLadder.checkPlan(
                ladder, tree, getUnlockProgress(player), stats.getUnspentKnowledgePoints(), powerIds);

        if (!check.isAccepted()) {
            player.m_5661_(new TextComponent(check.describeRefusal(ladder))
                    .m_130940_(ChatFormatting.RED), true);
            stats.sync(player.m_20194_()); // push the real points back to the client
            tree.sync(context, true);       // force a full sync
            return;
        }

        // Powers are learned in the order given. orElseThrow relies on checkPlan having accepted
        // every id, because an unknown id would throw after earlier ids were already learned.
        for (String id : powerIds) {
            TieredSkill power = PrestigeLadder.findPower(tree, id).orElseThrow();
            power.learn(context);
            // A newly learned toggle power is enabled right away.
            if (power.getChild() instanceof ActivatePrestigePower activatePower
                    && !activatePower.isActive()
                    && activatePower.onEnable(context.copy())) {
                activatePower.setActive(true);
            }
        }

        // Knowledge is charged once, for the total price of the accepted plan, after all powers
        // are learned.
        statsData.spendKnowledgePoints(player, check.totalPrice());
        this.markBonusTierInputsChanged(player.m_142081_());
        this.m_77762_();
        tree.sync(context, true);
    }

    // Marks the unlock as seen once the ladder unlock requirements are met.
    public void markUnlockSeen(ServerPlayer player) {
        // Nothing changes until the ladder requirements are met. Calls after that keep setting the
        // flag to true.
        if (getUnlockProgress(player).isMet(ModConfigs.PRESTIGE_POWERS.getLadder())) {
            this.getPowers(player).setUnlockSeen(true);
            this.m_77762_();
        }
    }

    /**
     * Static: it reads the vault level from PlayerVaultStatsData and herald completion from
     * PlayerGreedData, and uses no state of this instance.
     */
    public static PrestigeLadder.UnlockProgress getUnlockProgress(ServerPlayer player) {
        int vaultLevel = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player).getVaultLevel();
        boolean heraldCompleted = PlayerGreedData.get(player.m_20194_())
                .get(player.m_142081_())
                .hasCompletedHerald();
        return new PrestigeLadder.UnlockProgress(vaultLevel, heraldCompleted);
    }

    /**
     * Ladder migration: deactivates active toggle powers, resets the player's prestige tree to the
     * config default and gives back the knowledge that was spent on the old tree.
     */
    private void refundForLadder(ServerPlayer player) {
        PrestigeTree savedTree = this.getPowers(player);
        // The refund amount must be computed from the saved tree before setPrestige replaces it
        // with the config default.
        int refundedKnowledge = PrestigeLadderRefund.getRefundedKnowledge(savedTree);
        SkillContext context = SkillContext.ofPrestige(player);

        // Only unlocked toggle powers that are currently active are disabled. Here the flag is
        // cleared whatever onDisable returns.
        for (TieredSkill power : PrestigeLadder.getPowers(savedTree)) {
            if (!power.isUnlocked() || !(power.getChild() instanceof ActivatePrestigePower activatePower)) {
                continue;
            }
            if (activatePower.isActive()) {
                activatePower.onDisable(context.copy());
                activatePower.setActive(false);
            }
        }

        // Drops the ids stored at load so that the merge later on this tick cannot re-enable
        // powers on the reset tree.
        this.pendingActiveRestores.remove(player.m_142081_());
        // Through setPrestige, the old tree's unlocked learnables get onRemove before the fresh
        // config copy is installed and its onAdd calls run.
        this.setPrestige(player, ModConfigs.PRESTIGE_POWERS.get().orElse(new PrestigeTree()).copy());
        AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);

        // A refund of 0 gives no points and sends no chat message.
        if (refundedKnowledge > 0) {
            PlayerVaultStatsData.get(player.m_183503_()).refundKnowledgePoints(player, refundedKnowledge);
            sendKnowledgeBackMessage(player, "Prestige was rebuilt into a ladder. ",
                    refundedKnowledge, " from prestige powers is back.");
        }
    }

    /**
     * Runs during a merge before mergeFrom. For each power that PrestigeLadderRefund reports as
     * retired, it disables the power if active, calls onRemove on each unlocked learnable inside
     * it and gives its knowledge back. Every callback receives a separate context copy.
     */
    private void refundRetiredPowers(ServerPlayer player, PrestigeTree savedTree, PrestigeTree configTree, SkillContext context) {
        List<PrestigeLadderRefund.RetiredPower> retiredPowers =
                PrestigeLadderRefund.getRetiredPowers(savedTree, configTree, ModConfigs.PRESTIGE_POWERS.getLadder());

        for (PrestigeLadderRefund.RetiredPower retired : retiredPowers) {
            TieredSkill power = retired.power();

            if (power.getChild() instanceof ActivatePrestigePower activatePower && activatePower.isActive()) {
                activatePower.onDisable(context.copy());
                activatePower.setActive(false);
            }

            power.getAll(LearnableSkill.class, Skill::isUnlocked)
                    .forEach(skill -> skill.onRemove(context.copy()));

            if (retired.refundedKnowledge() > 0) {
                PlayerVaultStatsData.get(player.m_183503_())
                        .refundKnowledgePoints(player, retired.refundedKnowledge());
                sendKnowledgeBackMessage(player, power.getName() + " was retired. ",
                        retired.refundedKnowledge(), " is back.");
            }
        }
    }

    private static void sendKnowledgeBackMessage(ServerPlayer player, String prefix, int refundedKnowledge, String suffix) {
        // Builds prefix, then "Your N Knowledge", then suffix. For example, refundForLadder with
        // 12 points sends "Prestige was rebuilt into a ladder. Your " + formatKnowledge(12) + "
        // Knowledge from prestige powers is back."
        player.m_6352_(new TextComponent(prefix)
                        .m_130948_(Style.f_131099_.m_178520_(PRESTIGE_MESSAGE_COLOR))
                        .m_7220_(new TextComponent("Your " + PrestigeLadder.formatKnowledge(refundedKnowledge) + " Knowledge")
                                .m_130948_(Style.f_131099_.m_178520_(KNOWLEDGE_MESSAGE_COLOR)))
                        .m_7220_(new TextComponent(suffix)),
                Util.f_137441_);
    }

    public int getBonusTierRevision(UUID playerId) {
        // Returns 0 for players who have no changes since load, because revisions are not saved.
        return this.bonusTierRevisions.getOrDefault(playerId, 0);
    }

    public void markBonusTierInputsChanged(UUID playerId) {
        // merge puts 1 for a player with no entry and adds 1 after that, so successive calls give
        // 1, 2, 3. The cache is invalidated in the same call.
        this.bonusTierRevisions.merge(playerId, 1, Integer::sum);
        SkillBonusTierCache.invalidate(playerId);
    }

    @Override
    public boolean m_77764_() {
        // Returns true unconditionally, whatever has changed.
        return true;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.WorldTickEvent event) {
        // Only the START phase is handled, so each handler runs at most once per tick.
        if (event.phase != TickEvent.Phase.START) return;

        if (event.side.isServer()) {
            PlayerPrestigePowersData data = PlayerPrestigePowersData.get(((ServerLevel) event.world));
            PrestigeTree current = ModConfigs.PRESTIGE_POWERS.get().orElse(null);
            // Reference comparison: a reload that yields a new tree instance queues every player
            // in playerMap. A null config leaves previous and the queue unchanged.
            if (data.previous != current && current != null) {
                data.previous = current;
                data.scheduledMerge.addAll(data.playerMap.keySet());
            }
        }
    }

    /** The client starts each session with the player's tree (the ladder and the activation wheel read it). */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.f_8924_).getPowers(player).sync(SkillContext.ofPrestige(player));
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // The ladder refund runs before the merge, so a player queued for both has their tree
        // reset to the config default before it is merged.
        if (event.phase != TickEvent.Phase.START) return;

        if (event.side.isServer()) {
            if (event.player instanceof ServerPlayer player) {
                PlayerPrestigePowersData data = PlayerPrestigePowersData.get(player.m_183503_());

                // remove returns true only while the UUID is queued, so each queued refund runs
                // once.
                if (data.pendingLadderRefund.remove(player.m_142081_())) {
                    data.refundForLadder(player);
                }

                if (data.scheduledMerge.remove(player.m_142081_())) {
                    // The player is taken off scheduledMerge even when the config is absent, and
                    // is queued again only by a later config change or load.
                    ModConfigs.PRESTIGE_POWERS.get().ifPresent(tree -> {
                        SkillContext context = SkillContext.ofPrestige(player);
                        PrestigeTree savedTree = data.playerMap.get(player.m_142081_());
                        data.refundRetiredPowers(player, savedTree, tree, context);
                        // mergeFrom receives a fresh copy of the config tree, and the cast result
                        // replaces the player's map entry.
                        Skill merged = savedTree.mergeFrom(tree.copy(), context);
                        PrestigeTree result = (PrestigeTree) merged;
                        data.playerMap.put(player.m_142081_(), result);
                        data.markBonusTierInputsChanged(player.m_142081_());

                        // Removing the ids makes the replay happen once. With a context, onEnable
                        // and onDisable actually run, unlike the flag-only replay at load.
                        Set<String> restoreIds = data.pendingActiveRestores.remove(player.m_142081_());
                        if (restoreIds != null) {
                            data.applyStoredActiveStates(result, restoreIds, context);
                        }
                        PlayerVaultStats stats = PlayerVaultStatsData.get((ServerLevel) player.f_19853_)
                                .getVaultStats(player);
                        // Migrated players get 0 prestige points. Everyone else gets the learn
                        // points their context reports after the merge.
                        if (data.pendingPrestigeWipe.remove(player.m_142081_())) {
                            stats.setPrestigePoints(0);
                        } else {
                            stats.setPrestigePoints(context.getLearnPoints());
                        }
                        AttributeSnapshotHelper.getInstance().refreshSnapshotDelayed(player);

                        result.sync(context);
                        data.m_77762_();
                    });
                }

                // Skipped while prestige powers are disabled for the player. Otherwise getPowers
                // may create the player's tree on this call.
                if (!PrestigeHelper.arePrestigePowersDisabled(player)) {
                    data.getPowers(player)
                            .onTick(SkillContext.ofPrestige(player));
                }
            }
        } else if (event.side.isClient() && !PrestigeHelper.arePrestigePowersDisabled(event.player)) {
            // The client ticks the tree held by ClientPrestigePowersData, not anything in this
            // saved data.
            clientTick(event.player);
        }
    }

    private static void clientTick(Player player) {
        ClientPrestigePowersData.getTree().onClientTick(SkillContext.ofPrestigeClient());
    }

    /**
     * Loader passed to get(MinecraftServer). It builds empty data and then fills it from the tag.
     */
    private static PlayerPrestigePowersData create(CompoundTag tag) {
        PlayerPrestigePowersData data = new PlayerPrestigePowersData();
        data.load(tag);
        return data;
    }

    /**
     * Version example: 2 reads with needsMigration false and needsLadderRefund true, and 3 sets
     * neither. At 1 both are true, but the migration branch never queues a ladder refund.
     */
    public void load(CompoundTag nbt) {
        this.playerMap.clear();
        this.bonusTierRevisions.clear();
        this.scheduledMerge.clear();
        this.pendingLadderRefund.clear();
        this.pendingActiveRestores.clear();
        int prestigeVersion = nbt.m_128451_("prestige_version");
        boolean needsMigration = prestigeVersion < GREED_TIER_GATING_VERSION;
        boolean needsLadderRefund = prestigeVersion < LADDER_VERSION;

        for (Tag pendingId : nbt.m_128437_(PENDING_LADDER_REFUND_TAG, 8)) {
            this.pendingLadderRefund.add(UUID.fromString(pendingId.m_7916_()));
        }

        ListTag playerList = nbt.m_128437_("Players", 8);
        ListTag prestigeList = nbt.m_128437_("Prestige", 10);

        Map<UUID, Set<String>> activeStates = this.readActivePrestigeStates(nbt);
        // Players and Prestige are parallel lists matched by index, so a length mismatch aborts
        // the load.
        if (playerList.size() != prestigeList.size()) {
            throw new IllegalStateException("Map doesn't have the same amount of keys as values");
        }

        for (int i = 0; i < playerList.size(); i++) {
            // A malformed UUID string throws here, because nothing here catches it, unlike in
            // readActivePrestigeStates.
            UUID playerUUID = UUID.fromString(playerList.m_128778_(i));

            if (needsMigration) {
                // Old save: replace the whole tree with the current config and wipe the
                // prestige points on the next merge.
                PrestigeTree freshTree = ModConfigs.PRESTIGE_POWERS.get()
                        .orElse(new PrestigeTree())
                        .copy();
                this.playerMap.put(playerUUID, freshTree);
                this.scheduledMerge.add(playerUUID);
                this.pendingPrestigeWipe.add(playerUUID);

                VaultMod.LOGGER.info(
                        "Migrated prestige powers for player {} (greed tier gating migration)",
                        playerUUID
                );
            } else {
                // A tree that fails to read, or is not a PrestigeTree, is dropped, and getPowers
                // later gives that player a fresh config copy.
                Adapters.SKILL.readNbt(prestigeList.m_128728_(i))
                        .ifPresent(tree -> {
                            if (tree instanceof PrestigeTree prestigeTree) {
                                Set<String> storedActiveIds = activeStates.get(playerUUID);
                                // No player is available at load, so a null context only sets the
                                // flags. The ids are also kept in pendingActiveRestores to run the
                                // callbacks at merge.
                                this.applyStoredActiveStates(prestigeTree, storedActiveIds, null);
                                if (storedActiveIds != null && !storedActiveIds.isEmpty()) {
                                    this.pendingActiveRestores.put(playerUUID, new HashSet<>(storedActiveIds));
                                }
                                this.playerMap.put(playerUUID, prestigeTree);
                                this.scheduledMerge.add(playerUUID);
                                if (needsLadderRefund) {
                                    this.pendingLadderRefund.add(playerUUID);
                                }
                            }
                        });
            }
        }

        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag playerList = new ListTag();
        ListTag prestigeList = new ListTag();
        ListTag activeList = new ListTag();

        this.playerMap.forEach((uuid, prestigeTree) -> Adapters.SKILL
                .writeNbt(prestigeTree)
                .ifPresent(tag -> {
                    playerList.add(StringTag.m_129297_(uuid.toString()));
                    prestigeList.add(tag);

                    CompoundTag activeEntry = new CompoundTag();
                    activeEntry.m_128359_(ACTIVE_PRESTIGE_PLAYER_TAG, uuid.toString());
                    activeEntry.m_128365_(ACTIVE_PRESTIGE_LIST_TAG, this.serializeActivePrestigeStates(prestigeTree));
                    activeList.add(activeEntry);
                })
        );

        ListTag pendingRefundList = new ListTag();
        this.pendingLadderRefund.forEach(uuid -> pendingRefundList.add(StringTag.m_129297_(uuid.toString())));

        nbt.m_128365_("Players", playerList);
        nbt.m_128365_("Prestige", prestigeList);
        nbt.m_128365_(PENDING_LADDER_REFUND_TAG, pendingRefundList);
        nbt.m_128405_("prestige_version", LADDER_VERSION);
        if (!activeList.isEmpty()) {
            nbt.m_128365_(ACTIVE_PRESTIGE_TAG, activeList);
        }
        return nbt;
    }

    private Map<UUID, Set<String>> readActivePrestigeStates(CompoundTag nbt) {
        Map<UUID, Set<String>> activeStates = new HashMap<>();
        // Returns an empty map when no ActivePrestige list exists, so older saves restore no
        // active states.
        if (!nbt.m_128425_(ACTIVE_PRESTIGE_TAG, 9)) {
            return activeStates;
        }

        ListTag storedStates = nbt.m_128437_(ACTIVE_PRESTIGE_TAG, 10);
        for (Tag tag : storedStates) {
            // Entries that are not compounds or that have no string player id are skipped
            // silently.
            if (!(tag instanceof CompoundTag compound) || !compound.m_128425_(ACTIVE_PRESTIGE_PLAYER_TAG, 8)) {
                continue;
            }
            try {
                UUID playerId = UUID.fromString(compound.m_128461_(ACTIVE_PRESTIGE_PLAYER_TAG));
                ListTag activeIds = compound.m_128437_(ACTIVE_PRESTIGE_LIST_TAG, 8);
                Set<String> activeIdSet = new HashSet<>();
                for (Tag activeId : activeIds) {
                    if (activeId instanceof StringTag stringTag) {
                        activeIdSet.add(stringTag.m_7916_());
                    }
                }
                activeStates.put(playerId, activeIdSet);
            } catch (IllegalArgumentException e) {
                VaultMod.LOGGER.info("Skipping prestige activation data for invalid player id: {}", compound.m_128461_(ACTIVE_PRESTIGE_PLAYER_TAG));
            }
        }
        return activeStates;
    }

    /**
     * Without a context, flags are set directly to match the ids. With one, listed powers get
     * onEnable and unlisted active ones get onDisable, and a flag flips only if the callback
     * returns true. Example with ids {"a"}: an inactive "a" becomes active if onEnable succeeds,
     * and an active "b" stays active if onDisable returns false. Returns whether any flag changed.
     */
    private boolean applyStoredActiveStates(PrestigeTree tree, @Nullable Set<String> storedActiveStates, @Nullable SkillContext context) {
        // A null set counts as empty. Only the flag-only replay at load passes one; the merge
        // skips the call when it has no stored ids.
        Set<String> activeIds = storedActiveStates != null ? storedActiveStates : Collections.emptySet();
        boolean changed = false;
        List<TieredSkill> unlockedTiered = tree.getAll(TieredSkill.class, TieredSkill::isUnlocked);

        for (TieredSkill tiered : unlockedTiered) {
            String tierId = tiered.getId();
            // Without an id a tier cannot be matched against the stored ids.
            if (tierId == null) {
                continue;
            }

            LearnableSkill child = tiered.getChild();
            if (child instanceof ActivatePrestigePower activatePrestigePower) {
                boolean shouldBeActive = activeIds.contains(tierId);
                if (context == null) {
                    if (activatePrestigePower.isActive() != shouldBeActive) {
                        activatePrestigePower.setActive(shouldBeActive);
                        changed = true;
                    }
                } else {
                    SkillContext callbackContext = context.copy();
                    if (shouldBeActive) {
                        if (!activatePrestigePower.isActive()) {
                            if (activatePrestigePower.onEnable(callbackContext)) {
                                activatePrestigePower.setActive(true);
                                changed = true;
                            }
                        } else {
                            // An already active power runs onEnable again, and its flag is left as
                            // it is.
                            activatePrestigePower.onEnable(callbackContext);
                        }
                    } else if (activatePrestigePower.isActive()) {
                        if (activatePrestigePower.onDisable(callbackContext)) {
                            activatePrestigePower.setActive(false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Writes the id of each unlocked tier whose child is an active toggle power, skipping null
     * ids. These are the ids applyStoredActiveStates matches on at load.
     */
    private ListTag serializeActivePrestigeStates(PrestigeTree prestigeTree) {
        ListTag activeIds = new ListTag();
        prestigeTree
                .getAll(TieredSkill.class, TieredSkill::isUnlocked)
                .forEach(tiered -> {
                    LearnableSkill child = tiered.getChild();
                    if (child instanceof ActivatePrestigePower activatePrestigePower
                            && activatePrestigePower.isActive()
                            && tiered.getId() != null) {
                        activeIds.add(StringTag.m_129297_(tiered.getId()));
                    }
                });
        return activeIds;
    }

    public static PlayerPrestigePowersData get(ServerLevel world) {
        // Resolves the data through the level's server, so every level shares one instance.
        return PlayerPrestigePowersData.get(world.m_142572_());
    }

    public static PlayerPrestigePowersData get(MinecraftServer srv) {
        // create reads existing data from a tag, and the no-argument constructor supplies empty
        // data, both under DATA_NAME.
        return srv.m_129783_()
                .m_8895_()
                .m_164861_(PlayerPrestigePowersData::create, PlayerPrestigePowersData::new, DATA_NAME);
    }
}
