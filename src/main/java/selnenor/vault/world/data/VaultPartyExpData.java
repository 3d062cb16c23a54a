/*
 * Tracks how much vault experience each player earned in each vault run and shares party XP among
 * the players of a run. Players add XP per vault with addPlayerXp. getDistributionXP then reduces
 * a vault's amounts to one figure (highest, lowest or average), and distributeXp grants that
 * figure to each eligible player. A second map records how much run XP each team has already been
 * paid per vault, so claimTeamTopUp pays only the difference. removeFullyClaimedVaults drops
 * finished vaults from both maps, and the save and load methods persist both maps as nested
 * compound tags keyed by UUID strings.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.data.compound.UUIDXpMap;
import selnenor.vault.core.world.storage.VirtualWorld;
import selnenor.vault.item.CompanionItem;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.world.VaultPartyExpSharing;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VaultPartyExpData extends SavedData {
    protected static final String DATA_NAME = "the_vault_VaultPartyExp";
    /**
     * Vault UUID to (player UUID to accumulated XP).
     */
    private final Map<UUID, Map<UUID, Integer>> vaultExpMap;
    /**
     * Vault UUID to (team UUID to the highest run XP already paid to that team). Its keys are
     * pruned to match vaultExpMap.
     */
    private final Map<UUID, Map<UUID, Integer>> paidTeamExpByVault;

    public VaultPartyExpData() {
        this.vaultExpMap = new HashMap<>();
        this.paidTeamExpByVault = new HashMap<>();
    }

    public static VaultPartyExpData get(ServerLevel world) {
        return get(world.m_142572_());
    }

    public static VaultPartyExpData get(MinecraftServer srv) {
        // The saved-data name is written out here as a literal and must stay equal to DATA_NAME.
        // create loads existing data, and the constructor supplies an empty instance.
        return srv.m_129783_().m_8895_().m_164861_(VaultPartyExpData::create, VaultPartyExpData::new, "the_vault_VaultPartyExp");
    }

    private static VaultPartyExpData create(CompoundTag tag) {
        VaultPartyExpData data = new VaultPartyExpData();
        data.load(tag);
        return data;
    }

    public void addPlayerXp(UUID vaultUuid, UUID playerUuid, int xp) {
        Map<UUID, Integer> vaultMap = this.vaultExpMap.computeIfAbsent(vaultUuid, k -> new HashMap<>());
        // Adds to any earlier total, so repeated calls for the same player in the same vault
        // accumulate.
        vaultMap.put(playerUuid, vaultMap.getOrDefault(playerUuid, 0) + xp);
        this.m_77762_();
    }

    /**
     * The paid amount acts as a high-water mark. If 300 was already paid and 500 is claimed, the
     * top-up is 200 and 500 is stored. A later claim of 400 gives a top-up of 0 and leaves 500
     * stored.
     */
    public TeamTopUp claimTeamTopUp(UUID vaultUuid, UUID teamUuid, int claimedRunXp) {
        Map<UUID, Integer> paidByTeam = this.paidTeamExpByVault.computeIfAbsent(vaultUuid, k -> new HashMap<>());
        int alreadyPaidXp = paidByTeam.getOrDefault(teamUuid, 0);
        int topUpXp = Math.max(0, claimedRunXp - alreadyPaidXp);

        // Data is only written and marked dirty when something is actually owed, so claims that
        // are equal or lower change nothing.
        if (topUpXp > 0) {
            paidByTeam.put(teamUuid, claimedRunXp);
            this.m_77762_();
        }

        return new TeamTopUp(alreadyPaidXp, topUpXp);
    }

    /**
     * Only players with positive XP count. For {a:100, b:300, c:0}, two players are active with a
     * total of 400, so the average is 200, HIGHEST gives 300 and LOWEST gives 100. The average
     * uses integer division and truncates. Any other sharing value yields 0.
     */
    public int getDistributionXP(UUID vaultUuid, VaultPartyExpSharing DistributionType) {
        UUIDXpMap expMap = this.getVaultXpMap(vaultUuid);
        if (expMap.isEmpty()) {
            VaultMod.LOGGER.error("No XP data found for vault: " + vaultUuid);
            return 0;
        } else {
            int totalXp = 0;
            int maxXp = 0;
            int minXp = Integer.MAX_VALUE;
            int activePlayerCount = 0;

            for (Map.Entry<UUID, Integer> entry : expMap.entrySet()) {
                int xp = entry.getValue();
                // Skipping zero entries keeps minXp from collapsing to 0 and keeps idle players
                // out of the average.
                if (xp > 0) {
                    activePlayerCount++;
                    totalXp += xp;
                    maxXp = Math.max(maxXp, xp);
                    minXp = Math.min(minXp, xp);
                }
            }

            if (activePlayerCount == 0) {
                return 0;
            } else {
                int averageXp = totalXp / activePlayerCount;
                return switch (DistributionType) {
                    case HIGHEST -> maxXp;
                    case LOWEST -> minXp;
                    case AVERAGE -> averageXp;
                    default -> 0;
                };
            }
        }
    }

    public void distributeXp(VirtualWorld world, UUID vaultUuid, int distributionXp) {
        UUIDXpMap vaultExpMap = this.getVaultXpMap(vaultUuid);

        // Nothing is shared for an unknown vault, a single-player vault or a non-positive amount.
        if (vaultExpMap.isEmpty() || vaultExpMap.size() <= 1 || distributionXp <= 0) {
            return;
        }

        TeamData teamData = TeamData.get(world.m_142572_());
        for (Map.Entry<UUID, Integer> entry : vaultExpMap.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }

            UUID playerUuid = entry.getKey();
            // Players who belong to a team counted in this run are skipped here.
            if (teamData.getVaultXpTeamInRun(playerUuid, vaultExpMap.keySet()).isPresent()) {
                continue;
            }

            ServerPlayer player = world.m_142572_().m_6846_().m_11259_(playerUuid);
            PlayerVaultStatsData statsData = PlayerVaultStatsData.get(world.m_142572_());
            // Online players get the XP on their stats and their companion, plus a gray chat
            // message. Offline players get the XP added to their stored stats by UUID.
            if (player != null) {
                statsData.addVaultExp(player, distributionXp);
                CompanionItem.grantVaultCompletionXP(player, distributionXp);
                MutableComponent text = new TranslatableComponent("message.the_vault.received_party_xp", new Object[]{distributionXp})
                        .m_130940_(ChatFormatting.GRAY);
                player.m_6352_(text, player.m_142081_());
            } else {
                PlayerVaultStats stats = statsData.getVaultStats(playerUuid);
                stats.addVaultExp(world.m_142572_(), distributionXp);
            }
        }
    }

    /**
     * Returns a separate map filled from the stored entries, or an empty one for an unknown vault.
     */
    public UUIDXpMap getVaultXpMap(UUID vaultUuid) {
        Map<UUID, Integer> vaultMap = this.vaultExpMap.get(vaultUuid);
        if (vaultMap == null) {
            return UUIDXpMap.create();
        } else {
            UUIDXpMap result = UUIDXpMap.create();
            result.putAll(vaultMap);
            return result;
        }
    }

    public boolean hasVaultData(UUID vaultUuid) {
        Map<UUID, Integer> vaultMap = this.vaultExpMap.get(vaultUuid);
        return vaultMap != null && !vaultMap.isEmpty();
    }

    public void removeFullyClaimedVaults() {
        // A vault is removed only when ServerVaults holds nothing for it and none of its recorded
        // players still has it unclaimed.
        boolean changed = this.vaultExpMap.entrySet().removeIf(entry -> {
            UUID vaultUuid = entry.getKey();
            return ServerVaults.get(vaultUuid).isEmpty()
                    && entry.getValue().keySet().stream().noneMatch(playerUuid -> VaultPlayerStats.hasUnclaimedVault(playerUuid, vaultUuid));
        });
        // retainAll is placed before || so it always runs. Written the other way round, it would
        // be skipped whenever the earlier removal already set changed. It drops paid-team records
        // for vaults no longer in vaultExpMap.
        changed = this.paidTeamExpByVault.keySet().retainAll(this.vaultExpMap.keySet()) || changed;
        if (changed) {
            this.m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag vaultsTag = new CompoundTag();
        this.vaultExpMap.forEach((vaultUuid, playerMap) -> {
            CompoundTag vaultTag = new CompoundTag();
            CompoundTag playersTag = new CompoundTag();
            playerMap.forEach((playerUuid, xp) -> playersTag.m_128405_(playerUuid.toString(), xp));
            vaultTag.m_128365_("players", playersTag);
            vaultsTag.m_128365_(vaultUuid.toString(), vaultTag);
        });
        tag.m_128365_("vaultExp", vaultsTag);

        CompoundTag paidTeamExpTag = new CompoundTag();
        this.paidTeamExpByVault.forEach((vaultUuid, paidByTeam) -> {
            CompoundTag teamPaidTag = new CompoundTag();
            paidByTeam.forEach((teamUuid, paidXp) -> teamPaidTag.m_128405_(teamUuid.toString(), paidXp));
            paidTeamExpTag.m_128365_(vaultUuid.toString(), teamPaidTag);
        });
        tag.m_128365_("paidTeamExp", paidTeamExpTag);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Both maps are cleared first, so loading replaces state rather than merging into it.
        this.vaultExpMap.clear();
        this.paidTeamExpByVault.clear();
        this.loadPaidTeamExp(tag.m_128469_("paidTeamExp"));
        // vaultExp is read only when present with the expected compound type, so older saves
        // without it load with an empty map.
        if (tag.m_128425_("vaultExp", 10)) {
            CompoundTag vaultsTag = tag.m_128469_("vaultExp");
            for (String vaultUuidStr : vaultsTag.m_128431_()) {
                try {
                    UUID vaultUuid = UUID.fromString(vaultUuidStr);
                    CompoundTag vaultTag = vaultsTag.m_128469_(vaultUuidStr);
                    if (vaultTag.m_128425_("players", 10)) {
                        CompoundTag playersTag = vaultTag.m_128469_("players");
                        Map<UUID, Integer> playerMap = new HashMap<>();
                        for (String playerUuidStr : playersTag.m_128431_()) {
                            try {
                                UUID playerUuid = UUID.fromString(playerUuidStr);
                                int xp = playersTag.m_128451_(playerUuidStr);
                                playerMap.put(playerUuid, xp);
                            } catch (IllegalArgumentException e) {
                                VaultMod.LOGGER.error("Failed to parse player UUID: " + playerUuidStr, e);
                            }
                        }

                        // Vaults left with no valid players are not stored.
                        if (!playerMap.isEmpty()) {
                            this.vaultExpMap.put(vaultUuid, playerMap);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    VaultMod.LOGGER.error("Failed to parse vault UUID: " + vaultUuidStr, e);
                }
            }
        }
    }

    private void loadPaidTeamExp(CompoundTag paidTeamExpTag) {
        for (String vaultUuidStr : paidTeamExpTag.m_128431_()) {
            try {
                UUID vaultUuid = UUID.fromString(vaultUuidStr);
                CompoundTag teamPaidTag = paidTeamExpTag.m_128469_(vaultUuidStr);
                Map<UUID, Integer> paidByTeam = new HashMap<>();
                for (String teamUuidStr : teamPaidTag.m_128431_()) {
                    // One malformed team UUID throws out of this loop, so the put below never runs
                    // and the whole vault's paid record is dropped.
                    paidByTeam.put(UUID.fromString(teamUuidStr), teamPaidTag.m_128451_(teamUuidStr));
                }
                this.paidTeamExpByVault.put(vaultUuid, paidByTeam);
            } catch (IllegalArgumentException e) {
                VaultMod.LOGGER.error("Failed to read team vault XP for vault: " + vaultUuidStr, e);
            }
        }
    }

    /**
     * Result of claimTeamTopUp: the amount previously paid and the extra amount now owed, which is
     * never negative.
     */
    public record TeamTopUp(int alreadyPaidExp, int topUpExp) {
    }
}
