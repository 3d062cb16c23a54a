/*
 * Keeps level-sync teams, whose members share one vault level and EXP pool, plus the invites that
 * form them, and saves both to NBT under DATA_NAME. createInvite records an invite, and
 * acceptInvite turns it into team membership: the team is raised to the highest member level and
 * each player is granted skill and expertise points for the levels they skipped.
 * addExpToSharedPool feeds EXP into the team pool and levels it against a requirement that grows
 * with member count. It then writes the shared level back to each member through syncPlayerToTeam,
 * capped by that member's greed-tier cap. lastSyncedLevels records how far each member has been
 * paid points, so onPlayerLogin can grant the levels they missed.
 */
package selnenor.vault.world.data;

import selnenor.vault.VaultMod;
import selnenor.vault.core.event.CommonEvents;
import selnenor.vault.init.ModConfigs;
import selnenor.vault.init.ModGameRules;
import selnenor.vault.skill.PlayerVaultStats;
import selnenor.vault.util.NetcodeUtils;
import selnenor.vault.util.PlayerReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so that onPlayerLogin runs for each login; every caller
 * reaches one shared instance through get.
 */
@Mod.EventBusSubscriber(modid = "the_vault", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LevelSyncData extends SavedData {

    /**
     * Storage key for this data; data saved under one value is not found under another.
     */
    protected static final String DATA_NAME = "the_vault_LevelSync";

    /**
     * Lookups scan this list in order, so a player listed in two teams resolves to the first one.
     */
    private final List<LevelSyncTeam> teams = new ArrayList<>();

    // Key: issuer UUID, value: invited players
    private final Map<UUID, Set<PlayerReference>> pendingInvites = new HashMap<>();

    /**
     * Delegates to the server overload, so every level yields the same instance.
     */
    public static LevelSyncData get(ServerLevel world) {
        return get(world.m_142572_());
    }

    public static LevelSyncData get(MinecraftServer server) {
        DimensionDataStorage storage = server.m_129783_().m_8895_();
        // create is used when saved data already exists; the no-argument constructor supplies an
        // empty instance otherwise.
        return storage.m_164861_(LevelSyncData::create, LevelSyncData::new, DATA_NAME);
    }

    /**
     * Loader for existing saved data: builds an empty instance and fills it through load.
     */
    private static LevelSyncData create(CompoundTag tag) {
        LevelSyncData data = new LevelSyncData();
        data.load(tag);
        return data;
    }

    /**
     * members lists the players, sharedLevel and sharedExp are the pooled progress, and
     * lastSyncedLevels maps each member's UUID to the level they have been granted points up to.
     */
    public static class LevelSyncTeam {
        public final List<PlayerReference> members = new ArrayList<>();
        public int sharedLevel;
        public int sharedExp;
        public final Map<UUID, Integer> lastSyncedLevels = new HashMap<>();

        /**
         * Matches by UUID alone with a linear scan of members.
         */
        public boolean hasMember(UUID playerId) {
            return members.stream().anyMatch(m -> m.getId().equals(playerId));
        }

        /**
         * Writes the member list, the two shared values, and lastSyncedLevels as a compound keyed
         * by UUID string; deserialize reads the same keys.
         */
        public CompoundTag serialize() {
            CompoundTag tag = new CompoundTag();
            ListTag membersTag = new ListTag();
            members.forEach(m -> membersTag.add(m.serialize()));
            tag.m_128365_("members", membersTag);
            tag.m_128405_("sharedLevel", sharedLevel);
            tag.m_128405_("sharedExp", sharedExp);

            CompoundTag syncedTag = new CompoundTag();
            lastSyncedLevels.forEach((uuid, lvl) -> syncedTag.m_128405_(uuid.toString(), lvl));
            tag.m_128365_("lastSyncedLevels", syncedTag);

            return tag;
        }

        public static LevelSyncTeam deserialize(CompoundTag tag) {
            LevelSyncTeam team = new LevelSyncTeam();
            ListTag membersTag = tag.m_128437_("members", 10);
            for (int i = 0; i < membersTag.size(); i++) {
                team.members.add(new PlayerReference(membersTag.m_128728_(i)));
            }
            team.sharedLevel = tag.m_128451_("sharedLevel");
            team.sharedExp = tag.m_128451_("sharedExp");

            // With no lastSyncedLevels tag the map stays empty, so onPlayerLogin treats each
            // member's last level as 0 and grants points for levels 1 up to the team level.
            if (tag.m_128425_("lastSyncedLevels", 10)) {
                CompoundTag syncedTag = tag.m_128469_("lastSyncedLevels");
                for (String key : syncedTag.m_128431_()) {
                    try {
                        // A key that is not a valid UUID is logged and skipped; the remaining
                        // entries still load.
                        team.lastSyncedLevels.put(UUID.fromString(key), syncedTag.m_128451_(key));
                    } catch (IllegalArgumentException e) {
                        VaultMod.LOGGER.error("Failed to parse UUID in lastSyncedLevels: " + key, e);
                    }
                }
            }
            return team;
        }
    }

    /**
     * Returns null when no team lists the player.
     */
    @Nullable
    public LevelSyncTeam getTeamForPlayer(UUID playerId) {
        for (LevelSyncTeam team : teams) {
            if (team.hasMember(playerId)) {
                return team;
            }
        }
        return null;
    }

    public boolean isInTeam(UUID playerId) {
        return getTeamForPlayer(playerId) != null;
    }

    public boolean isEnabled(MinecraftServer server) {
        return server.m_129900_().m_46207_(ModGameRules.LEVEL_SYNC_ENABLED);
    }

    /**
     * Percent added to the EXP requirement for each member beyond the first; see getScaledTnl.
     */
    public int getPenaltyPercent(MinecraftServer server) {
        return server.m_129900_().m_46215_(ModGameRules.LEVEL_SYNC_PENALTY);
    }

    /**
     * Rejects self-invites and invitees already in a team; the issuer may already belong to one.
     * Invites gather in one set per issuer, have no expiry here, and are removed through
     * clearInvitesFor.
     */
    public boolean createInvite(Player issuer, Player invitee) {
        if (issuer.m_142081_().equals(invitee.m_142081_())) return false; // Can't invite self
        if (isInTeam(invitee.m_142081_())) return false; // Already in a team

        pendingInvites.computeIfAbsent(issuer.m_142081_(), k -> new HashSet<>()).add(new PlayerReference(invitee));
        m_77762_();
        return true;
    }

    /**
     * Needs a pending invite from issuerId to this player, and the invitee must be in no team.
     * When the issuer has a team the invitee joins it; otherwise a new two-member team starts at
     * the higher of the two levels.
     */
    public boolean acceptInvite(ServerPlayer invitee, UUID issuerId) {
        if (isInTeam(invitee.m_142081_())) return false;

        Set<PlayerReference> invites = pendingInvites.get(issuerId);
        if (invites == null || invites.stream().noneMatch(ref -> ref.getId().equals(invitee.m_142081_()))) {
            return false; // No invite found
        }

        MinecraftServer server = invitee.m_20194_();
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(server);
        PlayerReference inviteePlayerRef = new PlayerReference(invitee);

        LevelSyncTeam existingTeam = getTeamForPlayer(issuerId);
        if (existingTeam != null) {
            // Adding to an existing team
            // Check if invitee has a higher level; if so, boost the team
            int inviteeLevel = statsData.getVaultStats(invitee).getVaultLevel();
            // Example: team at 20 and invitee at 25, so boostTeamToLevel moves the team to 25,
            // clears sharedExp and pays existing members for levels 21 to 25.
            if (inviteeLevel > existingTeam.sharedLevel) {
                boostTeamToLevel(server, existingTeam, inviteeLevel);
            }

            existingTeam.members.add(inviteePlayerRef);
            // Marks the invitee as paid up to the team level; the grant below covers the gap from
            // their own level.
            existingTeam.lastSyncedLevels.put(invitee.m_142081_(), existingTeam.sharedLevel);

            // Grant points for levels from invitee's current level up to team level
            int inviteePlayerLevel = statsData.getVaultStats(invitee).getVaultLevel();
            // Example: invitee at 10 joins a team at 20 and gets points for levels 11 to 20,
            // limited by their cap. After a boost the levels are equal and nothing is granted.
            if (inviteePlayerLevel < existingTeam.sharedLevel) {
                grantPointsForLevels(server, invitee.m_142081_(), inviteePlayerLevel, existingTeam.sharedLevel);
            }

            syncPlayerToTeam(server, invitee.m_142081_(), existingTeam);
        } else {
            // Creating a new team
            LevelSyncTeam newTeam = new LevelSyncTeam();
            // The issuer is looked up among online players; if absent, a reference named Unknown
            // is built from the UUID.
            ServerPlayer issuerPlayer = server.m_6846_().m_11259_(issuerId);
            PlayerReference issuerRef;
            if (issuerPlayer != null) {
                issuerRef = new PlayerReference(issuerPlayer);
            } else {
                // Issuer is offline; fall back to a placeholder reference
                issuerRef = findIssuerReference(issuerId);
                if (issuerRef == null) return false; // Should not happen
            }

            newTeam.members.add(issuerRef);
            newTeam.members.add(inviteePlayerRef);

            int issuerLevel = statsData.getVaultStats(issuerId).getVaultLevel();
            int inviteeLevel = statsData.getVaultStats(invitee).getVaultLevel();
            // Example: issuer at 12 and invitee at 30 start a team at 30; the issuer is paid for
            // 13 to 30 up to their cap and the invitee gets nothing.
            int highestLevel = Math.max(issuerLevel, inviteeLevel);

            newTeam.sharedLevel = highestLevel;
            // Both players' partial EXP is dropped, because the syncs below write this zero into
            // their stats.
            newTeam.sharedExp = 0;
            newTeam.lastSyncedLevels.put(issuerId, highestLevel);
            newTeam.lastSyncedLevels.put(invitee.m_142081_(), highestLevel);

            // Grant points for levels each player hasn't been granted yet (up to team level)
            if (issuerLevel < highestLevel) {
                grantPointsForLevels(server, issuerId, issuerLevel, highestLevel);
            }
            if (inviteeLevel < highestLevel) {
                grantPointsForLevels(server, invitee.m_142081_(), inviteeLevel, highestLevel);
            }

            teams.add(newTeam);
            syncPlayerToTeam(server, issuerId, newTeam);
            syncPlayerToTeam(server, invitee.m_142081_(), newTeam);
        }

        // Clears invites to and from the invitee only; the issuer's other invites remain, so more
        // players can join the same team.
        clearInvitesFor(invitee.m_142081_());
        m_77762_();
        return true;
    }

    /**
     * Finds the player's team, writes the shared level and EXP into their own stats, then removes
     * them. A team left with one member is dissolved after that member also takes the shared
     * stats. Returns false when the player is in no team.
     */
    public boolean leaveTeam(Player player) {
        Iterator<LevelSyncTeam> it = teams.iterator();
        while (it.hasNext()) {
            LevelSyncTeam team = it.next();
            if (team.hasMember(player.m_142081_())) {
                // Sync the departing player's stats to their shared values before removing them
                syncPlayerFromTeam(player.m_20194_(), player.m_142081_(), team);
                // Remove player
                team.members.removeIf(ref -> ref.getId().equals(player.m_142081_()));
                team.lastSyncedLevels.remove(player.m_142081_());

                // If only one member left, or no members left, disband the team
                if (team.members.size() <= 1) {
                    if (!team.members.isEmpty()) {
                        // One member left, sync them too
                        UUID remaining = team.members.get(0).getId();
                        syncPlayerFromTeam(player.m_20194_(), remaining, team);
                    }
                    // Removing through the iterator keeps the loop over teams valid.
                    it.remove();
                }

                clearInvitesFor(player.m_142081_());
                m_77762_();
                return true;
            }
        }
        return false;
    }

    /**
     * Any member's UUID disbands their whole team; each member keeps the shared level and EXP with
     * no per-player cap, unlike syncPlayerToTeam.
     */
    public boolean disbandTeam(UUID playerInTeam, MinecraftServer server) {
        Iterator<LevelSyncTeam> it = teams.iterator();
        while (it.hasNext()) {
            LevelSyncTeam team = it.next();
            if (team.hasMember(playerInTeam)) {
                // Sync all members back to the shared team stats before disbanding
                for (PlayerReference member : team.members) {
                    syncPlayerFromTeam(server, member.getId(), team);
                }
                it.remove();
                m_77762_();
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for players outside a team or when the sync game rule is off; otherwise the EXP
     * goes into the team pool, not into the player's own stats.
     */
    public void addExpToSharedPool(MinecraftServer server, UUID playerId, int exp) {
        LevelSyncTeam team = getTeamForPlayer(playerId);
        if (team == null) return;

        if (!isEnabled(server)) return;

        // Apply global EXP multiplier
        int scaledExp = (int) (exp * ModConfigs.LEVELS_META.getExpMultiplier());

        // Ensure shared EXP is never negative
        team.sharedExp = Math.max(team.sharedExp, 0);

        team.sharedExp += scaledExp;

        int initialLevel = team.sharedLevel;

        // Determine the highest level cap among all team members
        int baseMaxLevel = ModConfigs.LEVELS_META.getMaxLevel();
        // The bound is the highest member cap, and never below the configured maximum, so a
        // low-cap member does not stop the team; they simply get no points past their cap.
        int maxLevel = baseMaxLevel;
        for (PlayerReference member : team.members) {
            maxLevel = Math.max(maxLevel, getPlayerLevelCap(server, member.getId()));
        }

        // Level up loop
        while (team.sharedLevel < maxLevel) {
            // Recomputed on every pass because the requirement depends on sharedLevel. Example:
            // 250 EXP with requirements of 100 then 120 gives two levels and leaves 30.
            int tnl = getScaledTnl(server, team);
            if (team.sharedExp >= tnl) {
                team.sharedLevel++;
                team.sharedExp -= tnl;

                // Grant points to members who can still level
                for (PlayerReference member : team.members) {
                    int memberCap = getPlayerLevelCap(server, member.getId());
                    if (team.sharedLevel <= memberCap) {
                        grantLevelUpPoints(server, member.getId(), team.sharedLevel);
                    }
                    // Updated for members past their cap too, so onPlayerLogin never pays them for
                    // these levels later.
                    team.lastSyncedLevels.put(member.getId(), team.sharedLevel);
                }
            } else {
                break;
            }
        }

        // Cap at level cap
        if (team.sharedLevel >= maxLevel) {
            team.sharedLevel = maxLevel;
            team.sharedExp = 0;
        }

        // Trigger Level Up effects and sync Tab names if level increased
        if (team.sharedLevel > initialLevel) {
            for (PlayerReference member : team.members) {
                NetcodeUtils.runIfPresent(server, member.getId(), p -> {
                    PlayerVaultStatsData.get(server).getVaultStats(p).triggerLevelUpEffects(server, p);
                    // Refresh the tab list name to show the new level
                    p.refreshTabListName();
                    // The event gets this call's whole scaled gain, even when several levels were
                    // crossed.
                    CommonEvents.VAULT_LEVEL_UP.invoke(p, scaledExp, initialLevel, team.sharedLevel);
                });
            }
        }
        // Every member is written back even without a level-up, so each EXP bar follows the pool.
        for (PlayerReference member : team.members) {
            syncPlayerToTeam(server, member.getId(), team);
        }

        m_77762_();
    }

    /**
     * Adds the penalty percent once per member beyond the first. Example: base 1000, three
     * members, penalty 20 gives 1000 × 1.4 = 1400, truncated to an int.
     */
    public int getScaledTnl(MinecraftServer server, LevelSyncTeam team) {
        int baseTnl = ModConfigs.LEVELS_META.getLevelMeta(team.sharedLevel).tnl;
        int penalty = this.getPenaltyPercent(server);
        int additionalMembers = team.members.size() - 1;
        double multiplier = 1.0 + (additionalMembers * penalty / 100.0);
        return (int) (baseTnl * multiplier);
    }

    /**
     * One skill point per level up to 100, plus one expertise point on each multiple of 5; levels
     * above 100 grant nothing. Level 15 gives one of each.
     */
    private void grantLevelUpPoints(MinecraftServer server, UUID playerId, int newLevel) {
        PlayerVaultStats stats = PlayerVaultStatsData.get(server).getVaultStats(playerId);

        // Grant points
        if (newLevel <= 100) {
            stats.addSkillPoints(1);
            if (newLevel % 5 == 0) {
                stats.addExpertisePoints(1);
            }
        }
    }

    /**
     * Grants skill/expertise points for every level from fromLevel+1 to toLevel.
     * Respects the player's level cap for point granting.
     */
    private void grantPointsForLevels(MinecraftServer server, UUID playerId, int fromLevel, int toLevel) {
        int playerCap = getPlayerLevelCap(server, playerId);
        // Example: from 8 to 12 with cap 10 grants levels 9 and 10; when fromLevel is already at
        // or above effectiveTo, nothing is granted.
        int effectiveTo = Math.min(toLevel, playerCap);
        for (int level = fromLevel + 1; level <= effectiveTo; level++) {
            grantLevelUpPoints(server, playerId, level);
        }
    }

    /**
     * The cap comes from the player's greed tier through PlayerVaultStats.getLevelCap.
     */
    private int getPlayerLevelCap(MinecraftServer server, UUID playerId) {
        PlayerGreedTreeData greedData = PlayerGreedTreeData.get(server);
        int tier = greedData.getGreedTier(playerId);
        return PlayerVaultStats.getLevelCap(tier);
    }

    /**
     * Writes the team state into one player's own stats, clamped to their cap. Example: team at 60
     * and player cap 50 sets the player to 50 with 0 EXP.
     */
    private void syncPlayerToTeam(MinecraftServer server, UUID playerId, LevelSyncTeam team) {
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(server);
        PlayerVaultStats stats = statsData.getVaultStats(playerId);

        int playerCap = getPlayerLevelCap(server, playerId);
        int effectiveLevel = Math.min(team.sharedLevel, playerCap);

        // If the team level exceeds the player's cap, their EXP bar is reset to 0
        int effectiveExp = (team.sharedLevel > playerCap) ? 0 : team.sharedExp;

        stats.setLevelAndExp(server, effectiveLevel, effectiveExp);
    }

    /**
     * Unlike syncPlayerToTeam, no cap is applied, so a player can end up above their own cap.
     */
    private void syncPlayerFromTeam(MinecraftServer server, UUID playerId, LevelSyncTeam team) {
        PlayerVaultStatsData statsData = PlayerVaultStatsData.get(server);
        PlayerVaultStats stats = statsData.getVaultStats(playerId);
        // When leaving, keep their shared stats (they become independent again)
        stats.setLevelAndExp(server, team.sharedLevel, team.sharedExp);
    }

    /**
     * Pays every current member for oldLevel+1 through newLevel, within their caps, and syncs them
     * at once.
     */
    private void boostTeamToLevel(MinecraftServer server, LevelSyncTeam team, int newLevel) {
        int oldLevel = team.sharedLevel;
        team.sharedLevel = newLevel;
        team.sharedExp = 0;
        for (PlayerReference member : team.members) {
            grantPointsForLevels(server, member.getId(), oldLevel, newLevel);
            team.lastSyncedLevels.put(member.getId(), newLevel);
            syncPlayerToTeam(server, member.getId(), team);
        }
    }

    @Nullable
    private PlayerReference findIssuerReference(UUID issuerId) {
        for (Map.Entry<UUID, Set<PlayerReference>> entry : pendingInvites.entrySet()) {
            if (entry.getKey().equals(issuerId)) {
                return new PlayerReference(issuerId, "Unknown");
            }
        }
        return new PlayerReference(issuerId, "Unknown");
    }

    /**
     * Emptied sets of other issuers stay in the map as keys and are saved as empty lists.
     */
    private void clearInvitesFor(UUID playerId) {
        // Clear all invites TO this player and all invites FROM this player
        pendingInvites.remove(playerId);
        pendingInvites.values().forEach(set -> set.removeIf(ref -> ref.getId().equals(playerId)));
    }

    /**
     * Read-only view that reflects later changes to the live list.
     */
    public List<LevelSyncTeam> getAllTeams() {
        return Collections.unmodifiableList(teams);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled. A team member is first paid for levels gained
        // since their lastSyncedLevels entry, then set to the team level.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        LevelSyncData data = LevelSyncData.get(server);
        LevelSyncTeam team = data.getTeamForPlayer(player.m_142081_());

        if (team != null) {
            Integer lastLevel = team.lastSyncedLevels.get(player.m_142081_());
            // No entry counts as level 0, so points are granted from level 1.
            if (lastLevel == null) lastLevel = 0;

            if (team.sharedLevel > lastLevel) {
                data.grantPointsForLevels(server, player.m_142081_(), lastLevel, team.sharedLevel);
                team.lastSyncedLevels.put(player.m_142081_(), team.sharedLevel);
                data.m_77762_();
            }
            data.syncPlayerToTeam(server, player.m_142081_(), team);
        }
    }

    /**
     * Stores teams as a list, and invites as a compound keyed by issuer UUID string, each holding
     * a list of invitee references; load reads this layout back.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag teamsTag = new ListTag();
        this.teams.forEach(team -> teamsTag.add(team.serialize()));
        nbt.m_128365_("teams", teamsTag);

        CompoundTag invitesTag = new CompoundTag();
        this.pendingInvites.forEach((issuerId, invitees) -> {
            ListTag list = new ListTag();
            invitees.forEach(ref -> list.add(ref.serialize()));
            invitesTag.m_128365_(issuerId.toString(), list);
        });
        nbt.m_128365_("pendingInvites", invitesTag);

        return nbt;
    }

    /**
     * Clears both collections first, so loading replaces rather than merges. An issuer key that is
     * not a UUID is logged and its invites are dropped.
     */
    public void load(CompoundTag nbt) {
        this.teams.clear();
        if (nbt.m_128425_("teams", 9)) {
            ListTag teamsTag = nbt.m_128437_("teams", 10);
            for (int i = 0; i < teamsTag.size(); i++) {
                this.teams.add(LevelSyncTeam.deserialize(teamsTag.m_128728_(i)));
            }
        }

        this.pendingInvites.clear();
        if (nbt.m_128425_("pendingInvites", 10)) {
            CompoundTag invitesTag = nbt.m_128469_("pendingInvites");
            for (String issuerIdStr : invitesTag.m_128431_()) {
                try {
                    UUID issuerId = UUID.fromString(issuerIdStr);
                    ListTag list = invitesTag.m_128437_(issuerIdStr, 10);
                    Set<PlayerReference> invitees = new HashSet<>();
                    for (int i = 0; i < list.size(); i++) {
                        invitees.add(new PlayerReference(list.m_128728_(i)));
                    }
                    this.pendingInvites.put(issuerId, invitees);
                } catch (IllegalArgumentException e) {
                    VaultMod.LOGGER.error("Failed to parse issuer UUID: " + issuerIdStr, e);
                }
            }
        }
    }
}
