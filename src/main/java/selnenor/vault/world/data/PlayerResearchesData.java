/*
 * Stores each player's ResearchTree by UUID in saved data, plus a list of legacy research teams
 * read from older saves. research stops if the researcher already has it, can spend knowledge
 * points through PlayerVaultStatsData, then unlocks it for each member TeamData lists as sharing
 * research. Online members are sent a ResearchTreeMessage, and online teammates who gained it get
 * a team feed line. removeResearch and resetResearchTree change one player's tree, call m_77762_
 * and sync. m_7176_ writes trees under "Players" and teams under "ResearchTeams", the layout load
 * reads back.
 */
package selnenor.vault.world.data;

import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModNetwork;
import selnenor.vault.network.message.ClientboundTeamFeedMessage;
import selnenor.vault.network.message.ResearchTreeMessage;
import selnenor.vault.research.ResearchTree;
import selnenor.vault.research.type.Research;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.util.PlayerReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Each player's research tree: the researches they unlocked with knowledge points. A research
 * also goes to the teammates who share research. Old worlds kept research teams here; TeamData
 * takes them once to turn them into teams.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerResearchesData extends SavedData {
    protected static final String DATA_NAME = "the_vault_PlayerResearches";
    /**
     * Trees are created empty on first lookup, so reading an unknown player adds an entry that
     * gets saved.
     */
    private final Map<UUID, ResearchTree> playerMap = new HashMap<>();
    /**
     * Filled only by load and drained by takeLegacyResearchTeams; each inner list is one team's
     * members.
     */
    private final List<List<PlayerReference>> legacyResearchTeams = new ArrayList<>();

    public ResearchTree getResearches(Player player) {
        return this.getResearches(player.m_142081_());
    }

    public ResearchTree getResearches(UUID playerId) {
        return this.playerMap.computeIfAbsent(playerId, id -> ResearchTree.empty());
    }

    /** The research picked on the research screen; paid for with knowledge points. */
    public void research(ServerPlayer player, String researchName) {
        Research research = ModConfigs.RESEARCHES.getByName(researchName);
        // An unknown name is ignored with nothing sent back.
        if (research != null) {
            this.research(player, research, true);
        }
    }

    /**
     * Unlocks the research for the player (paying its knowledge cost when asked) and for the
     * teammates who share research.
     */
    public void research(ServerPlayer player, Research research, boolean payCost) {
        ResearchTree tree = this.getResearches(player);
        if (tree.isResearched(research.getName())) {
            // Returns before the cost check, so asking for a research already held costs nothing.
            return;
        }

        if (payCost) {
            PlayerVaultStats stats = PlayerVaultStatsData.get(player.m_183503_()).getVaultStats(player);
            // With too few unspent points the call ends with nothing spent and nothing unlocked.
            if (stats.getUnspentKnowledgePoints() < research.getCost()) {
                return;
            }
            PlayerVaultStatsData.get(player.m_183503_()).spendKnowledgePoints(player, research.getCost());
        }

        MinecraftServer server = player.m_20194_();
        // Members who already hold the research are not changed but are still synced below.
        for (PlayerReference member : TeamData.get(server).getSelfAndTeammatesSharing(player, TeamSharing.RESEARCH)) {
            ResearchTree memberTree = this.getResearches(member.getId());
            if (!memberTree.isResearched(research.getName())) {
                memberTree.research(research);
                // Online teammates who just got it see "Learnt ..." in their team feed.
                ServerPlayer teammate = server.m_6846_().m_11259_(member.getId());
                // The identity check skips the researcher, who gets no feed line about their own
                // research.
                if (teammate != null && teammate != player) {
                    ModNetwork.sendTo(ClientboundTeamFeedMessage.research(player.m_7755_().getString(), research.getName()), teammate);
                }
            }
            // Sent for every listed member, changed or not; offline members are skipped inside
            // sync.
            this.sync(server, member.getId());
        }

        // The researcher always gets it, even when no team lists them.
        if (!tree.isResearched(research.getName())) {
            tree.research(research);
            this.sync(server, player.m_142081_());
        }

        // One m_77762_ covers every tree changed above, including when only the researcher's
        // changed.
        this.m_77762_();
    }

    public void removeResearch(ServerPlayer player, Research research) {
        this.getResearches(player).remove(research);
        this.m_77762_();
        this.sync(player.m_20194_(), player.m_142081_());
    }

    public void resetResearchTree(ServerPlayer player) {
        // Replaces the stored tree with a new empty one rather than changing the old tree.
        this.playerMap.put(player.m_142081_(), ResearchTree.empty());
        this.m_77762_();
        this.sync(player.m_20194_(), player.m_142081_());
    }

    /** Hands over the research teams of an old save, once; later calls get an empty list. */
    public List<List<PlayerReference>> takeLegacyResearchTeams() {
        // Copied before clearing so the returned list keeps the teams.
        List<List<PlayerReference>> teams = new ArrayList<>(this.legacyResearchTeams);
        // m_77762_ is called only when teams were handed over, so an empty call changes nothing.
        if (!teams.isEmpty()) {
            this.legacyResearchTeams.clear();
            this.m_77762_();
        }
        return teams;
    }

    private void sync(MinecraftServer server, UUID playerId) {
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            ModNetwork.sendTo(new ResearchTreeMessage(this.getResearches(playerId)), player);
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        // Each tree is written with serializeNBT under its player's UUID string; load restores it
        // with deserializeNBT into an empty tree.
        this.playerMap.forEach((playerId, tree) -> players.m_128365_(playerId.toString(), tree.serializeNBT()));
        tag.m_128365_("Players", players);
        ListTag teams = new ListTag();
        for (List<PlayerReference> team : this.legacyResearchTeams) {
            ListTag members = new ListTag();
            team.forEach(member -> members.add(member.serialize()));
            teams.add(members);
        }
        tag.m_128365_("ResearchTeams", teams);
        return tag;
    }

    private static PlayerResearchesData load(CompoundTag tag) {
        PlayerResearchesData data = new PlayerResearchesData();
        CompoundTag players = tag.m_128469_("Players");
        for (String key : players.m_128431_()) {
            ResearchTree tree = ResearchTree.empty();
            tree.deserializeNBT(players.m_128469_(key));
            data.playerMap.put(UUID.fromString(key), tree);
        }
        ListTag teams = tag.m_128437_("ResearchTeams", 9);
        for (int i = 0; i < teams.size(); i++) {
            // Each entry is cast to ListTag because m_7176_ writes every team as a list of
            // serialized PlayerReferences.
            ListTag members = (ListTag) teams.get(i);
            List<PlayerReference> team = new ArrayList<>();
            for (int j = 0; j < members.size(); j++) {
                team.add(new PlayerReference(members.m_128728_(j)));
            }
            data.legacyResearchTeams.add(team);
        }
        return data;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            get(player.m_20194_()).sync(player.m_20194_(), player.m_142081_());
        }
    }

    public static PlayerResearchesData get(ServerLevel level) {
        return get(level.m_142572_());
    }

    public static PlayerResearchesData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PlayerResearchesData::load, PlayerResearchesData::new, DATA_NAME);
    }
}
