/*
 * Keeps each player's PlayerVaultStats, plus vessel records, greed-trial best times per tier and
 * rebirth survival ticks, in one saved-data instance. The stats mutators share one shape: they
 * change the player's PlayerVaultStats and then call changed, which syncs that player's stats
 * through the server and calls m_77762_. The record methods skip the sync and only call m_77762_.
 * resetSkills and the expertise refunds also read PlayerAbilitiesData, PlayerTalentsData or
 * PlayerExpertisesData to count spent points. m_7176_ writes four sections, "Players", "Vessel",
 * "GreedTrial" and "Rebirth", which load reads back.
 */
package selnenor.vault.world.data;

import selnenor.vault.skill.PlayerVaultStats;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The world's record of each player's vault level, exp and unspent points (one PlayerVaultStats
 * per player), plus the vessel and rebirth trial records. Every change syncs the player's stats
 * and marks the data dirty.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerVaultStatsData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerVaultLevels";
    private final Map<UUID, PlayerVaultStats> playerMap = new HashMap<>();
    private final Map<UUID, VesselRecords> vesselRecords = new HashMap<>();
    /**
     * Per player, a map from tier number to best clear time in ticks; a lower time counts as
     * better.
     */
    private final Map<UUID, Map<Integer, Integer>> greedTrialBest = new HashMap<>();
    private final Map<UUID, Integer> rebirthSurvivalTicks = new HashMap<>();

    public PlayerVaultStats getVaultStats(Player player) {
        return this.getVaultStats(player.m_142081_());
    }

    public PlayerVaultStats getVaultStats(UUID uuid) {
        // Reading creates and stores fresh stats for an unknown player without calling m_77762_,
        // so lookups never return null.
        return this.playerMap.computeIfAbsent(uuid, PlayerVaultStats::new);
    }

    /** The client starts each session with the player's level, exp and points. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.m_20194_()).getVaultStats(player).sync(player.m_20194_());
        }
    }

    /**
     * The sync runs before m_77762_. Every player-specific stats mutator below ends here, so the
     * player's stats are sent after each such change.
     */
    private void changed(ServerPlayer player) {
        this.getVaultStats(player).sync(player.m_20194_());
        this.m_77762_();
    }

    public void setVaultLevel(ServerPlayer player, int level) {
        this.getVaultStats(player).setVaultLevel(player.m_20194_(), level);
        this.changed(player);
    }

    public void addVaultExp(ServerPlayer player, int exp) {
        this.getVaultStats(player).addVaultExp(player.m_20194_(), exp);
        this.changed(player);
    }

    public void addSkillPoints(ServerPlayer player, int amount) {
        this.getVaultStats(player).addSkillPoints(amount);
        this.changed(player);
    }

    public void addExpertisePoints(ServerPlayer player, int amount) {
        this.getVaultStats(player).addExpertisePoints(amount);
        this.changed(player);
    }

    public void setSkillPoints(ServerPlayer player, int points) {
        this.getVaultStats(player).setSkillPoints(points);
        this.changed(player);
    }

    public void resetSkillPoints(ServerPlayer player) {
        this.getVaultStats(player).setSkillPoints(0);
        this.changed(player);
    }

    public void setPrestigePoints(ServerPlayer player, int points) {
        this.getVaultStats(player).setPrestigePoints(points);
        this.changed(player);
    }

    public void resetPrestigePoints(ServerPlayer player) {
        this.getVaultStats(player).setPrestigePoints(0);
        this.changed(player);
    }

    /** Both pools go to 0; Royale gives skill points back by level afterwards. */
    public void resetSkillAndPrestigePoints(ServerPlayer player) {
        PlayerVaultStats stats = this.getVaultStats(player);
        stats.setSkillPoints(0);
        stats.setPrestigePoints(0);
        this.changed(player);
    }

    /**
     * Unlearns every ability and talent; with refund, the points spent on them come back as
     * unspent skill points.
     */
    public void resetSkills(ServerPlayer player, boolean refund) {
        PlayerAbilitiesData abilities = PlayerAbilitiesData.get(player.m_183503_());
        PlayerTalentsData talents = PlayerTalentsData.get(player.m_183503_());
        // The spent sum is taken before either reset, so it reflects the trees as they were
        // learned. With refund, 5 points spent in abilities and 3 in talents give back 8 skill
        // points on top of any unspent ones.
        int spent = abilities.getAbilities(player).getSpentLearnPoints() + talents.getTalents(player).getSpentLearnPoints();
        abilities.resetTree(player);
        talents.resetTree(player);
        if (refund) {
            this.getVaultStats(player).addSkillPoints(spent);
        }

        this.changed(player);
    }

    public void resetKnowledge(ServerPlayer player) {
        this.getVaultStats(player).setKnowledgePoints(0);
        this.changed(player);
    }

    public void spendKnowledgePoints(ServerPlayer player, int amount) {
        PlayerVaultStats stats = this.getVaultStats(player);
        // Clamped at zero: spending 5 with 3 unspent leaves 0, not -2.
        stats.setKnowledgePoints(Math.max(0, stats.getUnspentKnowledgePoints() - amount));
        this.changed(player);
    }

    public void refundKnowledgePoints(ServerPlayer player, int amount) {
        PlayerVaultStats stats = this.getVaultStats(player);
        // There is no upper bound; the amount is simply added to whatever is unspent.
        stats.setKnowledgePoints(stats.getUnspentKnowledgePoints() + amount);
        this.changed(player);
    }

    /** Gives back the points spent in the player's expertise tree; the caller then resets the tree. */
    public void resetAndReturnExpertisePoints(ServerPlayer player) {
        int spent = PlayerExpertisesData.get(player.m_183503_()).getExpertises(player).getSpentLearnPoints();
        // The spent count from the expertise tree is added to the unspent expertise points, and
        // the tree itself is not touched here.
        this.getVaultStats(player).addExpertisePoints(spent);
        this.changed(player);
    }

    public void resetAndReturnAllPlayerExpertisePoints(ServerLevel world) {
        PlayerExpertisesData expertises = PlayerExpertisesData.get(world);
        MinecraftServer server = world.m_142572_();
        // Only players already in playerMap are refunded. Each one is synced on its own, and
        // m_77762_ runs once after the loop instead of going through changed, which needs a
        // ServerPlayer.
        for (Map.Entry<UUID, PlayerVaultStats> entry : this.playerMap.entrySet()) {
            entry.getValue().addExpertisePoints(expertises.getExpertises(entry.getKey()).getSpentLearnPoints());
            entry.getValue().sync(server);
        }

        this.m_77762_();
    }

    /** Records a vessel kill; returns the best standing before it. */
    public VesselRecords.Best recordVesselKill(UUID player, int tier, int partySize, int ticks, int score) {
        // The player's VesselRecords is created on first use. record stores the kill and returns
        // the standing from before it, and m_77762_ runs on every call.
        VesselRecords.Best before = this.vesselRecords.computeIfAbsent(player, id -> new VesselRecords()).record(tier, partySize, ticks, score);
        this.m_77762_();
        return before;
    }

    /** Records a greed trial kill at the tier; returns the best time before it (-1 for a first clear). */
    public int recordGreedTrialKill(UUID player, int tier, int ticks) {
        Map<Integer, Integer> best = this.greedTrialBest.computeIfAbsent(player, id -> new HashMap<>());
        // Trace: a first clear in 1500 ticks stores 1500 and returns -1; a later 1200 stores 1200
        // and returns 1500; a slower 1800 keeps 1200 and returns 1200. A tie keeps the old time,
        // and m_77762_ runs either way.
        int before = best.getOrDefault(tier, -1);
        if (before < 0 || ticks < before) {
            best.put(tier, ticks);
        }

        this.m_77762_();
        return before;
    }

    public void setRebirthSurvivalTicks(UUID player, int ticks) {
        // Overwrites any earlier value, whether it was higher or lower.
        this.rebirthSurvivalTicks.put(player, ticks);
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        CompoundTag players = new CompoundTag();
        this.playerMap.forEach((uuid, stats) -> players.m_128365_(uuid.toString(), stats.serializeNBT()));
        nbt.m_128365_("Players", players);
        CompoundTag vessels = new CompoundTag();
        this.vesselRecords.forEach((uuid, records) -> vessels.m_128365_(uuid.toString(), records.write()));
        nbt.m_128365_("Vessel", vessels);
        CompoundTag greed = new CompoundTag();
        this.greedTrialBest.forEach((uuid, best) -> {
            CompoundTag tiers = new CompoundTag();
            // Tier numbers become string keys here and are turned back into ints with
            // Integer.parseInt in load, which throws on a non-numeric key.
            best.forEach((tier, ticks) -> tiers.m_128405_(String.valueOf(tier), ticks));
            greed.m_128365_(uuid.toString(), tiers);
        });
        nbt.m_128365_("GreedTrial", greed);
        CompoundTag rebirth = new CompoundTag();
        this.rebirthSurvivalTicks.forEach((uuid, ticks) -> rebirth.m_128405_(uuid.toString(), ticks));
        nbt.m_128365_("Rebirth", rebirth);
        return nbt;
    }

    private static PlayerVaultStatsData load(CompoundTag nbt) {
        PlayerVaultStatsData data = new PlayerVaultStatsData();
        CompoundTag players = nbt.m_128469_("Players");
        for (String key : players.m_128431_()) {
            UUID uuid = UUID.fromString(key);
            // Each stats object is built with its UUID and then filled from the tag, matching what
            // getVaultStats creates for a new player.
            PlayerVaultStats stats = new PlayerVaultStats(uuid);
            stats.deserializeNBT(players.m_128469_(key));
            data.playerMap.put(uuid, stats);
        }

        CompoundTag vessels = nbt.m_128469_("Vessel");
        for (String key : vessels.m_128431_()) {
            data.vesselRecords.put(UUID.fromString(key), VesselRecords.read(vessels.m_128469_(key)));
        }

        CompoundTag greed = nbt.m_128469_("GreedTrial");
        for (String key : greed.m_128431_()) {
            CompoundTag tiers = greed.m_128469_(key);
            Map<Integer, Integer> best = new HashMap<>();
            for (String tier : tiers.m_128431_()) {
                best.put(Integer.parseInt(tier), tiers.m_128451_(tier));
            }
            data.greedTrialBest.put(UUID.fromString(key), best);
        }

        CompoundTag rebirth = nbt.m_128469_("Rebirth");
        for (String key : rebirth.m_128431_()) {
            data.rebirthSurvivalTicks.put(UUID.fromString(key), rebirth.m_128451_(key));
        }

        return data;
    }

    public static PlayerVaultStatsData get(ServerLevel world) {
        return get(world.m_142572_());
    }

    public static PlayerVaultStatsData get(MinecraftServer server) {
        // Shared instance under DATA_NAME through m_164861_; the ServerLevel overload and
        // getServer both reach this one.
        return server.m_129783_().m_8895_().m_164861_(PlayerVaultStatsData::load, PlayerVaultStatsData::new, DATA_NAME);
    }

    /** The running server's data (for callers holding no level). */
    public static PlayerVaultStatsData getServer() {
        return get(ServerLifecycleHooks.getCurrentServer());
    }
}
